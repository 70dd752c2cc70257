/*
 * Opens a dialog with a horizontal list of the images already uploaded for the activity's current
 * row and category. Each click builds and shows the dialog at once, while a POST carrying user_id,
 * row_id and cat_id is queued. If the reply's status is "1", its data array becomes ImageModel
 * entries handed to the activity's ImageAdapter, so the list stays empty until then. Any other
 * status, or a network error, only shows a toast.
 */
package com.obvotia.dji.Activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.R
import org.json.JSONException
import org.json.JSONObject

internal class UploadedImagesClickListener
    (var context: MainProdPartDetail) : View.OnClickListener {

    override fun onClick(v: View) {

        // The layout is inflated anew on each click, so every tap gets its own dialog, list and
        // request.
        val dialogView = View.inflate(context, R.layout.uploaded_image_list_layout, null)

        val dialog = Dialog(context, R.style.MyAlertDialogStyle)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)

        val dialogBox = dialogView.findViewById<View>(R.id.dialog)


        val ivClose = dialogBox.findViewById<ImageView>(R.id.ivClose)
        // Closing only dismisses the dialog and does not cancel the queued request, so a late
        // reply still sets the adapter or shows its toast.
        ivClose.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })


        val itemList = dialogBox.findViewById<RecyclerView>(R.id.itemList)
        // Horizontal and not reversed: the first entry of data sits at the left edge.
        itemList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        val imageModelList = ArrayList<com.obvotia.dji.Models.ImageModel>()

        val stringRequest = object : StringRequest(Request.Method.POST, context.apis.GET_UPLOADED_IMAGE, Response.Listener<String> { response ->
            Log.d("images", response)

            val jsonObjectData = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            val status = jsonObjectData.optString("status")

            // Only status "1" reads "data"; any other value, including a missing array case or a
            // body that is not JSON, is treated as no images.
            if (status == "1") {

                // Each entry becomes one ImageModel in array order; two entries at indexes 0 and 1
                // give two items shown left to right.
                val jsonArray = jsonObjectData.getJSONArray("data")


                for (i in 0 until jsonArray.length()) {

                    val jsonObject = jsonArray.getJSONObject(i)

                    // getString turns numbers into text, so an id sent as 7 is stored as "7".
                    val id = jsonObject.getString("id")
                    val row_id = jsonObject.getString("row_id")
                    val order_id = jsonObject.getString("order_id")
                    val cat_id = jsonObject.getString("cat_id")
                    val image = jsonObject.getString("image")
                    val time = jsonObject.getString("time")

                    val imageModel = com.obvotia.dji.Models.ImageModel()

                    imageModel.id=id
                    imageModel.row_id=row_id
                    imageModel.order_id=order_id
                    imageModel.cat_id=cat_id
                    imageModel.image=image
                    imageModel.time=time

                    imageModelList.add(imageModel)

                }
                // The adapter is set once, after the loop, with the full list; an empty data array
                // still sets an adapter with no items.
                itemList.adapter = context.ImageAdapter(imageModelList)
            } else {
                Toast.makeText(context, "No images found", Toast.LENGTH_SHORT).show()

            }
        }, Response.ErrorListener { error ->
            Toast.makeText(context, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
        }) {

            // Read when Volley builds the body, so the activity's values at send time are used.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params["user_id"] = context.loginPreferences.getUserId()
                params["row_id"] = context.row_id
                params["cat_id"] = context.cat_id
                return params
            }


            // Marks the body as form-encoded, matching the key=value pairs that getParams
            // supplies.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/x-www-form-urlencoded"
                return params
            }
        }

        // One attempt of up to 100000 ms, with no retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queued before the dialog is shown; Volley delivers the reply on the main thread, so the
        // listeners touch the views directly.
        context.requestQueue.add(stringRequest)

        // A transparent window background leaves only the inflated layout visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()


    }
}
