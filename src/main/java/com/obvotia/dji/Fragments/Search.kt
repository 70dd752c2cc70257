/*
 * Fetches a search list from the server once, turns each row into a category or product entry, and
 * filters those entries locally as the user types. onCreateView sets up the views, the Volley
 * queue and a progress dialog, then calls getSearchProduct. That method shows the dialog and posts
 * the request. On success it parses the rows, installs a SearchAdapter and attaches a TextWatcher
 * that narrows the list by name. SearchAdapter shows a row's category or product fields depending
 * on its type, and tapping a row opens SearchResult with that row's details as extras.
 */
package com.obvotia.dji.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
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
import com.obvotia.dji.Activities.SearchResult
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Search : Fragment() {

    val URL = "http://catalog.example/production/get_search_list.php"
    lateinit var requestQueue: RequestQueue
    lateinit var searchText: EditText
    lateinit var searchResult: RecyclerView
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    lateinit var dialog: android.app.AlertDialog
    /**
     * Scratch values for the row being parsed in getSearchProduct; the loop resets them for each
     * row and copies them into that row's SearchInformation.
     */
    var type: String = ""
    var product_name: String = ""
    var product_image: String = ""
    var id: String = ""

    var cat_id: String = ""

    var cat_name: String = ""

    var cat_image: String = ""

    /**
     * Inflates the layout and builds the dialog and request queue before calling getSearchProduct,
     * because that method shows the dialog and adds to the queue straight away.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_search, container, false)

        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.requestQueue
        apis = Apis()
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(context).build()
        searchText = view.findViewById(R.id.searchText)
        searchResult = view.findViewById(R.id.search_result)
        searchResult.layoutManager = LinearLayoutManager(context)
        // The GO action only hides the keyboard and returns true to consume the event; any other
        // action returns false so the field's default handling still runs.
        searchText.setOnEditorActionListener(TextView.OnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_GO) {
                hideKeyboard(searchText)
                return@OnEditorActionListener true
            }
            false
        })
        getSearchProduct()
        return view
    }

    /**
     * context!! throws if the fragment is no longer attached when this runs.
     */
    fun hideKeyboard(view: EditText) {
        (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sends no search term: the whole list is fetched once, and all filtering after that happens
     * on the device in the TextWatcher.
     */
    fun getSearchProduct() {
        dialog.show()
        val arrayList = ArrayList<SearchInformation>()
        val listener = Response.Listener<String> { s ->
            // A body that is not JSON, or has no data, gives an empty list.
            val jsonObject = try { JSONObject(s) } catch (e: JSONException) { JSONObject() }
            val data = jsonObject.optJSONArray("data") ?: JSONArray()
            var j = 0
            while (j < data.length()) {
                val jsonObject1 = data.getJSONObject(j)
                // getString throws when the key is absent, so every row must carry an id.
                val id = jsonObject1.getString("id")
                // The row fields live on the fragment, not the loop, so they are cleared per row:
                // the filter never matches a product row by the name of the last category row (or
                // a category row by the last product's name), and a row lacking these keys keeps
                // nothing of the previous row.
                cat_name = ""
                product_name = ""
                type = ""
                cat_id = ""
                cat_image = ""
                product_image = ""
                // A row counts as a category when it has type, cat_name and cat_image; cat_id is
                // then read with getString, so such a row must have it too.
                if ((jsonObject1.has("type") && jsonObject1.has("cat_name")) && jsonObject1.has("cat_image")) {
                    type = jsonObject1.getString("type")
                    cat_name = jsonObject1.getString("cat_name")
                    cat_image = jsonObject1.getString("cat_image")
                    cat_id = jsonObject1.getString("cat_id")
                }
                // A row with both sets of keys keeps both names, but type and cat_id are taken
                // from this product block, which runs second.
                if (jsonObject1.has("type") && jsonObject1.has("product_name") && jsonObject1.has("product_image")) {
                    type = jsonObject1.getString("type")
                    product_name = jsonObject1.getString("product_name")
                    product_image = jsonObject1.getString("product_image")
                    cat_id = jsonObject1.getString("cat_id")
                }
                val searchInformation = SearchInformation()
                searchInformation.id = id
                searchInformation.cat_id = cat_id
                searchInformation.cat_name = cat_name
                searchInformation.cat_image = cat_image
                searchInformation.type = type
                searchInformation.product_name = product_name
                searchInformation.product_image = product_image
                arrayList.add(searchInformation)
                j++
            }
            // Once the user has left the fragment there is no activity to show the results in.
            val adapter = SearchAdapter(activity ?: return@Listener, arrayList)
            searchResult.adapter = adapter
            // The watcher closes over the full parsed list, so every filter starts from all rows
            // rather than from the previous filter's result.
            searchText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                    // Shows the list as soon as any text is present; afterTextChanged then decides
                    // which rows it holds.
                    if (charSequence.length != 0) {
                        searchResult.visibility = View.VISIBLE
                    }
                }

                // Matching is a case-insensitive substring test on either name. For example,
                // typing "CA" matches a cat_name of "Cameras". A category row has product_name "",
                // so it can only match by its category name.
                override fun afterTextChanged(editable: Editable) {

                    val filteredList = ArrayList<SearchInformation>()

                    for (information in arrayList) {
                        val catName = information.cat_name
                        val productName = information.product_name.toLowerCase()
                        val typed = editable.toString().toLowerCase()
                        if (catName.toLowerCase().contains(typed) || productName.contains(typed)) {
                            searchResult.visibility = View.VISIBLE
                            filteredList.add(information)
                        }
                    }
                    // For empty text, contains("") is true for every row, so the adapter receives
                    // the full list; the check below then hides it.
                    adapter.updateList(filteredList)
                    if (editable.toString().isEmpty()) {
                        searchResult.visibility = View.GONE
                    }
                }
            })
            dialog.dismiss()
        }

        // Dismisses the dialog before the context check, so the dialog still closes when the
        // fragment has been detached and no toast can be shown.
        val errorListener = Response.ErrorListener {
            dialog.dismiss()
            Toast.makeText(context ?: return@ErrorListener, "Something went wrong! Please try again", Toast.LENGTH_SHORT).show()
        }

        // POST with an empty parameter map and a form-urlencoded content type; the response body
        // reaches the listener as a plain string.
        val stringRequest = object : StringRequest(Request.Method.POST, apis.SEARCH_PRODUCT, listener, errorListener) {
            @Throws(com.android.volley.AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                return HashMap()
            }


            @Throws(com.android.volley.AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val header = HashMap<String, String>()
                header["Content-Type"] = "application/x-www-form-urlencoded"
                return header
            }
        }
        // One attempt of up to 100000 ms, with no retry.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add<String>(stringRequest)
    }

    /**
     * Holds the rows to display; the fragment swaps them through updateList whenever the filter
     * changes.
     */
    class SearchAdapter(var context: Context, var searchList: ArrayList<SearchInformation>) : RecyclerView.Adapter<SearchAdapter.searchViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): searchViewHolder {
            val view = inflater.inflate(R.layout.custom_search_layout, parent, false)
            return searchViewHolder(view)
        }

        /**
         * Replaces the list reference instead of copying it, then redraws every row, since
         * notifyDataSetChanged reports no finer change.
         */
        fun updateList(searchList: ArrayList<SearchInformation>) {
            this.searchList = searchList
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return searchList.size
        }

        /**
         * Each row is drawn from its type. "0" shows the category fields, and any other value,
         * including "" for a row with neither key set, shows the product fields.
         */
        override fun onBindViewHolder(holder: searchViewHolder?, position: Int) {

            val information = searchList[position]
            if (information.type == "0") {
                holder!!.catName.text = information.cat_name
                var url = information.cat_image
                if (url.length != 0) {
                    // Encodes only spaces. For example, "a b.jpg" becomes "a%20b.jpg", and because
                    // url is reassigned, this encoded value is the one the click below sends as
                    // "image".
                    url = url.replace(" ", "%20")
                    // Scales the image to 100 by 100 and shows the launcher icon if loading fails.
                    Picasso.with(context).load(url).error(R.mipmap.ic_launcher).resize(100, 100).into(holder.catImage)
                } else {
                    // A recycled row shows no image of the row it showed before.
                    Picasso.with(context).cancelRequest(holder.catImage)
                    holder.catImage.setImageDrawable(null)
                }

                // Passes the category name, the encoded image URL, cat_id and type to
                // SearchResult.
                holder.productLayout.setOnClickListener {
                    val intent = Intent(context, SearchResult::class.java)
                    val bundle = Bundle()
                    bundle.putString("name", information.cat_name)
                    bundle.putString("image", url)
                    bundle.putString("cat_id", information.cat_id)
                    bundle.putString("type", information.type)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                }
            } else {

                holder!!.catName.text = information.product_name
                var url = information.product_image
                if (url.length != 0) {
                    url = url.replace(" ", "%20")
                    Picasso.with(context).load(url).resize(100, 100).error(R.mipmap.ic_launcher).into(holder.catImage)
                } else {
                    Picasso.with(context).cancelRequest(holder.catImage)
                    holder.catImage.setImageDrawable(null)
                }

                // For a product row the "image" extra is the unencoded product_image, and the
                // "cat_id" extra carries the row's own id rather than its cat_id.
                holder.productLayout.setOnClickListener {
                    val intent = Intent(context, SearchResult::class.java)
                    val bundle = Bundle()
                    bundle.putString("name", information.product_name)
                    bundle.putString("image", information.product_image)
                    bundle.putString("cat_id", information.id)
                    bundle.putString("type", information.type)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Looks up the three child views once per holder, so rebinding a recycled row only sets
         * their content; catName and catImage are used for both row kinds.
         */
        inner class searchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val catName: TextView = itemView.findViewById(R.id.cat_name)
            val catImage: ImageView = itemView.findViewById(R.id.cat_image)
            val productLayout: RelativeLayout = itemView.findViewById(R.id.product_layout)

        }
    }

    /**
     * Every field is lateinit and is assigned in the parse loop before the object is added to the
     * list; reading one before it is set throws UninitializedPropertyAccessException.
     */
    class SearchInformation {
        lateinit var id: String
        lateinit var cat_id: String
        lateinit var cat_name: String
        lateinit var cat_image: String
        lateinit var product_image: String
        lateinit var product_name: String
        lateinit var type: String
    }
}
