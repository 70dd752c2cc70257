package com.obvotia.dji.Activities

import android.view.View
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Click handler that posts the cart update and, on status "1", leaves the screen; any other status,
 * a body that is not JSON or a network error shows a toast and stays.
 */
internal class UpdateCartClickListener
    (var context: MainProdPartDetail) : View.OnClickListener {

    override fun onClick(v: View) {

        context.dialog.show()
        val stringRequest = object : StringRequest(Request.Method.POST, context.apis.UPDATE_CART, Response.Listener<String> { response ->
            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            val status = jsonObject.optString("status")

            if (status == "1") {
                // Back navigation happens before the dialog is dismissed, so dismiss runs on a
                // dialog whose activity may already be finishing.
                context.onBackPressed()
            } else {
                Toast.makeText(context, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
            }

            context.dialog.dismiss()
        }, Response.ErrorListener { error ->
            Toast.makeText(context, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
            context.dialog.dismiss()
        }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // The form body is whatever the activity holds at send time, not a snapshot taken
                // at click.
                return context.updateCartParams
            }


        }
        // One attempt of up to 100000 ms: an update that timed out is not sent again.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        context.requestQueue.add(stringRequest)
    }
}
