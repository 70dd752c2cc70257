package com.obvotia.dji.Activities

import android.view.View
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

/**
 * Click handler that posts the cart update and, on status "1", leaves the screen; any other status
 * or a network error shows a toast and stays.
 */
internal class UpdateCartClickListener
    (var context: MainProdPartDetail) : View.OnClickListener {

    override fun onClick(v: View) {

        context.dialog.show()
        val stringRequest = object : StringRequest(Request.Method.POST, context.apis.UPDATE_CART, Response.Listener<String> { response ->
            val jsonObject = JSONObject(response)
            val status = jsonObject.getString("status")

            if (status == "1") {
                // Back navigation happens before the dialog is dismissed, so dismiss runs on a
                // dialog whose activity may already be finishing.
                context.onBackPressed()
            } else {
                val s = "Something went wrong! Please try again"
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
            }

            context.dialog.dismiss()
        }, Response.ErrorListener { error ->
            val s = "Something went wrong! Please try again"
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
            context.dialog.dismiss()
        }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // The form body is whatever the activity holds at send time, including on each
                // retry, not a snapshot taken at click.
                return context.updateCartParams
            }


        }
        val socketTimeout = 100000
        // Volley grows the timeout by the multiplier on each retry: 100000 ms, then 200000 ms, and
        // so on, for up to 10 retries.
        val policy = DefaultRetryPolicy(socketTimeout, 10, 1f)
        stringRequest.retryPolicy = policy
        context.requestQueue.add(stringRequest)
    }
}
