/*
 * Asks the user to confirm removing the shown product from the cart and, on YES, POSTs the removal
 * through the detail screen's request queue. The detail screen's progress dialog is shown on the
 * first click, shown again on YES, and dismissed on NO or when the request finishes. A JSON reply
 * with status "1" closes the detail screen. Any other reply, or a network error, shows a toast and
 * leaves the screen open.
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
import org.json.JSONException
import org.json.JSONObject

class CartRemoveClickListener(private val detail: MainProdPartDetail) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The progress dialog is raised before the confirmation appears, so the NO handler below
        // is what takes it down again.
        detail.dialog.show()
        val builder = AlertDialog.Builder(detail)
        builder.setTitle("DELETE!")
        builder.setMessage("Are you sure you want to remove this product from cart?")
        builder.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, which ->
            detail.dialog.show()
            // Volley delivers this listener and the error listener on the main thread, so they can
            // show toasts and dismiss the dialog directly.
            val strRequest = object : StringRequest(Request.Method.POST, detail.apis.DELETE_PRODUCT_CART, Response.Listener<String>{
                response ->
                // A body that is not JSON, or has no status, is a failed removal.
                val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                if(jsonObject.optString("status") == "1")
                {
                    // Success leaves the detail screen; the toast still shows because it is made
                    // with the activity as context before the activity finishes.
                    detail.onBackPressed()
                    Toast.makeText(detail, "Product removed successfully", Toast.LENGTH_SHORT).show()
                }
                else
                {
                    Toast.makeText(detail, "Error removing product! Please try again after sometime!", Toast.LENGTH_SHORT).show()
                }
                // Dismissed on both status branches.
                detail.dialog.dismiss()
            },Response.ErrorListener {
                // A network error or timeout gets the same message as a non-"1" status.
                Toast.makeText(detail, "Error removing product! Please try again after sometime!", Toast.LENGTH_SHORT).show()
                detail.dialog.dismiss()
            }){
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    // The cart row, its order and the logged-in user identify what to remove; type
                    // is always sent as "1".
                    params.put("id", detail.row_id)
                    params.put("order_id", detail.order_id)
                    params.put("user_id",detail.loginPreferences.getUserId())
                    params.put("type","1")
                    return params
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String,String>()
                    // Declares the body as form-encoded, matching the key/value pairs that
                    // getParams supplies.
                    params.put("Content-Type", "application/x-www-form-urlencoded")
                    return params
                }
            }
            // One attempt of up to 100000 ms: a removal that timed out is not sent again.
            strRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            detail.requestQueue.add(strRequest)
        })
        builder.setNegativeButton("NO", DialogInterface.OnClickListener { dialog, which ->
            detail.dialog.dismiss()
        })
        builder.create().show()
    }
}
