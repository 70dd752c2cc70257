/*
 * Shows the details of one past order: which accessory items it included, its other-item note,
 * description and serial number, plus pop-ups listing the images and videos uploaded for it. The
 * cat_id, row_id and order_id passed in the launching intent identify the order in every server
 * call. onCreate binds the views, wires the two pop-up buttons, and sets up the shared request
 * queue, login preferences and progress dialog. It then calls getOtherDetails, whose response
 * fills the text fields and, through setCheckBox, ticks and reveals one box per listed item. Each
 * pop-up posts its own list request and hands the parsed rows to VideoAdapter or ImageAdapter,
 * whose delete flow posts a removal and drops the row on success.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.jzvd.JzvdStd

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.ImageModel
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * All state is lateinit. Views are bound early in onCreate and the network helpers are assigned
 * near its end, so any code reading these fields must run after onCreate has passed those
 * assignments; click handlers and callbacks qualify because they fire only later.
 */
class HistoryOrderDetail : AppCompatActivity() {

    /**
     * Back arrow in the layout; tapping it behaves exactly like the system back action.
     */
    lateinit var  back:ImageView

    /**
     * Order identifiers taken from the intent extras. Every request built in this activity sends
     * them as form parameters, including the delete requests made from the adapters.
     */
    lateinit var cat_id:String
    lateinit var  row_id:String
    lateinit var order_id:String
    /**
     * One checkbox per accessory name that setCheckBox recognises. Only boxes named in the
     * server's item list are ticked and made visible here; the others keep the state and
     * visibility the layout gives them.
     */
    lateinit var gimble_guard:CheckBox
    lateinit var otg_cable:CheckBox
    lateinit var ac_cable:CheckBox
    lateinit var charger:CheckBox
    lateinit var battery:CheckBox
    lateinit var remote:CheckBox
    lateinit var data_cable: CheckBox
    lateinit var prop_4no:CheckBox
    lateinit var prop_8no:CheckBox
    /**
     * Text fields used for display. getOtherDetails overwrites each with a label plus the server
     * value, or with N/A.
     */
    lateinit var other:EditText
    lateinit var description:EditText
    lateinit var serialNo:EditText
    lateinit var checkImage:Button
    lateinit var checkVideo:Button
    /**
     * Read from the intent alongside the identifiers.
     */
    lateinit var from:String

    /**
     * Volley queue taken from the VolleySingleton instance. Every request in the activity and both
     * adapters is added to this one queue.
     */
    lateinit var requestQueue: RequestQueue
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    /**
     * Supplies the user id that the list and detail requests send as user_id.
     */
    private lateinit var loginPreferences: LoginPreferences
    /**
     * Progress spinner shown while getOtherDetails runs and during each delete. Every response and
     * error path of those requests dismisses it, and so does onDestroy.
     */
    lateinit var dialog:android.app.AlertDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_order_detail)

        back = findViewById(R.id.back)
        back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // These reads happen before any request can be built. Volley calls getParams only when it
        // sends a request, and getParams reads these fields at that moment.
        cat_id = intent.getStringExtra("cat_id")
        row_id = intent.getStringExtra("row_id")
        order_id = intent.getStringExtra("order_id")
        from = intent.getStringExtra("from")

        remote = findViewById(R.id.remote)
        battery = findViewById(R.id.battery)
        charger =findViewById(R.id.charger)
        data_cable = findViewById(R.id.data_cable)
        ac_cable = findViewById(R.id.ac_cable)
        otg_cable = findViewById(R.id.otg_cable)
        gimble_guard = findViewById(R.id.gimble_guard)
        prop_4no = findViewById(R.id.prop_4no)
        prop_8no = findViewById(R.id.prop_8no)
        other = findViewById(R.id.other)
        description = findViewById(R.id.description)
        serialNo = findViewById(R.id.serial_no)
        checkImage =findViewById(R.id.checkImage)
        checkVideo =findViewById(R.id.checkVideo)

        // Each tap builds a new pop-up dialog and a new list request, so reopening the pop-up
        // always fetches the current video list from the server.
        checkVideo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val dialogView = View.inflate(this@HistoryOrderDetail, R.layout.uploaded_video_list_layout, null)
                val dialogmain = android.app.Dialog(this@HistoryOrderDetail, R.style.MyAlertDialogStyle)
                // Android requires window features to be requested before content is set, so this
                // call has to stay ahead of setContentView.
                dialogmain.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialogmain.setContentView(dialogView)
                val itemDetailsView = dialogView.findViewById<View>(R.id.dialog)
                val closeView = itemDetailsView.findViewById<ImageView>(R.id.ivClose)
                closeView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialogmain.dismiss()
                    }
                })
                // The list scrolls horizontally and is not reversed.
                val itemList = itemDetailsView.findViewById<RecyclerView>(R.id.itemList)

                itemList.layoutManager = LinearLayoutManager(
                    this@HistoryOrderDetail,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )

                // This list is filled inside the response callback. The adapter is created only
                // after the whole JSON array has been parsed, so the RecyclerView gets a complete
                // list in one step.
                val videoModelList =
                    java.util.ArrayList<ImageModel>()

                // A form POST to the uploaded-video endpoint. The anonymous subclass overrides
                // getParams and getHeaders to supply the body and content type.
                val volleyRequest =
                    object : StringRequest(Method.POST, apis.GET_UPLOADED_VIDEO, object : Response.Listener<String> {
                        override fun onResponse(response: String) {
                            Log.d("video list",response)
                            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                            // Only status "1" is treated as success. Any other value shows a toast
                            // and attaches no adapter, so the pop-up stays open with an empty
                            // list. So does a body that is not JSON.
                            if (jsonObject.optString("status") == "1") {
                                val jsonArray = jsonObject.getJSONArray("data")
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject1 = jsonArray.getJSONObject(i)


                                    // These locals shadow the activity fields of the same names
                                    // only inside this loop. The getParams below sits outside the
                                    // loop and still reads the activity fields.
                                    val id = jsonObject1.getString(
                                        "id"
                                    )
                                    val row_id = jsonObject1.getString(
                                        "row_id"
                                    )
                                    val order_id = jsonObject1.getString(
                                        "order_id"
                                    )
                                    val cat_id = jsonObject1.getString(
                                        "cat_id"
                                    )
                                    val video = jsonObject1.getString(
                                        "video"
                                    )
                                    val time = jsonObject1.getString(
                                        "time"
                                    )

                                    val models = ImageModel()

                                    models.id = id
                                    models.row_id = row_id
                                    models.order_id = order_id
                                    models.cat_id = cat_id
                                    models.video = video
                                    models.time = time

                                    // Rows are kept in server order. For example, a data array of
                                    // three entries gives three models at positions 0, 1 and 2.
                                    videoModelList.add(models)

                                }
                                itemList.adapter = VideoAdapter(videoModelList)


                            } else {
                                Toast.makeText(
                                    this@HistoryOrderDetail,
                                    "No videos found", Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }

                    }, object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            Toast.makeText(
                                this@HistoryOrderDetail,
                                "Something went wrong! Please try again",
                                Toast.LENGTH_SHORT
                            ).show()

                        }

                    }) {
                        // Volley form-encodes this map into the POST body. The user id comes from
                        // the stored login, and row_id and cat_id come from the intent.
                        override fun getParams(): Map<String, String> {
                            val params =
                                HashMap<String, String>()
                            params["user_id"] = loginPreferences.getUserId()
                            params["row_id"] = row_id
                            params["cat_id"] = cat_id
                            return params
                        }

                        override fun getHeaders(): Map<String, String> {
                            val params =
                                HashMap<String, String>()

                            // Declares the body as URL-encoded form data to match the encoding of
                            // the params map.
                            params["Content-Type"] = "application/x-www-form-urlencoded"
                            return params
                        }
                    }

                // Volley's DefaultRetryPolicy here allows one attempt of up to 100000 ms, with no
                // retry.
                volleyRequest.retryPolicy = DefaultRetryPolicy(
                    100000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                // The request is queued before the dialog is shown. The pop-up therefore appears
                // first and its list fills in when the response arrives.
                requestQueue.add(volleyRequest)

                // A transparent window background leaves only the inflated layout's own drawing
                // visible around the content.
                dialogmain.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogmain.show()
            }

        })
        // Works the same way as the video pop-up. The differences are the layout, the endpoint,
        // reading the "image" field instead of "video", and binding through ImageAdapter.
        checkImage.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val dialogView = View.inflate(this@HistoryOrderDetail, R.layout.uploaded_image_list_layout, null)
                val dialogmain = android.app.Dialog(this@HistoryOrderDetail, R.style.MyAlertDialogStyle)
                dialogmain.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialogmain.setContentView(dialogView)
                val itemDetailsView = dialogView.findViewById<View>(R.id.dialog)
                val closeView = itemDetailsView.findViewById<ImageView>(R.id.ivClose)
                closeView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialogmain.dismiss()
                    }
                })
                val itemList = itemDetailsView.findViewById<RecyclerView>(R.id.itemList)

                itemList.layoutManager = LinearLayoutManager(
                    this@HistoryOrderDetail,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )

                val imageModelList =
                    java.util.ArrayList<ImageModel>()

                val volleyRequest =
                    object : StringRequest(Method.POST, apis.GET_UPLOADED_IMAGE, object : Response.Listener<String> {
                        override fun onResponse(response: String) {
                            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                            // Same status rule as the video list: anything other than "1" gives a
                            // toast and an empty, adapter-less list.
                            if (jsonObject.optString("status") == "1") {
                                val jsonArray = jsonObject.getJSONArray("data")
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject1 = jsonArray.getJSONObject(i)


                                    val id = jsonObject1.getString(
                                        "id"
                                    )
                                    val row_id = jsonObject1.getString(
                                        "row_id"
                                    )
                                    val order_id = jsonObject1.getString(
                                        "order_id"
                                    )
                                    val cat_id = jsonObject1.getString(
                                        "cat_id"
                                    )
                                    val image = jsonObject1.getString(
                                        "image"
                                    )
                                    val time = jsonObject1.getString(
                                        "time"
                                    )

                                    val models = ImageModel()

                                    models.id = id
                                    models.row_id = row_id
                                    models.order_id = order_id
                                    models.cat_id = cat_id
                                    models.image = image
                                    models.time = time

                                    imageModelList.add(models)

                                }
                                // ImageAdapter keeps this same list object, so later deletes
                                // remove rows from it directly.
                                itemList.adapter = ImageAdapter(imageModelList)


                            } else {
                                Toast.makeText(
                                    this@HistoryOrderDetail,
                                    "No images found", Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }

                    }, object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            Toast.makeText(
                                this@HistoryOrderDetail,
                                "Something went wrong! Please try again",
                                Toast.LENGTH_SHORT
                            ).show()

                        }

                    }) {
                        override fun getParams(): Map<String, String> {
                            val params =
                                HashMap<String, String>()
                            params["user_id"] = loginPreferences.getUserId()
                            params["row_id"] = row_id
                            params["cat_id"] = cat_id
                            return params
                        }

                        override fun getHeaders(): Map<String, String> {
                            val params =
                                HashMap<String, String>()

                            params["Content-Type"] = "application/x-www-form-urlencoded"
                            return params
                        }
                    }

                // Same single attempt of up to 100000 ms as the video request.
                volleyRequest.retryPolicy = DefaultRetryPolicy(
                    100000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                requestQueue.add(volleyRequest)

                dialogmain.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogmain.show()
            }

        })
        // These helpers are created only after the listeners are registered. That order works
        // because the listeners read them only on a later tap. getOtherDetails runs immediately,
        // so it has to come after these assignments.
        apis= Apis()
        volleySingleton= VolleySingleton.getInstance()
        requestQueue= volleySingleton.requestQueue
        loginPreferences= LoginPreferences(this)
        // Builds the themed progress dialog that getOtherDetails shows right away, so it must
        // exist before that call.
        dialog=SpotsDialog.Builder().setTheme(R.style.Custom).setContext(this).build()
        getOtherDetails()
    }

    override fun onDestroy() {
        dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Shows the spinner and posts cat_id, row_id, user_id and order_id to the other-item endpoint.
     * On status "1" the response fills the three text fields and passes each item_name in the data
     * array to setCheckBox. On any other status the three fields show N/A. The spinner is
     * dismissed on both status paths and on network error.
     */
    private fun getOtherDetails() {
        dialog.show()
        val volleyRequest = object : StringRequest(Method.POST, apis.GET_OTHER_ITEM, Response.Listener { response ->
            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            // The description, other, serial_no and data keys are read only on the success status;
            // a body that is not JSON shows N/A. A JSON null counts as empty.
            if(jsonObject.optString("status")=="1") {
                val description_text= if (jsonObject.isNull("description")) null else jsonObject.getString("description")
                val other_text= if (jsonObject.isNull("other")) null else jsonObject.getString("other")
                val serial_no= if (jsonObject.isNull("serial_no")) null else jsonObject.getString("serial_no")
                // An empty value shows N/A. For example, other "" displays "Other : N/A", while
                // serial_no "X12" displays "Serial no: X12".
                if(other_text.isNullOrEmpty()){
                    other.setText("Other : N/A")
                }else{
                    other.setText("Other: $other_text")
                }
                if(description_text.isNullOrEmpty()){
                    description.setText("Description: N/A")
                }else{
                    description.setText("Description: $description_text")
                }
                if(serial_no.isNullOrEmpty()){
                    serialNo.setText("Serial no: N/A")
                }else{
                    serialNo.setText("Serial no: $serial_no")
                }
                // Each entry needs an item_name. For example, entries named "Battery" and "Remote"
                // tick and reveal exactly those two boxes.
                val jsonArray= jsonObject.getJSONArray("data")
                for(i in 0 until jsonArray.length()) {
                    val jsonObject1= jsonArray.getJSONObject(i)
                    val item_name= jsonObject1.getString("item_name")
                    setCheckBox(item_name)
                }
            }else{
                // Without a success status no item names are read, so no checkbox is changed.
                other.setText("Other : N/A")
                description.setText("Description: N/A")
                serialNo.setText("Serial no: N/A")
            }
            dialog.dismiss()
        }, Response.ErrorListener { error ->
            val toast = Toast.makeText(
                this@HistoryOrderDetail,
                "Something went wrong! Please try again",
                Toast.LENGTH_SHORT
            )
            toast.show()
            dialog.dismiss()
        }) {

            // This is the only request here that also sends order_id; the list requests send only
            // user_id, row_id and cat_id.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["cat_id"] = cat_id
                params["row_id"] = row_id
                params["user_id"] = loginPreferences.getUserId()
                params["order_id"] = order_id
                return params
            }

            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()

                params["Content-Type"] = "application/x-www-form-urlencoded"
                return params
            }
        }
        // Uses the same single attempt of up to 100000 ms as the other requests.
        volleyRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(volleyRequest)

    }

    /**
     * Maps one server item name to its checkbox, then ticks it and makes it visible. The box is
     * never unticked or hidden here, so a repeated name only sets the same state again.
     */
    private fun setCheckBox(item_name:String) {

        // Matching is exact and case-sensitive. A name such as "battery" or "Battery " matches no
        // branch and is silently ignored.
        when(item_name){
            "Charger"->{
                charger.isChecked = true
                charger.visibility= View.VISIBLE
            }
            "Remote"->{
                remote.isChecked = true
                remote.visibility= View.VISIBLE
            }
            "OTG Cable"->{
                otg_cable.isChecked= true
                otg_cable.visibility= View.VISIBLE
            }
            "A/C Cable"->{
                ac_cable.isChecked = true
                ac_cable.visibility= View.VISIBLE
            }
            "Gimble Guard"->{
                gimble_guard.isChecked = true
                gimble_guard.visibility= View.VISIBLE
            }
            "Propellers (4 nos)"->{
                prop_4no.isChecked = true
                prop_4no.visibility= View.VISIBLE
            }
            "Propellers (8 nos)"->{
                prop_8no.isChecked = true
                prop_8no.visibility= View.VISIBLE
            }
            "Battery"->{
                battery.isChecked = true
                battery.visibility= View.VISIBLE
            }

            "Data Cable"->{
                data_cable.isChecked = true
                data_cable.visibility= View.VISIBLE
            }
        }
    }

    /**
     * Adapter for the video pop-up. It keeps the list it is given, so the rows it removes after a
     * confirmed delete also disappear from the list the activity built.
     */
    inner class VideoAdapter(videoList: ArrayList<ImageModel>) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
        val inflater: LayoutInflater

        /**
         * Replaced in init by the constructor argument, so the empty list given here is never the
         * one displayed.
         */
        var videoList: ArrayList<ImageModel> = ArrayList()

        init {
            // The inflater uses the activity context, which carries the activity's theme.
            inflater = LayoutInflater.from(this@HistoryOrderDetail)
            this.videoList = videoList
        }

       override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VideoViewHolder {
            // Passing false means the row view is not attached to the parent here; RecyclerView
            // attaches it itself.
            val view = inflater.inflate(R.layout.popup_video_list, parent, false)
            return VideoViewHolder(view)
        }

        /**
         * Holds the video player and the delete label of one row.
         */
        inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val video: JzvdStd
            val delete: TextView

            init {
                video = itemView.findViewById(R.id.video)
                delete = itemView.findViewById(R.id.delete)
                // The delete label is hidden as soon as the holder is created, so rows in this
                // screen show no delete control.
                delete.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        /**
         * Builds the media URL by appending the row's stored video file name to a fixed base path,
         * then gives it to the player. The parameter is nullable in this signature, and the !!
         * throws if the holder is null.
         */
        override fun onBindViewHolder(holder: VideoViewHolder?, position: Int) {
            val model = videoList[position]
            val url = "http://media.example/production/" + model.video
            // The URL is passed with an empty title string.
            holder!!.video.setUp(url,"",0)
            // Tapping delete opens a YES/NO confirmation. Only YES sends a request.
            holder.delete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val alert =
                        AlertDialog.Builder(this@HistoryOrderDetail)
                    alert.setTitle("DELETE!")
                    alert.setMessage("Are you sure you want to remove this video?")
                    alert.setPositiveButton("YES",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                // Shows the activity's shared spinner; every outcome of the
                                // request below dismisses it.
                                dialog.show()
                                val volleyRequest = object : StringRequest(Method.POST,apis.DELETE_UPLOADED_VIDEO,
                                    Response.Listener { response ->
                                        Log.d("video delete",response)
                                        val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                                        if (jsonObject.optString("status") == "1") {
                                            // Deletes locally only after the server reports status
                                            // "1". Any other status leaves the row in place and
                                            // shows a toast.
                                            videoList.removeAt(position)
                                            notifyItemRemoved(position)
                                            // The second argument is an item count. For example,
                                            // removing position 1 from three rows leaves size 2,
                                            // so positions 1 and 2 are rebound and the remaining
                                            // rows pick up their new indices.
                                            notifyItemRangeChanged(
                                                position,
                                                videoList.size
                                            )
                                            Toast.makeText(
                                                this@HistoryOrderDetail,
                                                "Video removed successfully", Toast.LENGTH_SHORT
                                            )
                                                .show()
                                            dialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                this@HistoryOrderDetail,
                                                "Someting went wrong! please try after sometime",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            dialog.dismiss()
                                        }
                                    }, Response.ErrorListener {
                                        Toast.makeText(
                                            this@HistoryOrderDetail,
                                            "Something went wrong! Please try again.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.dismiss()
                                    }) {

                                    // Identifies the file to delete by the video name stored on
                                    // the row, together with the activity's cat_id and row_id; no
                                    // user_id is sent.
                                    override fun getParams(): Map<String, String> {
                                        val params =
                                            java.util.HashMap<String, String>()
                                        params["cat_id"] = cat_id
                                        params["row_id"] = row_id
                                        params["video"] = model.video

                                        return params
                                    }

                                    override fun getHeaders(): Map<String, String> {
                                        val params =
                                            HashMap<String, String>()
                                        params["Content-Type"] =
                                            "application/x-www-form-urlencoded"
                                        return params
                                    }
                                }

                                // Same single attempt as the list requests, so a delete that
                                // timed out is not sent again.
                                volleyRequest.retryPolicy = DefaultRetryPolicy(
                                    100000, 0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                                )
                                requestQueue.add(volleyRequest)
                            }
                        })

                    // NO has an empty handler. The dialog simply closes and nothing is sent.
                    alert.setNegativeButton("NO",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {

                            }
                        })


                    alert.create().show()
                }
            })
        }

    }

    /**
     * Adapter for the image pop-up. It mirrors VideoAdapter but loads each row's picture with
     * Picasso and deletes by the stored image name.
     */
    inner class ImageAdapter(imageList: ArrayList<ImageModel>) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        val inflater: LayoutInflater

        var imageList: ArrayList<ImageModel> = ArrayList()

        init {
            inflater = LayoutInflater.from(this@HistoryOrderDetail)
            this.imageList = imageList
        }

        /**
         * Inflates the image row layout without attaching it to the parent.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageViewHolder {
            val view = inflater.inflate(R.layout.popup_image_list, parent, false)
            return ImageViewHolder(view)
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView
            val delete: TextView

            init {
                imageView = itemView.findViewById(R.id.image)
                delete = itemView.findViewById(R.id.delete)
                // Hidden here exactly as in the video holder.
                delete.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return imageList.size
        }

        /**
         * Builds the image URL from the same fixed base path plus the row's image file name.
         */
        override fun onBindViewHolder(holder: ImageViewHolder?, position: Int) {
            val model = imageList[position]
            val url = "http://media.example/production/" + model.image
            // Picasso shows the launcher icon as a placeholder while the image loads, and keeps it
            // if the load fails.
            Picasso.with(this@HistoryOrderDetail).load(url)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder!!.imageView)

            holder.delete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val alert =
                        AlertDialog.Builder(this@HistoryOrderDetail)
                    alert.setTitle("DELETE!")
                    alert.setMessage("Are you sure you want to remove this Image?")
                    alert.setPositiveButton("YES",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                dialog.show()
                                val volleyRequest = object : StringRequest(Method.POST,apis.DELETE_UPLOADED_IMAGE,
                                    Response.Listener { response ->
                                        val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                                        // As with videos, the row is dropped only when the server
                                        // returns status "1".
                                        if (jsonObject.optString("status") == "1") {
                                            // The list is shared with the activity's pop-up, so
                                            // removing from it here changes what the RecyclerView
                                            // shows once notified.
                                            imageList.removeAt(position)
                                            notifyItemRemoved(position)
                                            notifyItemRangeChanged(
                                                position,
                                                imageList.size
                                            )
                                            Toast.makeText(
                                                this@HistoryOrderDetail,
                                                "Image removed successfully", Toast.LENGTH_SHORT
                                            )
                                                .show()
                                            dialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                this@HistoryOrderDetail,
                                                "Someting went wrong! please try after sometime",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            dialog.dismiss()
                                        }
                                    }, Response.ErrorListener {
                                        Toast.makeText(
                                            this@HistoryOrderDetail,
                                            "Something went wrong! Please try again.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.dismiss()
                                    }) {

                                    // Sends the stored image file name along with the activity's
                                    // cat_id and row_id.
                                    override fun getParams(): Map<String, String> {
                                        val params =
                                            java.util.HashMap<String, String>()
                                        params["cat_id"] = cat_id
                                        params["row_id"] = row_id
                                        params["image"] = model.image
                                        return params
                                    }

                                    override fun getHeaders(): Map<String, String> {
                                        val params =
                                            HashMap<String, String>()
                                        params["Content-Type"] =
                                            "application/x-www-form-urlencoded"
                                        return params
                                    }
                                }

                                // Uses the same single attempt as every other request in this
                                // activity.
                                volleyRequest.retryPolicy = DefaultRetryPolicy(
                                    100000, 0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                                )
                                requestQueue.add(volleyRequest)
                            }
                        })

                    // Declining only closes the confirmation and leaves the row untouched.
                    alert.setNegativeButton("NO",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {

                            }
                        })


                    alert.create().show()
                }
            })
        }

    }
}
