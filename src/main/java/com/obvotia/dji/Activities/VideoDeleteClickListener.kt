/*
 * Confirms and then deletes one uploaded video of the detail screen's product, following the same
 * flow as image deletion but against the video endpoint and list. On YES it shows the progress
 * dialog and POSTs the delete. A status "1" reply removes the video at the stored position from
 * the adapter's list and row. Other replies and network errors only show a toast. Every path after
 * YES dismisses the dialog, and NO leaves everything unchanged.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.ImageModel
import org.json.JSONException
import org.json.JSONObject

class VideoDeleteClickListener(private val adapter: MainProdPartDetail.VideoAdapter, private val model: ImageModel, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(adapter.detail)
        builder.setTitle("DELETE!")
        builder.setMessage("Are you sure you want to remove this video?")
        builder.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, which ->
            adapter.detail.dialog.show()
            // The raw reply is written to the debug log under the tag "video delete" before it is
            // parsed.
            val strReq = object : StringRequest(Request.Method.POST, adapter.detail.apis.DELETE_UPLOADED_VIDEO, Response.Listener<String>{
                response ->
                Log.d("video delete", response)
                // A body that is not JSON, or has no status, takes the failure branch below.
                val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                if(jsonObject.optString("status") == "1")
                {
                    // Removal happens only on status "1", at the position captured when the row was
                    // bound.
                    adapter.videoList.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    // Rows from position onward rebind with the new size as count. For example,
                    // removing index 0 of 3 calls notifyItemRangeChanged(0, 2).
                    adapter.notifyItemRangeChanged(position, adapter.videoList.size)
                    Toast.makeText(adapter.detail, "Video removed successfully", Toast.LENGTH_SHORT).show()
                    adapter.detail.dialog.dismiss()
                }
                else{
                    // A reply without status "1", including one that could not be parsed, keeps
                    // the list untouched.
                    Toast.makeText(adapter.detail, "Someting went wrong! please try after sometime", Toast.LENGTH_SHORT).show()
                    adapter.detail.dialog.dismiss()
                }
            },Response.ErrorListener {
                error ->
                Toast.makeText(adapter.detail, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show()
                adapter.detail.dialog.dismiss()
            }){
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    // Category and product row come from the detail screen, and the same screen
                    // serves as the adapter's context.
                    params.put("cat_id", adapter.detail.cat_id)
                    params.put("row_id", adapter.detail.row_id)
                    // Sends model.video, not model.image. The server matches the file together with
                    // cat_id and row_id.
                    params.put("video",model.video)
                    return params
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String,String>()
                    // Form-encoded content type for the params above.
                    params.put("Content-Type", "application/x-www-form-urlencoded")
                    return params
                }
            }
            // One attempt of up to 100000 ms, so the delete POST reaches the server once.
            strReq.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            adapter.detail.requestQueue.add(strReq)
        })
        // Declining needs no cleanup because the progress dialog has not been shown yet.
        builder.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, which ->  })
        builder.create().show()
    }
}
