/*
 * Signs the user in by email. The typed email is posted to CHECK_USER: a known user's id, email
 * and name are stored in LoginPreferences and MainActivity starts (also when opened from the Profile
 * tab, so its tabs are made after the sign-in). An unknown email is posted to
 * REGISTER; the new user id and email are stored and EditProfile opens so the user can fill in the
 * remaining details. Started by SplashScreen when no user id is stored and by the Profile tab.
 */
package com.obvotia.dji.Activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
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

import dmax.dialog.SpotsDialog

import org.json.JSONException
import org.json.JSONObject

class Login : AppCompatActivity() {

    lateinit var email: EditText
    lateinit var login: Button
    lateinit var apis: Apis
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    private lateinit var loginPreferences: LoginPreferences
    /**
     * Progress spinner shown while CHECK_USER and REGISTER run; every outcome dismisses it.
     */
    lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.email)
        login = findViewById(R.id.login)

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences = LoginPreferences(this)
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(this).build()

        login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val typedEmail = email.text.toString().trim()
                if (typedEmail.isEmpty()) {
                    val toast = Toast.makeText(this@Login, "Please enter your email", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    checkUser(typedEmail)
                }
            }
        })
    }

    /**
     * Asks the server whether the email belongs to a known user. Status "1" stores the user and
     * goes on; any other status registers the email as a new user.
     */
    private fun checkUser(userEmail: String) {
        postEmail(apis.CHECK_USER, userEmail) { jsonObject ->
            if (jsonObject.getString("status") == "1") {
                loginPreferences.setUserId(jsonObject.getString("user_id"))
                loginPreferences.setEmail(jsonObject.getString("email"))
                loginPreferences.setUserName(jsonObject.getString("name"))
                dialog.dismiss()
                goOn()
            } else {
                register(userEmail)
            }
        }
    }

    /**
     * Registers the email as a new user. Status "1" stores the new id and email and opens
     * EditProfile so the user can add name and mobile number; EditProfile opens MainActivity once
     * those are saved.
     */
    private fun register(userEmail: String) {
        postEmail(apis.REGISTER, userEmail) { jsonObject ->
            if (jsonObject.getString("status") == "1") {
                loginPreferences.setUserId(jsonObject.getString("user_id"))
                loginPreferences.setEmail(jsonObject.getString("email"))
                dialog.dismiss()
                // EditProfile reads "from" into a non-null field, so it is always given; any
                // value but "profile" prefills the stored email.
                val intent = Intent(this@Login, EditProfile::class.java)
                intent.putExtra("from", "login")
                startActivity(intent)
                finish()
            } else {
                showError()
            }
        }
    }

    /**
     * Posts the email as a form to url with the spinner up, and hands the JSON answer on. A network
     * error or a body that is not JSON shows the error toast.
     */
    private fun postEmail(url: String, userEmail: String, onAnswer: (JSONObject) -> Unit) {
        dialog.show()
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                try {
                    onAnswer(JSONObject(response))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showError()
                }
            },
            Response.ErrorListener { showError() }) {
            override fun getParams(): MutableMap<String, String> {
                val map: HashMap<String, String> = HashMap()
                map.put("email", userEmail)
                return map
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map: HashMap<String, String> = HashMap()
                map.put("Content-Type", "application/x-www-form-urlencoded")
                return map
            }
        }
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

    /**
     * A known user goes on to MainActivity and this screen finishes, so back does not return here.
     */
    private fun goOn() {
        val intent = Intent(this@Login, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun showError() {
        dialog.dismiss()
        val toast = Toast.makeText(this@Login, "Something went wrong! Please try again", Toast.LENGTH_SHORT)
        toast.show()
    }
}
