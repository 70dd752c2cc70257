/*
 * Shows the signed-in user's cart from the server, lets them change quantities or remove rows, and
 * submits the whole cart with the device's last known location. onStart calls getCartDetail, which
 * posts the user id, rebuilds a CartInfo list from the JSON "data" array and installs a fresh
 * CartAdapter. cartListSize records the row count and gates the submit button. Submitting runs
 * getLastLocation, asks for confirmation, posts the user id with coordinates, then shows a
 * thank-you dialog and reloads the cart. Each row's plus, minus and remove controls post their own
 * requests from inside CartAdapter, which as an inner class shares the fragment's request queue,
 * progress dialog, login preferences and empty-cart view.
 */
package com.obvotia.dji.Fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Activities.MainActivity
import com.obvotia.dji.Activities.MainProdPartDetail
import com.obvotia.dji.Activities.OrderHistory
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.CartInfo
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Views, the progress dialog and listeners are set up in onCreateView, and the cart is loaded in
 * onStart, which the fragment lifecycle runs afterwards. The lateinit views and dialog therefore
 * exist before getCartDetail touches them.
 */
class Cart : Fragment() {
    /**
     * Created in onCreateView; getLastLocation asserts it is non-null, so it must not run before
     * that.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    // Represents a geographical location.
    protected lateinit var mLastLocation: Location

    lateinit var volleySingleton: VolleySingleton
    /**
     * Every request in this fragment and its adapter is added to this one queue.
     */
    lateinit var requestQueue: RequestQueue
    /**
     * id through orderAddTime are scratch fields overwritten for each row in getCartDetail's loop,
     * so after a load they hold the last row's values.
     */
    var id = ""
    var orderId = ""
    var userId = ""
    var catId = ""
    var subCatId = ""
    var proName = ""
    var proImage = ""
    var qty = ""
    var latitude = ""
    var longitude = ""
    var orderAddTime = ""
    /**
     * Starts as "0"; getLastLocation treats a zero coordinate as no usable fix and refuses to
     * submit.
     */
    var lastLatitude = "0"
    /**
     * Both coordinates are sent as the latitude and longitude form fields of the submit request,
     * as Double.toString text such as "12.9716".
     */
    var lastLongitude = "0"
    lateinit var history: TextView
    lateinit var submitOrder: Button
    /**
     * A single progress dialog shared by every request; each success and error path is expected to
     * dismiss it.
     */
    lateinit var dialog: AlertDialog
    lateinit var cartProductList: RecyclerView
    /**
     * Supplies the endpoint URLs for load, submit, quantity update and delete.
     */
    lateinit var apis: Apis
    /**
     * The empty-cart message, made visible whenever there are no rows to show.
     */
    lateinit var noRow: TextView
    /**
     * Row count from the last successful load, lowered by removals; submit proceeds only while it
     * is above zero.
     */
    var cartListSize: Int = 0
    private lateinit var loginPreferences:LoginPreferences
    /**
     * Only binds views and attaches listeners; no network request is made here, because the first
     * load happens in onStart.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view=inflater.inflate(R.layout.fragment_cart, container, false)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences= LoginPreferences(activity!!)
        history=view.findViewById(R.id.history)
        history.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        submitOrder=view.findViewById(R.id.submitOrder)
        dialog=  SpotsDialog.Builder().setTheme(R.style.Custom).setContext(context).build()
        cartProductList=view.findViewById(R.id.cart_detail)
        cartProductList.layoutManager=LinearLayoutManager(context)
        noRow=view.findViewById(R.id.no_row)
        history.setOnClickListener{
            context!!.startActivity(Intent(activity!!, OrderHistory::class.java))
        }

        submitOrder.setOnClickListener{
            // A cart that is empty, or that has not finished loading, stops here with a toast
            // before any location lookup.
            if (cartListSize>0){
                getLastLocation()
            }else{
                Toast.makeText(context!!,"Add atleast one product to cart",Toast.LENGTH_SHORT).show()
            }
        }

        return view
    }

    /**
     * Runs each time the fragment returns to the foreground, so the list is fetched again after
     * OrderHistory or MainProdPartDetail closes.
     */
    override fun onStart() {
        super.onStart()
        getCartDetail()
    }
    /**
     * Location permission is not checked here. lastLocation may also complete with a null result
     * when no fix is cached, so the listener tests for both success and a non-null result.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // Passing the activity scopes the listener to it, so the callback is dropped if that
        // activity stops first.
        mFusedLocationClient!!.lastLocation.addOnCompleteListener(activity!!) { task ->
            if (task.isSuccessful && task.result != null) {
                mLastLocation = task.result!!

                // The text fields are stored before the zero test, so they change even when submit
                // is refused; the request reads them later, when getParams runs.
                lastLatitude= mLastLocation.latitude.toString()
                lastLongitude= mLastLocation.longitude.toString()
                // Either coordinate being exactly 0.0 is enough to refuse, e.g. latitude 0.0 with
                // longitude 77.5 still shows the GPS toast.
                if (mLastLocation.latitude!=0.0 && mLastLocation.longitude!=0.0){
                    val alertDialog = AlertDialog.Builder(context)
                    alertDialog.setTitle("SUBMIT!")
                    alertDialog.setMessage("Are you sure you want to Submit this order?")
                    // Only YES sends anything; NO closes the dialog with no further effect.
                    alertDialog.setPositiveButton("YES") { dialogInterface, i ->
                        dialog.show()
                        val submitRequest=object : StringRequest(Request.Method.POST,apis.SUBMIT_ORDER, com.android.volley.Response.Listener {
                            response ->
                            // Nothing is shown once the user has left the fragment.
                            if (context==null) return@Listener
                            // A body that is not JSON, or has no status, is a failed submit.
                            val jsonResponse=try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                            // Status "1" is the only success value; any other value, including a
                            // missing one, shows the failure toast.
                            if (jsonResponse.optString("status")=="1"){
                                val name=jsonResponse.getString("name")
                                showDialog(name)
                                // Reloads the list so the screen matches what the server holds
                                // after the order is taken.
                                getCartDetail()
                            }else{
                                Toast.makeText(context!!,"Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
                            }
                            dialog.dismiss()
                        },com.android.volley.Response.ErrorListener {
                            error ->
                            if (context==null) return@ErrorListener
                            Toast.makeText(context!!,"Someting went wrong! Please try again", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()

                        }){
                            // Volley calls this when it builds the body, so the posted coordinates
                            // are whatever lastLatitude and lastLongitude hold at send time.
                            override fun getParams(): MutableMap<String, String> {
                                val hash=HashMap<String,String>()
                                hash.put("user_id",loginPreferences.getUserId())
                                hash.put("latitude",lastLatitude)
                                hash.put("longitude",lastLongitude)
                                return hash
                            }

                            // Names the form encoding that Volley uses for the getParams body.
                            override fun getHeaders(): MutableMap<String, String> {
                                val hash=HashMap<String,String>()
                                hash.put("Content-Type","application/x-www-form-urlencoded")
                                return hash
                            }
                        }
                        // One attempt of up to 100 s: a submit that timed out is not sent again,
                        // since the server may already have taken the order.
                        submitRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)



                        requestQueue.add(submitRequest)

                    }
                    alertDialog.setNegativeButton("NO") { dialogInterface, i ->
                    }
                    alertDialog.create().show()
                }else{
                    Toast.makeText(context!!,"Please turn on GPS location to submit your order",Toast.LENGTH_SHORT).show()
                }
                // Logged on every successful location result, whether or not the order went on to
                // be confirmed.
                Log.d("home location from cart", "$lastLatitude and $lastLongitude")
            } else {
                Toast.makeText(context!!,"We can't retrieve your location. Please try after sometime.",Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Shows the success dialog with the name from the submit response; its OK button opens
     * OrderHistory and closes the dialog.
     */
    fun showDialog(name:String){
        val submitFragmentLayout = layoutInflater.inflate(R.layout.custom_submit_order, null)
        val successText=submitFragmentLayout.findViewById<TextView>(R.id.successText)
        val okButton=submitFragmentLayout.findViewById<TextView>(R.id.ok)
        successText.text="Thanks for contacting us, $name. We’ll follow up with another email and sms when your request is reviewed. In the meantime, if your query is critical contact us at 09000000000."
        val builder = AlertDialog.Builder(context)
        builder.setView(submitFragmentLayout)
        val submitDialog = builder.create()
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        submitDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        submitDialog.show()
        okButton.setOnClickListener {
            startActivity(Intent(context, OrderHistory::class.java))
            submitDialog.dismiss()
        }
    }
    /**
     * Posts the user id, turns each element of the "data" array into a CartInfo and replaces the
     * adapter; also sets cartListSize and toggles between the list and the empty-cart message.
     */
    fun getCartDetail(){
        // A fresh list is built on every call, and the adapter is replaced instead of appending
        // to the old one.
        val cartInfoList=ArrayList<CartInfo>()
        dialog.show()
        val stringRequest=object : StringRequest(Request.Method.POST,apis.GET_CART_DETAIL, com.android.volley.Response.Listener {

            response ->
            // A body that is not JSON, or has no status, shows the empty-cart view.
            val jsonResponse=try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            // Zero unless the answer lists rows, so an emptied cart refuses to submit.
            cartListSize=0
            if (jsonResponse.optString("status")=="1"){

                // Each element must carry every key read below as a string; type is read into a
                // local while the rest pass through the scratch fields.
                val data=jsonResponse.getJSONArray("data")
                if (data.length()>0){
                    cartListSize=data.length()
                    if (data.length()-1>=0){
                        for(i in 0..data.length()-1){
                            val dataObj=data.getJSONObject(i)
                            val type=dataObj.getString("type")
                            id = dataObj.getString("id")
                            subCatId = dataObj.getString("sub_cat_id")
                            catId = dataObj.getString("cat_id")
                            orderId = dataObj.getString("order_id")
                            userId = dataObj.getString("user_id")
                            proName = dataObj.getString("pro_name")
                            proImage = dataObj.getString("pro_image")
                            qty = dataObj.getString("quantity")
                            latitude = dataObj.getString("latitude")
                            longitude = dataObj.getString("longitude")
                             orderAddTime= dataObj.getString("order_add_time")
                            val cartInfo=CartInfo()

                            cartInfo.id=id
                            cartInfo.order_id=orderId
                            cartInfo.user_id=userId
                            cartInfo.type=type
                            cartInfo.cat_id=catId
                            cartInfo.sub_cat_id=subCatId
                            cartInfo.pro_name=proName
                            cartInfo.pro_image=proImage
                            cartInfo.quantity=qty
                            cartInfo.latitude=latitude
                            cartInfo.longitude=longitude
                            cartInfo.order_add_time=orderAddTime
                            cartInfoList.add(cartInfo)
                        }
                    }
                    // At least one row: the list is shown and the empty message hidden.
                    noRow.visibility=View.GONE
                    cartProductList.visibility=View.VISIBLE
                }else{
                    // Status "1" with an empty array is treated the same as no cart.
                    noRow.visibility=View.VISIBLE
                    cartProductList.visibility=View.GONE
                }
                // The adapter is set even when the list is empty, so rows from an earlier load are
                // cleared. Once the user has left the fragment there is no activity to show it in.
                val cartAdapter=CartAdapter(activity ?: return@Listener,cartInfoList)
                cartProductList.adapter=cartAdapter
                dialog.dismiss()
            }else{
                // Any status other than "1" hides the list, and cartListSize stays at the zero set
                // above.
                dialog.dismiss()
                noRow.visibility=View.VISIBLE
                cartProductList.visibility=View.GONE
            }
        },com.android.volley.Response.ErrorListener {
            // A network error only logs and dismisses; the list, the empty view and cartListSize
            // keep their earlier values.
            error ->
            Log.e("error",error.toString())
            dialog.dismiss()

        }){
            // The server selects the cart by user_id alone.
            override fun getParams(): MutableMap<String, String> {
                val hash=HashMap<String,String>()
                hash.put("user_id",loginPreferences.getUserId())

                return hash
            }

            override fun getHeaders(): MutableMap<String, String> {
                val hash=HashMap<String,String>()
                hash.put("Content-Type","application/x-www-form-urlencoded")
                return hash
            }
        }

        // Same single attempt of 100 s as the submit request.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    /**
     * Binds CartInfo rows and sends per-row quantity and delete requests. Being inner, it uses the
     * fragment's dialog, queue, loginPreferences, noRow and cartListSize directly.
     */
    inner class CartAdapter : RecyclerView.Adapter<CartAdapter.CartViewHolder> {

        var cartList: ArrayList<CartInfo>
        /**
         * The activity passed from getCartDetail; inside the adapter, context refers to this
         * field, not to the fragment's context.
         */
        var context: Context
        val inflater: LayoutInflater
        constructor(context: Context, cartList: ArrayList<CartInfo>) : super() {
            this.context = context
            this.cartList = cartList
            inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CartViewHolder {

            // Inflates against parent without attaching, which RecyclerView requires because it
            // adds the row itself.
            return CartViewHolder(inflater.inflate(R.layout.custom_cart_layout, parent, false))

        }

        override fun getItemCount(): Int {
            return cartList.size
        }

        /**
         * Fills the labels, decides whether the detail link shows, loads the image and attaches
         * click listeners that capture this row's cartInfo and position.
         */
        override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
            val cartInfo=cartList[position]
            holder.name.text=cartInfo.pro_name
            holder.time.text=cartInfo.order_add_time
            holder.qty.text=cartInfo.quantity
            holder.quantity.text=cartInfo.quantity

            // Type "1" is a repair and any other value, e.g. "2", is a purchase.
            val isRepair=cartInfo.type.equals("1")
            if (isRepair){
                holder.type.text="Repair"
                holder.otherDetails.visibility=View.VISIBLE
                // Marking the model keeps the link visible when this row is bound again.
                cartInfo.isDetailVisible=true
            }else{
                holder.type.text="Purchase"
            }
            // Both branches are set because a holder recycled from a repair row would otherwise
            // keep its link visible on a purchase row.
            if (cartInfo.isDetailVisible){
                holder.otherDetails.visibility=View.VISIBLE
            }else{
                holder.otherDetails.visibility=View.GONE
            }

            val imgUrl=cartInfo.pro_image
            // A null or empty URL skips loading, so no request is made for rows without an image.
            if (!imgUrl.isNullOrEmpty()){
                Picasso.with(context).load(imgUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).resize(80,80).into(holder.image)
            }
            // The visibility test means the click only acts while the link is shown; the intent
            // carries the row's category, id and order id with from set to "cart".
            holder.otherDetails.setOnClickListener {
                if (holder.otherDetails.visibility==View.VISIBLE){
                   val intent= Intent(context,MainProdPartDetail::class.java)
                    intent.putExtra("cat_id",cartInfo.cat_id)
                    intent.putExtra("row_id",cartInfo.id)
                    intent.putExtra("order_id",cartInfo.order_id)
                    intent.putExtra("from","cart")
                    startActivity(intent)
                }
            }

            // Asks for confirmation first; only YES posts the delete request.
            holder.remove.setOnClickListener {


                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle("DELETE!")
                alertDialog.setMessage("Are you sure you want to remove this product from cart?")
                alertDialog.setPositiveButton("YES") { dialogInterface, i ->
                    dialog.show()
                    val deleteReq=object : StringRequest(Request.Method.POST,apis.DELETE_PRODUCT_CART, com.android.volley.Response.Listener {
                        response ->
                        Log.d("delete",response)
                        val jsonResponse=try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                        if (jsonResponse.optString("status")=="1"){

                            // position is the one captured at bind time. notifyItemRangeChanged
                            // rebinds the rows after it, so their listeners pick up their new
                            // positions.
                            cartList.removeAt(position)
                            notifyItemRemoved(position)
                            notifyItemRangeChanged(position,cartList.size)
                            // Keeps the submit check in step with the list without a reload.
                            cartListSize=cartList.size
                            Toast.makeText(context,"Product removed successfully",Toast.LENGTH_SHORT).show()
                            // The casts require the adapter's context to be a MainActivity, whose
                            // count is set to the remaining rows. At zero the empty-cart message
                            // is shown over an empty list.
                            if (cartList.size>0){
                                (context as MainActivity).setCount(cartList.size.toString())
                            }else{
                                (context as MainActivity).setCount("0")
                                noRow.visibility=View.VISIBLE
                            }

                        }else{
                            dialog.dismiss()

                            Toast.makeText(context,"Error removing product! Please try again after sometime!",Toast.LENGTH_SHORT).show()
                        }
                        // Reached after both branches, so the dialog is dismissed once a response
                        // arrives.
                        dialog.dismiss()
                    },com.android.volley.Response.ErrorListener {
                        error ->
                        Toast.makeText(context,"Error removing product! Please try again after sometime!",Toast.LENGTH_SHORT).show()
                        dialog.dismiss()

                    }){
                        // The row is identified to the server by its id, order id and type
                        // together with the user id.
                        override fun getParams(): MutableMap<String, String> {
                            val hash=HashMap<String,String>()
                            hash.put("id",cartInfo.id)
                            hash.put("order_id",cartInfo.order_id)
                            hash.put("user_id",loginPreferences.getUserId())
                            hash.put("type",cartInfo.type)
                            return hash
                        }

                        override fun getHeaders(): MutableMap<String, String> {
                            val hash=HashMap<String,String>()
                            hash.put("Content-Type","application/x-www-form-urlencoded")
                            return hash
                        }
                    }
                    // With zero retries the queue sends the delete at most once.
                    deleteReq.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    requestQueue.add(deleteReq)

                }
                alertDialog.setNegativeButton("NO") { dialogInterface, i ->
                }
                alertDialog.create().show()


            }
            // Raises the count by one, shows it at once, then posts it; e.g. a label showing 2
            // becomes 3 before the request leaves.
            holder.plus.setOnClickListener {
                dialog.show()
                // The count is read from the on-screen label, not from cartInfo.quantity, which
                // keeps the value from the last load.
                var qty=holder.quantity.text.toString().toInt()
                qty+=1

                    // Both labels change before the request is queued because getParams reads
                    // holder.qty when Volley builds the body.
                    holder.quantity.text=qty.toString()
                    holder.qty.text=qty.toString()

                val updateRequest=object : StringRequest(Request.Method.POST,apis.UPDATE_QTY,com.android.volley.Response.Listener {
                    res->
                    val jobj=try { JSONObject(res) } catch (e: JSONException) { JSONObject() }
                    // Success needs no action; on failure only a toast is shown and the labels
                    // keep the new number.
                    if (jobj.optString("status").equals("1")){

                    }else{
                        Toast.makeText(context,"Error updating cart! Please try after sometime!",Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                },com.android.volley.Response.ErrorListener {
                    error->
                    Toast.makeText(context,"Error updating cart! Please try after sometime!",Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
                ){
                    // Sends the row's full identity plus the new quantity taken from the label.
                    override fun getParams(): MutableMap<String, String> {
                        val hash=HashMap<String,String>()

                        hash.put("id",cartInfo.id)
                        hash.put("user_id",loginPreferences.getUserId())
                        hash.put("order_id",cartInfo.order_id)
                        hash.put("type",cartInfo.type)
                        hash.put("cat_id",cartInfo.cat_id)
                        hash.put("sub_cat_id",cartInfo.sub_cat_id)
                        hash.put("quantity",holder.qty.text.toString())
                        return hash
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val hash=HashMap<String,String>()
                        hash.put("Content-Type","application/x-www-form-urlencoded")
                        return hash
                    }
                }
                // Same single attempt of 100 s.
                updateRequest.retryPolicy=DefaultRetryPolicy(100000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                requestQueue.add(updateRequest)
            }
            // Lowers the count by one with a floor of 1, posting the same update request as plus.
            holder.minus.setOnClickListener {
                dialog.show()
                var qty=holder.quantity.text.toString().toInt()

                // At 1 nothing is sent and the label stays 1; at 3 the label becomes 2 and 2 is
                // posted.
                if (qty>1){
                    qty-=1

                    holder.quantity.text=qty.toString()
                    holder.qty.text=qty.toString()
                    val updateRequest=object : StringRequest(Request.Method.POST,apis.UPDATE_QTY,com.android.volley.Response.Listener {
                        res->
                        val jobj=try { JSONObject(res) } catch (e: JSONException) { JSONObject() }

                        if (jobj.optString("status").equals("1")){

                        }else{
                            Toast.makeText(context,"Error updating cart! Please try after sometime!",Toast.LENGTH_SHORT).show()
                        }
                        dialog.dismiss()
                    },com.android.volley.Response.ErrorListener {
                        error->
                        Toast.makeText(context,"Error updating cart! Please try after sometime!",Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                    ){
                        override fun getParams(): MutableMap<String, String> {
                            val hash=HashMap<String,String>()

                            hash.put("id",cartInfo.id)
                            hash.put("user_id",loginPreferences.getUserId())
                            hash.put("order_id",cartInfo.order_id)
                            hash.put("type",cartInfo.type)
                            hash.put("cat_id",cartInfo.cat_id)
                            hash.put("sub_cat_id",cartInfo.sub_cat_id)
                            hash.put("quantity",holder.qty.text.toString())
                            return hash
                        }

                        override fun getHeaders(): MutableMap<String, String> {
                            val hash=HashMap<String,String>()
                            hash.put("Content-Type","application/x-www-form-urlencoded")
                            return hash
                        }
                    }
                    // Same single attempt of 100 s as the plus request.
                    updateRequest.retryPolicy=DefaultRetryPolicy(100000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    requestQueue.add(updateRequest)
                }else{
                    // The dialog was shown at the start of the click, so it is closed here when no
                    // request was sent.
                    dialog.dismiss()
                }

            }
        }

        /**
         * Looks up every row view once per holder, so onBindViewHolder only sets values and
         * listeners.
         */
        inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val image: ImageView = itemView.findViewById(R.id.image)
            val name: TextView = itemView.findViewById(R.id.name)
            val type: TextView = itemView.findViewById(R.id.type)
            val qty: TextView = itemView.findViewById(R.id.qty)
            val minus: ImageView = itemView.findViewById(R.id.minus)
            val plus: ImageView = itemView.findViewById(R.id.plus)
            val quantity: TextView = itemView.findViewById(R.id.quantity)
            val remove: TextView = itemView.findViewById(R.id.remove)
            val time: TextView = itemView.findViewById(R.id.time)
            val otherDetails: TextView = itemView.findViewById(R.id.other_details)

            init {
                // Set once when the holder is created, since the underline does not depend on the
                // bound row.
                otherDetails.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }

}
