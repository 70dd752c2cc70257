/*
 * A Volley string request for saving the detail screen's product. The caller supplies the method,
 * URL and listeners. The form body is read from the detail screen's user, order, category and text
 * fields when Volley asks for params, so it carries what the fields hold at that moment.
 */
package com.obvotia.dji.Activities

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class ProductUpdateRequest(private val detail: MainProdPartDetail, method: Int, url : String, listener : Response.Listener<String>, errorListener : Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params.put("user_id",detail.loginPreferences.getUserId())
        params.put("order_id",detail.order_id)
        params.put("cat_id",detail.cat_id)
        // Field texts are sent as typed; empty fields go as empty strings.
        params.put("serial_no",detail.serialNo.text.toString())
        params.put("other",detail.other.text.toString())
        params.put("description",detail.description.text.toString())
        return  params
    }

    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String,String>()
        params.put("Content-Type", "application/x-www-form-urlencoded")
        return params
    }
}
