/*
 * Loads product categories from the server with a POST through the shared Volley queue and lists
 * them in a RecyclerView, each row opening the next screen or adding the category to the cart.
 * onCreateView binds the views, builds the progress dialog and then calls getCategoryList, which
 * parses the "data" array into CatInformation items and gives them to a new CatAdapter. A tapped
 * row either opens SubCategory with its id or, for three fixed names, calls addToCart, whose
 * "status" reply decides whether MainProdPartDetail opens. The down arrow and back button show and
 * hide a panel, animatedLayout, with slide animations.
 */
package com.obvotia.dji.Fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Activities.MainProdPartDetail
import com.obvotia.dji.Activities.SubCategory
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.Models.RepairItemModel
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.util.ArrayList
import java.util.HashMap

import org.jetbrains.anko.AnkoLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields are lateinit and are assigned in onCreateView, and the network methods read dialog,
 * apis, requestQueue and loginPreferences, so those methods only work after onCreateView has run;
 * reading an unassigned one throws UninitializedPropertyAccessException.
 */
class Services : Fragment() {

    lateinit var search: ImageView
    lateinit var back: ImageView
    lateinit var downArrow: ImageView
    lateinit var categoryImage: ImageView
    lateinit var categoryName: TextView
    lateinit var choose: TextView
    lateinit var animatedLayout: RelativeLayout
    lateinit var searchText: EditText
    lateinit var categoryList: RecyclerView
    lateinit var apis: Apis
    lateinit var repair: Button
    lateinit var spares: Button
    lateinit var dialog: AlertDialog
    lateinit var repairItemModel: RepairItemModel
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    /**
     * Read once from LoginPreferences in onCreateView and not refreshed afterwards.
     */
    lateinit var registeredEmail: String
    val repairModelList = ArrayList<RepairItemModel>()
    private lateinit var loginPreferences: LoginPreferences

    //Drone Parts
    lateinit var data_cable: CheckBox
    lateinit var ac_cable: CheckBox
    lateinit var charger: CheckBox
    lateinit var battery: CheckBox
    lateinit var remote: CheckBox
    lateinit var otg_cable: CheckBox
    lateinit var gimble_guard: CheckBox
    lateinit var prop_4no: CheckBox
    lateinit var prop_8no: CheckBox
    lateinit var other: EditText
    lateinit var save: Button

    /**
     * Apis, the request queue and loginPreferences are assigned before getCategoryList is called,
     * because the request and its callbacks read them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_main_product, container, false)
        downArrow = v.findViewById(R.id.down_arrow)
        animatedLayout = v.findViewById(R.id.animatedLayout)
        apis = Apis()
        repairItemModel = RepairItemModel()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue

        categoryName = v.findViewById(R.id.category_name)
        categoryImage = v.findViewById(R.id.category_image)

        search = v.findViewById(R.id.search)
        searchText = v.findViewById(R.id.searchText)
        back = v.findViewById(R.id.back)
        choose = v.findViewById(R.id.choose)
        // Swaps the "choose" label for the search field, gives the field focus and asks the input
        // method to show the keyboard for whichever view now has focus.
        search.setOnClickListener {
            searchText.visibility = View.VISIBLE
            searchText.requestFocus()
            choose.visibility = View.GONE
            val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity!!.currentFocus, 0)
        }
        // Always collapses the panel, even when it is already hidden, because slideUp plays its
        // animation without checking visibility.
        back.setOnClickListener {
            slideUp()
            val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard through the focused view, if any; often no view has focus here.
            activity!!.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
        }
        loginPreferences = LoginPreferences(activity!!)
        registeredEmail = loginPreferences.getEmail()
        categoryList = v.findViewById(R.id.categoryList)
        categoryList.layoutManager = LinearLayoutManager(context)

        repair = v.findViewById(R.id.repair)
        spares = v.findViewById(R.id.spares)

        // The dialog must exist before getCategoryList runs, because that call shows it at once.
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(context).build()
        getCategoryList()

        // Returning true only for IME_ACTION_GO consumes that action after hiding the keyboard;
        // any other action returns false, so the system's default handling still runs.
        searchText.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_GO) {
                hideKeyboard(searchText)
                handled = true

            }
            handled
        }

        // The choice reads the panel's current visibility, which slideDown and slideUp change only
        // when their animations end, not when they start.
        downArrow.setOnClickListener {
            if (animatedLayout.visibility == View.VISIBLE) {
                slideUp()
            } else {
                slideDown()
            }
        }
        return v
    }

    /**
     * Plays slide_down on the panel and makes it VISIBLE only in onAnimationEnd, so the visibility
     * checked by the down arrow stays GONE while the animation runs.
     */
    fun slideDown() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animatedLayout.visibility = View.VISIBLE
                // Clearing the finished animation and the ViewPropertyAnimator listener leaves the
                // view in its plain state for the next toggle.
                animatedLayout.clearAnimation()
                animatedLayout.animate().setListener(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        animatedLayout.startAnimation(animation)
    }

    /**
     * Mirror of slideDown: plays slide_up and sets the panel to GONE only when the animation ends.
     */
    fun slideUp() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animatedLayout.visibility = View.GONE
                animatedLayout.clearAnimation()
                animatedLayout.animate().setListener(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        animatedLayout.startAnimation(animation)
    }

    /**
     * Shows the spinner, posts an empty form to GET_CAT_LIST and, on a good reply, installs a new
     * adapter; the list is local, so each call builds its rows from scratch rather than appending
     * to earlier ones.
     */
    private fun getCategoryList() {
        dialog.show()
        val list: ArrayList<CatInformation> = ArrayList()
        val request: StringRequest = object : StringRequest(Method.POST, apis.GET_CAT_LIST,
                object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        try {
                            // The spinner is dismissed before parsing, so it closes even if the
                            // body turns out to be malformed.
                            dialog.dismiss()
                            val jsonObject: JSONObject = JSONObject(response)
                            // A body without a "data" array throws JSONException and lands in the
                            // catch, leaving the adapter as it was.
                            val jsonArray: JSONArray = jsonObject.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                // Any row missing "id", "category_name" or "cat_image" makes
                                // getString throw, so the whole reply is dropped, including rows
                                // already parsed, since the adapter is never set.
                                val jobj: JSONObject = jsonArray.getJSONObject(i)
                                val info: CatInformation = CatInformation()
                                info.id = jobj.getString("id")
                                info.catName = jobj.getString("category_name")
                                // For example,
                                // {"id":"3","category_name":"Gimbal","cat_image":"g.png"} gives an
                                // item whose catImage is IMAGE_BASE_URL followed by "g.png".
                                info.catImage = apis.IMAGE_BASE_URL + jobj.getString("cat_image")
                                list.add(info)
                            }
                            // A new adapter is built on every successful response; the list passed
                            // in is the one filled by this request only. Once the user has left
                            // the fragment there is nothing to show it in.
                            categoryList.adapter = CatAdapter(context ?: return, list, categoryName, categoryImage, animatedLayout, spares, repair, Fragment())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            dialog.dismiss()
                        }
                    }
                },
                object : Response.ErrorListener {
                    // A network failure closes the progress dialog shown at the start of
                    // getCategoryList and says so.
                    override fun onErrorResponse(error: VolleyError?) {
                        dialog.dismiss()
                        Toast.makeText(context ?: return, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
                    }
                }) {
            // No form fields are sent; the request body is empty.
            override fun getParams(): Map<String, String> {
                return HashMap()
            }

            // Declares the body as a URL-encoded form to match how Volley encodes getParams.
            override fun getHeaders(): Map<String, String> {
                val headers: HashMap<String, String> = HashMap()
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                return headers
            }
        }
        // One attempt of up to 100000 ms, with no retry, before the error listener dismisses
        // the spinner.
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

    fun hideKeyboard(view: EditText) {
        val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * As an inner class it reaches the enclosing fragment, so its click handler calls the
     * fragment's startActivity and addToCart directly.
     */
    inner class CatAdapter(var context: Context, var catList: ArrayList<CatInformation>,
                           var categoryName: TextView, var categoryImage: ImageView, var animatedLayout: RelativeLayout,
                           var buy: Button, var repair: Button, var fragment: Fragment) : RecyclerView.Adapter<CatAdapter.CatViewHolder>() {

        val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        /**
         * Replaces the list reference and redraws every row, since notifyDataSetChanged carries no
         * information about which items changed.
         */
        fun updateList(list: ArrayList<CatInformation>) {
            catList = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CatViewHolder {
            val v: View = inflater.inflate(R.layout.custom_cat_list, parent, false)
            return CatViewHolder(v)
        }

        override fun getItemCount(): Int {
            return catList.size
        }

        /**
         * Each bind sets a fresh click listener that captures this row's CatInformation, so a
         * recycled holder always acts on the item it currently shows.
         */
        override fun onBindViewHolder(holder: CatViewHolder?, position: Int) {
            val information: CatInformation = catList.get(position)
            holder!!.catName.text = information.catName
            // Spaces in the image URL are encoded so Picasso can load it
            val catImageUrl: String = information.catImage.replace(" ", "%20")
            // If the image fails to load, Picasso shows the launcher icon in its place.
            Picasso.with(context).load(catImageUrl).error(R.mipmap.ic_launcher).into(holder.catImage)
            holder.productLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // These three category names go straight to the cart and open
                    // MainProdPartDetail; any other name opens SubCategory with the category id.
                    // The match is exact and case-sensitive, so a renamed category on the server
                    // falls into the else branch.
                    when (information.catName) {
                        "Gimbal" -> {
                            addToCart(information.id)
                        }
                        "Mavic Mini" -> {
                            addToCart(information.id)
                        }
                        "AG EFT Series" -> {
                            addToCart(information.id)
                        }
                        else -> {
                            // SubCategory receives the category id under the extra key "id".
                            startActivity(Intent(context, SubCategory::class.java).putExtra("id", information.id))
                        }
                    }
                }
            })
        }

        /**
         * Looks up the row's views once per holder so binding does not search the layout again.
         */
        inner class CatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val catName: TextView
            val catImage: ImageView
            val productLayout: RelativeLayout
            /**
             * Built with String::class.java as its tag class; nothing else in this holder reads
             * it.
             */
            val log: AnkoLogger

            init {
                catName = itemView.findViewById(R.id.cat_name)
                catImage = itemView.findViewById(R.id.cat_image)
                productLayout = itemView.findViewById(R.id.product_layout)
                log = AnkoLogger(String::class.java)
            }
        }
    }

    /**
     * All three fields are lateinit, so an item must have each one set, as getCategoryList does,
     * before the adapter binds it.
     */
    inner class CatInformation {
        lateinit var catName: String
        lateinit var catImage: String
        lateinit var id: String
    }

    /**
     * Posts the user id, type "1" and the tapped category id to BUY_PRODUCT and reacts to the
     * "status" in the reply; nothing is shown while the request is pending.
     */
    internal fun addToCart(cat_id: String) {
        val request: StringRequest = object : StringRequest(Method.POST, apis.BUY_PRODUCT,
                object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        // Nothing is shown once the user has left the fragment.
                        if (context == null) return
                        // A body that is not a JSON object, or one with no "status", shows the
                        // generic error.
                        val jsonObject: JSONObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                        // optString returns an empty string for a missing status, which falls into
                        // the else branch. For example, {"status":"1","id":"12","order_id":"7"}
                        // shows the toast and opens MainProdPartDetail with cat_id, row_id "12",
                        // order_id "7" and from "main".
                        when(jsonObject.optString("status"))
                        {
                            "1"->{
                                // Both ids are read from the same reply object and passed on
                                // unchanged as extras.
                                val row_id = jsonObject.getString("id")
                                val order_id = jsonObject.getString("order_id")
                                Toast.makeText(context!!, "Product added to cart", Toast.LENGTH_SHORT).show()
                                val i = Intent(context, MainProdPartDetail::class.java)
                                i.putExtra("cat_id", cat_id)
                                i.putExtra("row_id", row_id)
                                i.putExtra("order_id", order_id)
                                i.putExtra("from", "main")
                                startActivity(i)
                            }
                            "already added"->{
                                // A category already in the cart only shows a toast; no screen is
                                // opened.
                                Toast.makeText(context!!, "Product already added to cart", Toast.LENGTH_SHORT).show()
                            }
                            else->{
                                Toast.makeText(context!!, "Error adding product! Please try after sometime.", Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                },
                object : Response.ErrorListener {
                    // The raw VolleyError text is shown to the user as is.
                    override fun onErrorResponse(error: VolleyError?) {
                        // context is null if the fragment is detached before the response
                        // arrives, and then no toast is shown.
                        Toast.makeText(context ?: return, error.toString(), Toast.LENGTH_SHORT).show()
                    }
                }) {
            // Volley calls getParams when it builds the body, so the user id is read from
            // LoginPreferences at send time rather than when the row was tapped.
            override fun getParams(): Map<String, String> {

                val map: HashMap<String, String> = HashMap<String, String>()
                map.put("user_id", loginPreferences.getUserId())
                map.put("type", "1")
                map.put("cat_id", cat_id)
                return map
            }

            override fun getHeaders(): Map<String, String> {
                val headers: HashMap<String, String> = HashMap()
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                return headers
            }
        }
        // The same single attempt as the category request, so a slow add is not sent twice.
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Volley delivers both listeners on the main thread, which is why they can touch views and
        // show toasts directly.
        requestQueue.add(request)
    }
}
