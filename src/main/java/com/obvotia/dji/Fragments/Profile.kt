package com.obvotia.dji.Fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Activities.EditProfile
import com.obvotia.dji.Activities.Login
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

class Profile : Fragment() {

    private lateinit var loginPreferences: LoginPreferences
    lateinit var name: TextView
    lateinit var email: TextView
    lateinit var mobileNo: TextView
    lateinit var loginLayout: RelativeLayout
    lateinit var pleaseLogin: Button
    lateinit var profile_pic: CircularImageView
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    lateinit var dialog: AlertDialog
    lateinit var edit: ImageView
    var getName = ""
    var getEmail = ""
    var getNumber = ""
    var getProfile: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        var view: View = inflater.inflate(R.layout.fragment_profile, container, false)

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences = LoginPreferences(activity!!)

        name = view.findViewById(R.id.name)
        email = view.findViewById(R.id.email)
        mobileNo = view.findViewById(R.id.mobile)
        loginLayout = view.findViewById(R.id.login_layout)
        pleaseLogin = view.findViewById(R.id.please_login)
        profile_pic = view.findViewById(R.id.profile_pic)

        // The stored email "0" marks a logged-out user; any other value hides the login prompt.
        if (!loginPreferences.getEmail().equals("0")) {

            loginLayout.visibility = View.GONE
        } else {

            loginLayout.visibility = View.VISIBLE
            pleaseLogin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    var intent: Intent = Intent(context, Login::class.java)
                    intent.putExtra("from", "profile")
                    startActivity(intent)
                }

            })
        }

        // The dialog is built here, before onStart runs, because getDetails shows it straight
        // away.
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(context).build()

        edit = view.findViewById(R.id.edit)
        edit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                var intent = Intent(context, EditProfile::class.java)
                intent.putExtra("from", "profile")
                // getName and the other get* fields are only assigned after a successful response
                // with available "1"; before then the texts are empty and the picture is null,
                // which EditProfile shows as its placeholder.
                intent.putExtra("name", getName)
                intent.putExtra("email", getEmail)
                intent.putExtra("mobile", getNumber)
                intent.putExtra("profile_pic", getProfile)
                startActivity(intent)
            }
        })

        return view


    }

    override fun onStart() {
        super.onStart()

        // Fetching in onStart rather than onCreateView reloads the details every time the fragment
        // becomes visible again, so edits made in EditProfile show up on return.
        getDetails()

    }

    /*to fetch user details*/
    fun getDetails() {
        dialog.show()

        var listener = object : Response.Listener<String> {
            override fun onResponse(response: String?) {

                // A null body leaves the spinner showing, because dismiss is only reached inside
                // this branch. An answer that arrives after the user has left is dropped.
                if (response != null && context != null) {
                    dialog.dismiss()
                    var jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }

                    // Any value other than "1", or a body that is not JSON, dismisses the spinner
                    // and leaves the fields with their layout defaults.
                    if (jsonObject.optString("available").equals("1")) {

                        getName = jsonObject.getString("name")
                        getEmail = jsonObject.getString("email")
                        getNumber = jsonObject.getString("mobile_no")
                        getProfile = jsonObject.getString("profile_pic")

                        name.text = getName
                        email.text = getEmail
                        mobileNo.text = getNumber

                        // The user drawable stands in both while the image loads and if the URL
                        // fails.
                        Picasso.with(context).load(getProfile).placeholder(R.drawable.user)
                                .error(R.drawable.user).into(profile_pic)

                    } else {
                        dialog.dismiss()
                    }


                }

            }

        }

        var errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {

                dialog.dismiss()
                // context is null once the fragment is detached: a late error shows no toast.
                var toast = Toast.makeText(context ?: return, "Something went wrong!! Please try again", Toast.LENGTH_SHORT)
                toast.show()

            }

        }

        var request = object : StringRequest(Request.Method.POST, apis.GET_DETAILS, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                var map: HashMap<String, String> = HashMap()

                // The form content type matches getParams, which Volley sends URL-encoded in the
                // POST body.
                map.put("Content-Type", "application/x-www-form-urlencoded")

                return map

            }

            override fun getParams(): MutableMap<String, String> {

                var map: HashMap<String, String> = HashMap()

                // Sent even when logged out, whatever getUserId then returns.
                map.put("user_id", loginPreferences.getUserId())

                return map
            }

        }

        // Volley reads these as one attempt of up to 100000 ms with no retry, so a dead server
        // keeps the spinner up for at most that long before the error toast.
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        requestQueue.add(request)

    }

}
