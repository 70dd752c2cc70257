/*
 * Shows the subcategories of the category whose id arrives in the launching intent, and lets the
 * user add one of them to a cart. onCreate looks up the views, builds the progress dialog, reads
 * that id and calls getCategoryList. getCategoryList posts the id and fills the header with the
 * parent's name and image. It then turns each result entry into a CatInformation and hands the
 * list to CatAdapter. Tapping a row copies that row into the header, shows the sliding panel and
 * rebinds the buy button to addToCart with that row's id. slideUp hides the panel again.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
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

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Views are all lateinit and assigned in onCreate, so no method here may run before onCreate has
 * looked them up.
 */
class SubCategory : AppCompatActivity() {
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    lateinit var apis: Apis
    lateinit var categoryName: TextView
    lateinit var categoryImage: ImageView
    lateinit var categoryList: RecyclerView
    /**
     * Holds the intent extra "id"; getParams reads it whenever Volley builds the request body, so
     * it has to be set before getCategoryList queues the request.
     */
    lateinit var catId: String
    lateinit var buy: Button
    lateinit var dialog: AlertDialog
    lateinit var back: ImageView
    lateinit var search: ImageView
    lateinit var searchText: EditText
    lateinit var downArrow: ImageView
    lateinit var animatedLayout: RelativeLayout
    private lateinit var loginPreferences: LoginPreferences
    lateinit var choose: TextView
    private var locationManager: LocationManager? = null

    /**
     * Every callback is empty, so the updates registered in onCreate record nothing; addToCart
     * does not use them. onDestroy removes the listener.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_category)

        downArrow = findViewById(R.id.down_arrow)
        animatedLayout = findViewById(R.id.animatedLayout)

        loginPreferences = LoginPreferences(this)
        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        categoryName = findViewById(R.id.category_name)
        categoryImage = findViewById(R.id.category_image)
        categoryList = findViewById(R.id.categoryList)
        categoryList.layoutManager = LinearLayoutManager(this)
        buy = findViewById(R.id.buy)
        search = findViewById(R.id.search)
        searchText = findViewById(R.id.searchText)
        back = findViewById(R.id.back)
        choose = findViewById(R.id.choose)

        // After requestFocus the edit text is normally the current focus, which is the view
        // showSoftInput then opens the keyboard for; the "choose" label is hidden while search is
        // shown.
        search.setOnClickListener {
            searchText.visibility = View.VISIBLE
            searchText.requestFocus()
            choose.visibility = View.GONE
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(this.currentFocus, 0)
        }

        // slideUp only starts the panel animation and returns, so onBackPressed runs straight
        // after it; the keyboard is then hidden through whichever view still has focus, if any.
        back.setOnClickListener {
            slideUp()
            onBackPressed()
            val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = this.currentFocus
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }

        }

        // The dialog has to exist before getCategoryList, which shows it at once.
        dialog = SpotsDialog.Builder()
                .setTheme(R.style.Custom)
                .setContext(this)
                .build()

        catId = intent.getStringExtra("id")


        getCategoryList()

        // Only the GO action is consumed, by closing the keyboard and returning true; any other
        // action returns false and falls through to the default handling.
        searchText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                hideKeyboard(searchText)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }


        downArrow.setOnClickListener {
            slideUp()
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        try {
            // Zero minimum time and zero distance ask for every network fix. If location
            // permission is missing the SecurityException is swallowed and no listener is
            // registered.
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
        } catch (e: SecurityException) {
        }
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * The panel is set to GONE only in onAnimationEnd, so the slide-up animation plays on a
     * visible view before it disappears; clearing the animation afterwards stops it from being
     * applied again.
     */
    fun slideUp() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                animatedLayout.visibility = View.GONE
                animatedLayout.clearAnimation()
                animatedLayout.animate().setListener(null)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        animatedLayout.startAnimation(slideUp)
    }

    fun hideKeyboard(view: EditText) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }





    /**
     * Each field is filled from one key of a result entry: id from "id", catName from
     * "sub_cat_name", catImage from "sub_cat_icon", cat_id from "cat_id", type from "type".
     * Reading a field that was never set throws UninitializedPropertyAccessException.
     */
    class CatInformation {
        lateinit var catName: String
        lateinit var id: String
        lateinit var catImage: String
        lateinit var cat_id: String
        lateinit var type: String
    }

    /**
     * Shows the dialog, posts cat_id to the sub-category endpoint and cancels the dialog when a
     * response or an error arrives. Parsing then fills the header and the list. A missing key
     * throws JSONException, which is caught and logged, so entries parsed so far are not shown
     * because the adapter is set only after the loop.
     */
    private fun getCategoryList() {
        dialog.show()

        val catList = ArrayList<CatInformation>()


        val catListRequest = object : StringRequest(Request.Method.POST, apis.GET_SUB_CAT_LIST,
                Response.Listener<String> { response ->
                    dialog.cancel()

                    try {
                        val jsonObject = JSONObject(response)
                        categoryName.text = jsonObject.getString("parent_name")
                        val catImage = jsonObject.getString("parent_image")
                        Picasso.with(this).load(catImage).error(R.mipmap.ic_launcher).into(categoryImage)
                        val jsonArray = jsonObject.getJSONArray("result")

                        // For an empty "result" array the range is 0..-1, which has no elements,
                        // so the adapter receives an empty list.
                        for (i in 0..(jsonArray.length() - 1)) {
                            val jsonArrayObject = jsonArray.getJSONObject(i)
                            val catInformation = CatInformation()
                            catInformation.id = jsonArrayObject.getString("id")
                            catInformation.catName = jsonArrayObject.getString("sub_cat_name")
                            catInformation.catImage = jsonArrayObject.getString("sub_cat_icon")
                            catInformation.cat_id = jsonArrayObject.getString("cat_id")
                            catInformation.type = jsonArrayObject.getString("type")
                            catList.add(catInformation)
                        }

                        categoryList.adapter = CatAdapter(this, catList, categoryName, categoryImage, animatedLayout, buy)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
            dialog.cancel()
            error.printStackTrace()
        }) {
            // The header and the getParams map make Volley send cat_id as a form-encoded POST
            // body.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                return headers
            }

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("cat_id", catId)

                return params
            }
        }


        // One attempt of up to 100000 ms, with no retry.
        catListRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(catListRequest)
    }


    /**
     * The adapter writes into the activity's own header views and buy button, which it receives as
     * constructor arguments, so a row tap changes what the activity shows.
     */
    inner class CatAdapter(var context: Context, var catList: ArrayList<CatInformation>,
                           var categoryName: TextView, var categoryImage: ImageView,
                           var animatedLayout: RelativeLayout, var buy: Button) : RecyclerView.Adapter<CatAdapter.CatViewHolder>() {

        val inflater: LayoutInflater
        var volleySingleton: VolleySingleton = VolleySingleton.getInstance()
        var requestQueue: RequestQueue = volleySingleton.requestQueue
        var apis: Apis = Apis()

        init {
            inflater = LayoutInflater.from(context)
        }

        /**
         * Replaces the whole backing list and redraws every row.
         */
        fun updateList(list: ArrayList<CatInformation>) {
            catList = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CatViewHolder {
            val view = inflater.inflate(R.layout.custom_cat_list, parent, false)
            return CatViewHolder(view)
        }

        override fun getItemCount(): Int {
            return catList.size
        }

        /**
         * Spaces in the image URL become %20 before loading, so "sub cat.png" is requested as
         * "sub%20cat.png". The launcher icon is shown if loading fails.
         */
        override fun onBindViewHolder(holder: CatViewHolder?, position: Int) {
            val catInformation = catList[position]
            holder!!.catName.text = catInformation.catName

            val catImageUrl = catInformation.catImage.replace(" ", "%20")

            Picasso.with(context).load(catImageUrl).error(R.mipmap.ic_launcher).into(holder.catImage)

            // Each tap replaces the buy listener, so buy always adds the most recently tapped row,
            // by its "id" value and not by cat_id.
            holder.productLayout.setOnClickListener {
                categoryName.text = catInformation.catName
                Picasso.with(context).load(catImageUrl).error(R.mipmap.ic_launcher).into(categoryImage)
                animatedLayout.visibility = View.VISIBLE
                buy.setOnClickListener {
                    addToCart(catInformation.id)
                }
            }



        }

        inner class CatViewHolder : RecyclerView.ViewHolder {
            val catName: TextView
            val catImage: ImageView
            val productLayout: RelativeLayout

            constructor(itemView: View) : super(itemView) {
                catName = itemView.findViewById(R.id.cat_name)
                catImage = itemView.findViewById(R.id.cat_image)
                productLayout = itemView.findViewById(R.id.product_layout)
            }

        }
    }


    /**
     * Posts the user id, type "2", the sub-category id and fixed latitude and longitude strings,
     * then reports the outcome in a toast. Status "1" means added, "already added" means a
     * duplicate, and any other value shows the generic error. A network failure toasts the Volley
     * error text.
     */
    fun addToCart(sub_cat_id: String) {
        val addtoCartRequest = object : StringRequest(Request.Method.POST, apis.BUY_PRODUCT, Response.Listener<String> { response ->
            // A body that is not JSON, or has no status, shows the generic error.
            val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
            val status = jsonObject.optString("status")

            when (status) {
                "1" -> {
                    val toast = Toast.makeText(this@SubCategory, "Product added to cart", Toast.LENGTH_SHORT)
                    toast.show()
                }

                "already added" -> {
                    val toast = Toast.makeText(this@SubCategory, "Product already added to cart", Toast.LENGTH_SHORT)
                    toast.show()
                }
                else -> {
                    val toast = Toast.makeText(this@SubCategory, "Error adding product! Please try after sometime.", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }, Response.ErrorListener { error -> Toast.makeText(this@SubCategory, error.toString(), Toast.LENGTH_SHORT).show() }) {

            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                return headers
            }

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // The user id comes from LoginPreferences when the request body is built, not when
                // the buy button was tapped.
                params.put("user_id", loginPreferences.getUserId())
                params.put("type", "2")
                params.put("sub_cat_id", sub_cat_id)
                params.put("latitude", "100")
                params.put("longitude", "100")

                return params
            }

        }

        // Uses the same single attempt as the list request, so a slow add is not sent twice.
        addtoCartRequest.retryPolicy = DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        requestQueue.add(addtoCartRequest)
    }



}
