/*
 * Edits one repair row of the cart: which accessories come with the product (nine check boxes),
 * its serial number, an "other" note and a description, plus photos and videos uploaded for it.
 * cat_id, row_id and order_id from the launching intent identify the row in every server call.
 * On opening, getOtherDetails loads what was saved before (text fields, ticked boxes and the list
 * of saved items). Update posts the text fields (ProductUpdateRequest) and the ticked items
 * (UpdateCartClickListener, which goes back on success); Remove drops the row from the cart.
 * Photos and videos are picked with the system chooser behind a storage permission check
 * (MainProdPartDetailPermissionsDispatcher) and sent with the upload service; the two check
 * buttons open pop-ups listing the uploads, whose rows can be deleted.
 */
package com.obvotia.dji.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.jzvd.JzvdStd

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Adapters.ItemListAdapter
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.ImageModel
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.Models.RepairItemModel
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate

import org.json.JSONException
import org.json.JSONObject

/**
 * The fields read by ProductUpdateRequest, UpdateCartClickListener, CartRemoveClickListener, the
 * uploaded-list listeners and the delete listeners are public. They are all assigned in onCreate,
 * before any click or callback can read them.
 */
class MainProdPartDetail : AppCompatActivity() {

    lateinit var back: ImageView

    /**
     * Row identifiers taken from the intent extras and sent with every request.
     */
    lateinit var cat_id: String
    lateinit var row_id: String
    lateinit var order_id: String
    /**
     * "main", "search" or "cart": where the screen was opened from.
     */
    var from = ""

    lateinit var charger: CheckBox
    lateinit var remote: CheckBox
    lateinit var otg_cable: CheckBox
    lateinit var ac_cable: CheckBox
    lateinit var gimble_guard: CheckBox
    lateinit var prop_4no: CheckBox
    lateinit var prop_8no: CheckBox
    lateinit var battery: CheckBox
    lateinit var data_cable: CheckBox

    lateinit var serialNo: EditText
    lateinit var other: EditText
    lateinit var description: EditText

    /**
     * Items saved for this row on the server, shown display-only.
     */
    lateinit var itemList: RecyclerView
    val savedItems = ArrayList<RepairItemModel>()
    lateinit var itemListAdapter: ItemListAdapter

    lateinit var addPhoto: Button
    lateinit var addVideo: Button
    lateinit var checkImage: Button
    lateinit var checkVideo: Button
    lateinit var update: Button
    lateinit var remove: Button

    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    lateinit var loginPreferences: LoginPreferences
    /**
     * Progress spinner shared with the click listeners of this screen.
     */
    lateinit var dialog: AlertDialog

    /**
     * Request codes of the two choosers, matched in onActivityResult.
     */
    val PICK_IMAGE_REQUEST = 10
    val PICK_VIDEO_REQUEST = 11

    /**
     * Delegates of the uploads still running (see upload).
     */
    private val activeUploads = ArrayList<UploadStatusDelegate>()

    /**
     * The check boxes in the order their items are listed. The text of each box is the item name
     * the server stores and HistoryOrderDetail matches.
     */
    val checkBoxes: List<CheckBox>
        get() = listOf(charger, remote, otg_cable, ac_cable, gimble_guard, prop_4no, prop_8no, battery, data_cable)

    /**
     * The UPDATE_CART form, built when Volley asks for it: the row identifiers plus the name of
     * each ticked item as item_name[0], item_name[1], ... (PHP array keys).
     */
    val updateCartParams: Map<String, String>
        get() {
            val params = HashMap<String, String>()
            params["user_id"] = loginPreferences.getUserId()
            params["order_id"] = order_id
            params["cat_id"] = cat_id
            params["row_id"] = row_id
            var index = 0
            for (checkBox in checkBoxes) {
                if (checkBox.isChecked) {
                    params["item_name[$index]"] = checkBox.text.toString()
                    index++
                }
            }
            return params
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_prod_part_detail)

        cat_id = intent.getStringExtra("cat_id") ?: ""
        row_id = intent.getStringExtra("row_id") ?: ""
        order_id = intent.getStringExtra("order_id") ?: ""
        from = intent.getStringExtra("from") ?: ""

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences = LoginPreferences(this)
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(this).build()

        back = findViewById(R.id.back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        charger = findViewById(R.id.charger)
        remote = findViewById(R.id.remote)
        otg_cable = findViewById(R.id.otg_cable)
        ac_cable = findViewById(R.id.ac_cable)
        gimble_guard = findViewById(R.id.gimble_guard)
        prop_4no = findViewById(R.id.prop_4no)
        prop_8no = findViewById(R.id.prop_8no)
        battery = findViewById(R.id.battery)
        data_cable = findViewById(R.id.data_cable)

        serialNo = findViewById(R.id.serial_no)
        other = findViewById(R.id.other)
        description = findViewById(R.id.description)

        itemList = findViewById(R.id.item_list)
        itemList.layoutManager = LinearLayoutManager(this)
        itemListAdapter = ItemListAdapter(this, savedItems)
        itemList.adapter = itemListAdapter

        addPhoto = findViewById(R.id.addPhoto)
        addVideo = findViewById(R.id.addVideo)
        checkImage = findViewById(R.id.checkImage)
        checkVideo = findViewById(R.id.checkVideo)
        update = findViewById(R.id.update)
        remove = findViewById(R.id.remove)

        addPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                photoPickerDialogWithPermissionCheck()
            }
        })
        addVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                videoPickerDialogWithPermissionCheck()
            }
        })
        checkImage.setOnClickListener(UploadedImagesClickListener(this))
        checkVideo.setOnClickListener(UploadedVideosClickListener(this))
        remove.setOnClickListener(CartRemoveClickListener(this))

        // Update saves the text fields and the ticked items in two requests. The cart update shows
        // the spinner and goes back once its answer is status "1".
        val updateCartClickListener = UpdateCartClickListener(this)
        update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                saveOtherDetails()
                updateCartClickListener.onClick(v)
            }
        })

        getOtherDetails()
    }

    /**
     * Posts serial number, other and description to ADD_OTHER_ITEM. Only a failure is reported;
     * the spinner belongs to the cart update that runs alongside.
     */
    private fun saveOtherDetails() {
        val request = ProductUpdateRequest(this, Request.Method.POST, apis.ADD_OTHER_ITEM,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    var saved = false
                    try {
                        saved = JSONObject(response).getString("status") == "1"
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (!saved) {
                        showErrorToast()
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    showErrorToast()
                }
            })
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

    /**
     * Loads what was saved for this row: the text fields get the plain server values, the saved
     * items are ticked and listed. Any status other than "1" leaves everything empty.
     */
    private fun getOtherDetails() {
        dialog.show()
        val volleyRequest = object : StringRequest(Request.Method.POST, apis.GET_OTHER_ITEM,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "1") {
                            serialNo.setText(jsonObject.getString("serial_no"))
                            other.setText(jsonObject.getString("other"))
                            description.setText(jsonObject.getString("description"))
                            savedItems.clear()
                            val jsonArray = jsonObject.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject1 = jsonArray.getJSONObject(i)
                                val itemName = jsonObject1.getString("item_name")
                                setCheckBox(itemName)
                                val model = RepairItemModel()
                                model.item_name = itemName
                                model.time = jsonObject1.optString("time", "")
                                model.cat_id = cat_id
                                model.user_id = loginPreferences.getUserId()
                                model.update_time = jsonObject1.optString("update_time", "")
                                savedItems.add(model)
                            }
                            itemListAdapter.notifyDataSetChanged()
                        }
                        dialog.dismiss()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showError()
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    showError()
                }
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["cat_id"] = cat_id
                params["row_id"] = row_id
                params["user_id"] = loginPreferences.getUserId()
                params["order_id"] = order_id
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/x-www-form-urlencoded"
                return params
            }
        }
        volleyRequest.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(volleyRequest)
    }

    /**
     * Ticks the box whose text is the given item name; an unknown name changes nothing.
     */
    private fun setCheckBox(itemName: String) {
        for (checkBox in checkBoxes) {
            if (checkBox.text.toString() == itemName) {
                checkBox.isChecked = true
            }
        }
    }

    private fun showError() {
        dialog.dismiss()
        showErrorToast()
    }

    private fun showErrorToast() {
        Toast.makeText(this@MainProdPartDetail, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the system chooser for one image; the result arrives in onActivityResult.
     */
    fun photoPickerDialog() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    /**
     * Opens the system chooser for one video; the result arrives in onActivityResult.
     */
    fun videoPickerDialog() {
        val intent = Intent()
        intent.setType("video/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Two arguments: this resolves to the dispatcher's extension function, which opens the
        // picker that asked for the permission once it is granted.
        this.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri == null) {
                if (requestCode == PICK_IMAGE_REQUEST || requestCode == PICK_VIDEO_REQUEST) {
                    Toast.makeText(this, "Cannot retrieve file", Toast.LENGTH_SHORT).show()
                }
                return
            }
            when (requestCode) {
                PICK_IMAGE_REQUEST -> upload(uri, apis.ADD_REPAIR_IMAGES, "image", "Image uploaded successfully")
                PICK_VIDEO_REQUEST -> upload(uri, apis.ADD_REPAIR_VIDEO, "video", "Video uploaded successfully")
            }
        }
    }

    /**
     * Sends the picked file as a multipart upload under the given field name, with the row
     * identifiers. The backend answers {"status":"1", <field>: stored name}.
     */
    private fun upload(uri: Uri, url: String, field: String, successMessage: String) {
        dialog.show()
        // The upload service keeps its delegates only through weak references, so each running
        // upload's delegate is held here until it reports an outcome; otherwise it could be
        // collected and the result never shown.
        val delegate = object : UploadStatusDelegate {
            override fun onProgress(context: Context, uploadInfo: UploadInfo) {
            }

            override fun onError(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse?, exception: Exception?) {
                activeUploads.remove(this)
                Log.d("upload error", exception?.toString() ?: "")
                showError()
            }

            override fun onCompleted(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
                activeUploads.remove(this)
                var uploaded = false
                try {
                    val body = serverResponse.getBodyAsString()
                    Log.d("upload", body)
                    uploaded = JSONObject(body).getString("status") == "1"
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if (uploaded) {
                    dialog.dismiss()
                    Toast.makeText(this@MainProdPartDetail, successMessage, Toast.LENGTH_SHORT).show()
                } else {
                    showError()
                }
            }

            override fun onCancelled(context: Context, uploadInfo: UploadInfo) {
                activeUploads.remove(this)
                showError()
            }
        }
        try {
            activeUploads.add(delegate)
            // Version 3.3 reads content:// URIs through the content resolver as well as plain
            // file paths.
            MultipartUploadRequest(this, url)
                .addFileToUpload(uri.toString(), field)
                .addParameter("user_id", loginPreferences.getUserId())
                .addParameter("order_id", order_id)
                .addParameter("cat_id", cat_id)
                .addParameter("row_id", row_id)
                .setDelegate(delegate)
                .setMaxRetries(2)
                .startUpload()
        } catch (e: Exception) {
            // Unreadable file or bad URL: nothing was started.
            e.printStackTrace()
            activeUploads.remove(delegate)
            showError()
        }
    }

    /**
     * Image pop-up rows: each picture with a delete label that asks and removes the upload.
     */
    inner class ImageAdapter(imageList: ArrayList<ImageModel>) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        val inflater: LayoutInflater
        val detail: MainProdPartDetail = this@MainProdPartDetail
        var imageList: ArrayList<ImageModel> = ArrayList()

        init {
            inflater = LayoutInflater.from(this@MainProdPartDetail)
            this.imageList = imageList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = inflater.inflate(R.layout.popup_image_list, parent, false)
            return ImageViewHolder(view)
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView
            val delete: TextView

            init {
                imageView = itemView.findViewById(R.id.image)
                delete = itemView.findViewById(R.id.delete)
                delete.visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return imageList.size
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val model = imageList[position]
            val url = "http://media.example/production/" + model.image
            Picasso.with(this@MainProdPartDetail).load(url)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.imageView)
            holder.delete.setOnClickListener(ImageDeleteClickListener(this, model, position))
        }
    }

    /**
     * Video pop-up rows: each video in a player with a delete label that asks and removes the
     * upload.
     */
    inner class VideoAdapter(videoList: ArrayList<ImageModel>) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
        val inflater: LayoutInflater
        val detail: MainProdPartDetail = this@MainProdPartDetail
        var videoList: ArrayList<ImageModel> = ArrayList()

        init {
            inflater = LayoutInflater.from(this@MainProdPartDetail)
            this.videoList = videoList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            val view = inflater.inflate(R.layout.popup_video_list, parent, false)
            return VideoViewHolder(view)
        }

        inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val video: JzvdStd
            val delete: TextView

            init {
                video = itemView.findViewById(R.id.video)
                delete = itemView.findViewById(R.id.delete)
                delete.visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
            val model = videoList[position]
            val url = "http://media.example/production/" + model.video
            holder.video.setUp(url, "", 0)
            holder.delete.setOnClickListener(VideoDeleteClickListener(this, model, position))
        }
    }
}
