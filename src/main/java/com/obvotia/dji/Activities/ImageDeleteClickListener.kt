/*
 * Asks for confirmation before deleting one uploaded image of the detail screen's product, then
 * POSTs the delete. On a status "1" reply it removes that image from the adapter's list and row.
 * The listener is built with the adapter, the image's model and the row position, and it uses that
 * position as the list index on success. Every outcome (success, another status or a network
 * error) ends with the progress dialog dismissed. NO does nothing, since the dialog is only shown
 * after YES.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.ImageModel
import org.json.JSONException
import org.json.JSONObject

class ImageDeleteClickListener(private val adapter: MainProdPartDetail.ImageAdapter, private val model: ImageModel, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(adapter.detail)
        builder.setTitle("DELETE!")
        builder.setMessage("Are you sure you want to remove this Image?")
        builder.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, which ->
            adapter.detail.dialog.show()
            val strReq = object : StringRequest(Request.Method.POST, adapter.detail.apis.DELETE_UPLOADED_IMAGE, Response.Listener<String>{
                response ->
                // A body that is not JSON, or has no status, takes the failure branch below.
                val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                if(jsonObject.optString("status") == "1")
                {
                    // The index is the position captured when this listener was built; if the list
                    // shifted since then, a different entry is removed.
                    adapter.imageList.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    // Rows from position onward are marked changed, with the new list size as the
                    // count. For example, deleting index 2 of 6 calls notifyItemRangeChanged(2,
                    // 5), so the rows that moved up are redrawn.
                    adapter.notifyItemRangeChanged(position, adapter.imageList.size)
                    Toast.makeText(adapter.detail, "Image removed successfully", Toast.LENGTH_SHORT).show()
                    adapter.detail.dialog.dismiss()
                }
                else{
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
                    // The image is identified by the screen's category and product row plus the
                    // file value held in its model.
                    params.put("cat_id", adapter.detail.cat_id)
                    params.put("row_id", adapter.detail.row_id)
                    params.put("image",model.image)
                    return params
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String,String>()
                    // Declares the body as form-encoded, matching the pairs from getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded")
                    return params
                }
            }
            // One attempt of up to 100000 ms: a delete that timed out is not sent again, since the
            // server may already have deleted the image.
            strReq.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            adapter.detail.requestQueue.add(strReq)
        })
        builder.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, which ->  })
        builder.create().show()
    }
}
