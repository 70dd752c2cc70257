/*
 * Shows, in a dialog, a horizontal strip of the videos already uploaded for the activity's current
 * user, row and category. A click builds and shows the dialog right away and queues a POST whose
 * reply fills the list later. Entries are stored in ImageModel objects with their video field set
 * instead of image, and passed to the activity's VideoAdapter. A non-"1" status shows "No videos
 * found", and a network error shows a generic toast.
 */
package com.obvotia.dji.Activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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

internal class UploadedVideosClickListener
    (var context: MainProdPartDetail) : View.OnClickListener {

    override fun onClick(v: View) {

        // Each click inflates a separate layout, so repeated taps stack independent dialogs.
        val dialogView = View.inflate(context, R.layout.uploaded_video_list_layout, null)

        val dialog = Dialog(context, R.style.MyAlertDialogStyle)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)

        val dialogBox = dialogView.findViewById<View>(R.id.dialog)


        val ivClose = dialogBox.findViewById<ImageView>(R.id.ivClose)
        // Dismissing does not stop the request; a reply that arrives later still runs its
        // listener.
        ivClose.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })


        val itemList = dialogBox.findViewById<RecyclerView>(R.id.itemList)
        itemList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // Holds ImageModel objects even though they carry videos; it is filled only once the reply
        // arrives.
        val videoModelList = ArrayList<com.obvotia.dji.Models.ImageModel>()

        val stringRequest = object : StringRequest(Request.Method.POST, context.apis.GET_UPLOADED_VIDEO, Response.Listener<String> { response ->

            val jsonObjectData = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            val status = jsonObjectData.optString("status")

            // Any status other than "1" shows "No videos found", even when the server replied with
            // an error status or a body that is not JSON.
            if (status == "1") {

                // Only reached for status "1"; each object in data must carry id, row_id,
                // order_id, cat_id, video and time.
                val jsonArray = jsonObjectData.getJSONArray("data")


                for (i in 0 until jsonArray.length()) {

                    val jsonObject = jsonArray.getJSONObject(i)

                    val id = jsonObject.getString("id")
                    val row_id = jsonObject.getString("row_id")
                    val order_id = jsonObject.getString("order_id")
                    val cat_id = jsonObject.getString("cat_id")
                    val video = jsonObject.getString("video")
                    val time = jsonObject.getString("time")

                    // The video path goes into the video field and image stays unset, so
                    // VideoAdapter receives the same model type that the image list uses.
                    val imageModel = com.obvotia.dji.Models.ImageModel()

                    imageModel.id=id
                    imageModel.row_id=row_id
                    imageModel.order_id=order_id
                    imageModel.cat_id=cat_id
                    imageModel.video=video
                    imageModel.time=time

                    videoModelList.add(imageModel)

                }
                // Set after every entry is added; a reply with three entries shows three items,
                // first on the left.
                itemList.adapter = context.VideoAdapter(videoModelList)

            } else {
                Toast.makeText(context, "No videos found", Toast.LENGTH_SHORT).show()

            }
        }, Response.ErrorListener { error ->
            Toast.makeText(context, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
        }) {

            // Same three keys as the images request, read from the activity when the body is
            // built.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params["user_id"] = context.loginPreferences.getUserId()
                params["row_id"] = context.row_id
                params["cat_id"] = context.cat_id
                return params
            }


            // Sets a form-encoded content type for the key=value body from getParams.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/x-www-form-urlencoded"
                return params
            }
        }

        // One attempt of up to 100000 ms, with no retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request is sent before the dialog appears, and its listeners run on the main thread.
        context.requestQueue.add(stringRequest)

        // Window is non-null after setContentView; the transparent background lets only the
        // layout's own box show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()


    }
}
