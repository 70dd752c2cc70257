/*
 * Shows the logged-in user's order history. On creation the activity wires its views and builds a
 * progress dialog. It then posts the stored user id to the order-history endpoint through the
 * shared Volley queue. Each element of the response's "data" array is copied into a CartInfo, and
 * the finished list goes to the inner CartAdapter, which binds one row per order. Rows of type "1"
 * show an underlined link that opens HistoryOrderDetail with that row's ids. The dialog must exist
 * before getOrderHistory runs, because that method shows it and every response path dismisses it.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.CartInfo
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso
import dmax.dialog.SpotsDialog
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class OrderHistory : AppCompatActivity() {
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton

    lateinit var dialog: AlertDialog
    lateinit var requestQueue: RequestQueue
    lateinit var back : ImageView
    lateinit var list : RecyclerView


    private lateinit var loginPreferences: LoginPreferences


    /**
     * These fields only stage the values of the row being parsed. Each loop pass overwrites them
     * before they are copied into a new CartInfo, so after loading they hold the last order's
     * values.
     */
    var id: String = ""
    var orderId: String = ""
    var userId: String = ""
    var catId: String = ""
    var subCatId: String = ""
    var proName: String = ""
    var proImage: String = ""
    var qty: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var orderAddTime: String = ""
    var orderStatus: String = ""
    var orderCompleteTime: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history)

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences = LoginPreferences(this)

        // Built before getOrderHistory is called below, which calls show() on it straight away.
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(this).build()

        back = findViewById(R.id.back)
        back.setOnClickListener {
            onBackPressed()
        }

        list = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(this)


        getOrderHistory()

    }

    /**
     * Sends one POST request and fills the list asynchronously. Parsing and binding happen in the
     * Volley response listener, not in this method.
     */
    private fun getOrderHistory() {

        val cart = ArrayList<CartInfo>()

        dialog.show()
        val stringRequest = object : StringRequest(Request.Method.POST, apis.GET_ORDER_HISTORY, Response.Listener<String> { response ->
            val obj = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            val status = obj.optString("status")
            // Only status "1" builds the list. Any other status, or a body that is not JSON, just
            // dismisses the dialog, so the RecyclerView keeps no adapter and shows nothing.
            if (status == "1") {

                val data = obj.getJSONArray("data")

                // The range is inclusive, so an array of length 3 gives f = 0, 1, 2. An empty
                // array gives 0..-1, which runs no passes and leaves an empty list.
                for (f in 0..data.length() - 1) {
                    val job = data.getJSONObject(f)

                    // Every key is read with org.json's getString, which throws if the key is
                    // absent.
                    val type = job.getString("type")
                    id = job.getString("id")
                    subCatId = job.getString("sub_cat_id")
                    catId = job.getString("cat_id")
                    orderId = job.getString("order_id")
                    userId = job.getString("user_id")
                    proName = job.getString("pro_name")
                    proImage = job.getString("pro_image")
                    qty = job.getString("quantity")
                    latitude = job.getString("latitude")
                    longitude = job.getString("longitude")
                    orderStatus = job.getString("order_status")
                    orderAddTime = job.getString("order_add_time")
                    orderCompleteTime = job.getString("order_complete_time")

                    // A new CartInfo is made on each pass so that list entries don't share one
                    // object.
                    val cartInfo = CartInfo()

                    cartInfo.id = id
                    cartInfo.order_id = orderId
                    cartInfo.user_id = userId
                    cartInfo.type = type
                    cartInfo.cat_id = catId
                    cartInfo.sub_cat_id = subCatId
                    cartInfo.pro_name = proName
                    cartInfo.pro_image = proImage
                    cartInfo.quantity = qty
                    cartInfo.latitude = latitude
                    cartInfo.longitude = longitude
                    cartInfo.order_status = orderStatus
                    cartInfo.order_add_time = orderAddTime
                    cartInfo.order_complete_time = orderCompleteTime

                    cart.add(cartInfo)
                }
                // Here this is the activity, which serves as the adapter's context. The adapter is
                // attached only after the whole array has been parsed.
                list.adapter = CartAdapter(this, cart)
                dialog.dismiss()
            }
            else {
                dialog.dismiss()
            }

        }, Response.ErrorListener { error ->
            Log.e("error", error.toString())
            dialog.dismiss()

        }) {
            // Volley encodes this map as the form body of the POST. It carries only the user id
            // saved in LoginPreferences.
            override fun getParams(): MutableMap<String, String> {
                val hashMap = HashMap<String, String>()
                hashMap.put("user_id", loginPreferences.getUserId())
                return hashMap
            }

            override fun getHeaders(): MutableMap<String, String> {
                val hashMap = HashMap<String, String>()
                hashMap.put("Content-Type", "application/x-www-form-urlencoded")
                return hashMap
            }
        }

        // One attempt of up to 100000 ms, with no retry, before the error listener runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    /**
     * Declared inner so the row click handler can call the activity's startActivity.
     */
    inner class CartAdapter(var context: Context, cartList: ArrayList<CartInfo>) : RecyclerView.Adapter<CartAdapter.CartViewHolder>() {
        var cartList: ArrayList<CartInfo> = ArrayList()
        val inflater: LayoutInflater = LayoutInflater.from(context)

        init {
            this.cartList = cartList
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CartViewHolder {
            val view = inflater.inflate(R.layout.custom_user_order_history, parent, false)
            return CartViewHolder(view)
        }

        override fun getItemCount(): Int {
            return cartList.size
        }

        override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
            val cartInfo = cartList.get(position)
            holder.name.text = cartInfo.pro_name
            holder.time.text = cartInfo.order_add_time
            holder.qty.text = cartInfo.quantity
            holder.order_id.text = "Id: " + cartInfo.order_id

            // Type "1" is labelled Repair, and any other value is labelled Purchase. Setting
            // isDetailVisible on the model makes the choice stick to that order.
            if (cartInfo.type == "1") {
                holder.type.text = "Repair"
                holder.otherDetails.visibility = View.VISIBLE
                cartInfo.isDetailVisible = true
            } else {
                holder.type.text = "Purchase"
            }

            // Visibility is set on both branches because view holders are recycled. A Purchase row
            // that reuses a Repair row's view must have the link hidden again.
            if (cartInfo.isDetailVisible) {
                holder.otherDetails.visibility = View.VISIBLE
            } else {
                holder.otherDetails.visibility = View.GONE
            }


            // An image is requested only for a non-empty URL. Picasso scales it to 80x80 and shows
            // the launcher icon while loading or on failure. Without a URL a recycled row shows no
            // image of the order it showed before.
            if (!cartInfo.pro_image.isNullOrEmpty()) {

                Picasso.with(context)
                        .load(cartInfo.pro_image)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .resize(80, 80)
                        .into(holder.image)
            } else {
                Picasso.with(context).cancelRequest(holder.image)
                holder.image.setImageDrawable(null)
            }

            // This replaces any listener left from an earlier bind, so a click always uses the
            // cartInfo of the current position. The "from" extra tells HistoryOrderDetail which
            // screen opened it.
            holder.otherDetails.setOnClickListener {
                val i = Intent(context, HistoryOrderDetail::class.java)
                i.putExtra("cat_id", cartInfo.cat_id)
                i.putExtra("row_id", cartInfo.id)
                i.putExtra("order_id", cartInfo.order_id)
                i.putExtra("from", "order_history")
                startActivity(i)

            }

            // Only order_status "1" counts as Pending and is drawn in red. Every other value is
            // shown as Complete, in the row's own text colour.
            if (cartInfo.order_status == "1") {
                holder.status.text = "Pending"
                holder.status.setTextColor(Color.parseColor("#e50000"))

            } else {
                holder.status.text = "Complete"
                holder.status.setTextColor(holder.time.textColors)
            }

        }

        /**
         * Each child view is looked up once per holder, not on every bind.
         */
        inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val image = itemView.findViewById<ImageView>(R.id.image)
            val name = itemView.findViewById<TextView>(R.id.name)
            val type = itemView.findViewById<TextView>(R.id.type)
            val qty = itemView.findViewById<TextView>(R.id.qty)
            val status = itemView.findViewById<TextView>(R.id.status)
            val time = itemView.findViewById<TextView>(R.id.time)
            val otherDetails = itemView.findViewById<TextView>(R.id.other_details)
            val order_id = itemView.findViewById<TextView>(R.id.order_id)

            init {

                // The assignment replaces all existing paint flags, leaving only the underline
                // flag set.
                otherDetails.paintFlags = Paint.UNDERLINE_TEXT_FLAG

            }

        }
    }
}
