/*
 * Shows one search hit, with its name and image, and offers either a repair or a purchase
 * depending on the "type" extra. Type "0" hides the purchase button and wires repair to addToCart.
 * addToCart posts a type "1" order and, on success, opens MainProdPartDetail with the returned
 * ids. Any other type hides repair, and its purchase button posts a type "2" order that only
 * reports the outcome in a toast. Both requests go to BUY_PRODUCT through the shared Volley queue
 * and send the user id held by LoginPreferences.
 */
package com.obvotia.dji.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject

class SearchResult : AppCompatActivity() {
    lateinit var categoryName: TextView
    lateinit var categoryImage: ImageView
    lateinit var purchase: Button
    lateinit var repair: Button
    var catId = ""
    var type = ""
    var image = ""
    private lateinit var loginPreferences: LoginPreferences
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)
        categoryName = findViewById(R.id.category_name)
        categoryImage = findViewById(R.id.category_image)
        repair = findViewById(R.id.repair)
        purchase = findViewById(R.id.purchase)
        loginPreferences = LoginPreferences(this)
        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue

        // Only the exact string "0" selects the repair flow, so any other value, or a missing
        // extra, takes the purchase branch.
        if (intent.getStringExtra("type") == "0") {
            catId = intent.getStringExtra("cat_id")
            categoryName.setText(intent.getStringExtra("name"))
            type = intent.getStringExtra("type")
            image = intent.getStringExtra("image")
            if(image.length != 0){
                // Spaces are escaped so Picasso receives a usable URL, for example "a b.png"
                // becomes "a%20b.png". If loading fails, the launcher icon is shown. An empty
                // image string skips loading entirely and leaves the layout's default image.
                image = image.replace(" ", "%20");
                Picasso.with(this).load(image).error(R.mipmap.ic_launcher).into(categoryImage)
            }
            purchase.setVisibility(View.GONE)
            repair.setOnClickListener {
                addToCart(catId)
            }
        } else {
            categoryName.setText(intent.getStringExtra("name"))
            catId = intent.getStringExtra("cat_id")
            type = intent.getStringExtra("type")
            image = intent.getStringExtra("image")
            if(image.length != 0) {
                image = image.replace(" ", "%20");
                Picasso.with(this).load(image).error(R.mipmap.ic_launcher).into(categoryImage)
            }
            repair.setVisibility(View.GONE)
            purchase.setOnClickListener {

                // The purchase request is a form-encoded POST whose body comes from getParams
                // below. Its response only produces a toast and never leaves this screen.
                val stringRequest = object : StringRequest(Request.Method.POST, apis.BUY_PRODUCT,
                        Response.Listener<String> { response ->
                            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                            // Only status "1" and "already added" return early. Every other status,
                            // and a body that is not JSON, falls through to the generic error toast
                            // after the when block.
                            when (jsonObject.optString("status")) {
                                "1" -> {
                                    Toast.makeText(this, "Product added to cart", Toast.LENGTH_SHORT).show()
                                    return@Listener
                                }
                                "already added" -> {
                                    Toast.makeText(this, "Product already added to cart", Toast.LENGTH_SHORT).show()
                                    return@Listener
                                }
                            }
                            Toast.makeText(this, "Error adding product! Please try after sometime.", Toast.LENGTH_SHORT).show()
                        },
                        Response.ErrorListener {
                            // Volley-level failures, such as a timeout or an HTTP error, show the
                            // error's own text.
                            Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
                        }) {
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        params.put("user_id", loginPreferences.getUserId())
                        params.put("type", "2")
                        // This local shadows the catId field but reads the same extra, and it is
                        // sent under the key sub_cat_id rather than cat_id.
                        val catId = intent.getStringExtra("cat_id")
                        params.put("sub_cat_id", catId)
                        // Fixed latitude and longitude values go out with every purchase.
                        params.put("latitude", "100")
                        params.put("longitude", "100")
                        return params
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val params: HashMap<String, String> = HashMap()
                        // The content type matches the URL-encoded form that Volley builds from
                        // getParams.
                        params.put("Content-Type", "application/x-www-form-urlencoded")
                        return params
                    }
                }
                // One attempt of up to 100000 ms: a purchase that timed out is not sent again, so
                // it cannot be ordered twice.
                stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                requestQueue.add(stringRequest)
            }
        }
    }

    /**
     * Posts a type "1" order that carries cat_id. On status "1", the response's id and order_id
     * are forwarded to MainProdPartDetail as row_id and order_id, together with cat_id and from
     * set to "search".
     */
    private fun addToCart(catId: String) {

        val stringRequest = object : StringRequest(Request.Method.POST, apis.BUY_PRODUCT,
                Response.Listener<String> { response ->
                    // A body that is not JSON, or has no status, shows the generic error.
                    val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    when (jsonObject.optString("status")) {
                        "1" -> {
                            // These two fields are read only on success. The other statuses never
                            // touch them.
                            val id = jsonObject.getString("id")
                            val order_id = jsonObject.getString("order_id")
                            Toast.makeText(this, "Product added to cart", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this, MainProdPartDetail::class.java)
                            intent.putExtra("cat_id", catId)
                            intent.putExtra("row_id", id)
                            intent.putExtra("order_id", order_id)
                            intent.putExtra("from", "search")
                            startActivity(intent)
                            return@Listener
                        }
                        "already added" -> {
                            Toast.makeText(this, "Product already added to cart", Toast.LENGTH_SHORT).show()
                            return@Listener
                        }
                    }
                    Toast.makeText(this, "Error adding product! Please try after sometime.", Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener {
                    Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
                }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("user_id", loginPreferences.getUserId())
                params.put("type", "1")
                params.put("cat_id", catId)
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val params: HashMap<String, String> = HashMap()
                params.put("Content-Type", "application/x-www-form-urlencoded")
                return params
            }
        }
        // Uses the same single attempt as the purchase request, so a slow server gets the repair
        // order once before the error listener fires.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)

    }
}
