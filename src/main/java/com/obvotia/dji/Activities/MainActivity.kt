/*
 * Hosts four screens in one container behind a bottom navigation bar, and also handles a
 * cart-count badge, the coarse location permission, a prompt to turn on GPS and a press-back-twice
 * exit. onCreate sets up the Volley queue, offers the GPS dialog when needed, adds all four
 * fragments once and leaves only services visible. The navigation listener then only swaps which
 * fragment is shown, so each one keeps its state. Every onResume refetches the cart count and
 * either requests the permission (until the user refuses it) or reads the last known location. Results of the permission
 * request and the GPS dialog come back through onRequestPermissionsResult and onActivityResult.
 */
package com.obvotia.dji.Activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.annotation.NonNull
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Fragments.Cart
import com.obvotia.dji.Fragments.Profile
import com.obvotia.dji.Fragments.Search
import com.obvotia.dji.Fragments.Services
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; getCount uses requestQueue and apis, so it can only run after onCreate,
     * which is the case when it is called from onResume.
     */
    lateinit var requestQueue: RequestQueue
    lateinit var volleySingleton: VolleySingleton
    lateinit var apis: Apis

    /**
     * Each fragment is created once with the activity and reused; onBackPressed and the navigation
     * listener compare and show these exact instances. After a recreation onCreate points them at
     * the copies the fragment manager has restored.
     */
    var services = Services()
    var profile = Profile()
    var cart = Cart()
    var search = Search()

    lateinit var bottomNavigationMenu:BottomNavigationView

    val fm = supportFragmentManager
    /**
     * Holds the fragment currently shown, which is the one the next transaction hides; it must be
     * reassigned after every switch. It starts as services to match what onCreate leaves visible.
     */
    var active: Fragment = services

    /**
     * Set by the first back press and cleared by a posted task 2000 ms later, so only a second
     * press inside that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    /** Set when the user refuses the location permission, so onResume does not ask again. */
    private var locationRefused = false
    private var mLocationManager: LocationManager? = null
    private lateinit var loginPreferences: LoginPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue

        // The GPS dialog is offered only when the device lists a GPS provider but that provider is
        // off. With no GPS hardware, status is false and the "already enabled" branch is logged.
        val service = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            hasGPSDevice(this)
        }
        val status = hasGPSDevice(this)

        if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER) && status) {
            Log.e("home location", "Gps not enabled")
            enableLoc()
        } else {
            Log.e("home location", "Gps already enabled")
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        loginPreferences = LoginPreferences(this)
        bottomNavigationMenu = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNavigationMenu.setOnNavigationItemSelectedListener(bottomNavigationItemSelectedListener)

        // Each fragment is added under its own tag in a separate transaction and hidden at once;
        // services is added last and stays visible, matching the initial value of active. A
        // recreated activity keeps the restored fragments and the one that was shown.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, search, "4").hide(search).commit()
            fm.beginTransaction().add(R.id.container, cart, "3").hide(cart).commit()
            fm.beginTransaction().add(R.id.container, profile, "2").hide(profile).commit()
            fm.beginTransaction().add(R.id.container, services, "1").commit()
        } else {
            services = fm.findFragmentByTag("1") as Services
            profile = fm.findFragmentByTag("2") as Profile
            cart = fm.findFragmentByTag("3") as Cart
            search = fm.findFragmentByTag("4") as Search
            active = fm.fragments.first { !it.isHidden }
        }

    }

    /**
     * Sends a form-encoded POST with user_id, reads the "cart_item" field of the JSON reply as a
     * string and passes it to setCount. On a Volley error, or a reply that is not JSON or lacks
     * that field, only a toast is shown.
     */
    fun getCount() {
        val url = apis.GET_CART_COUNT

        val listener = Response.Listener<String> { response ->
            try {
                val jsonObject = JSONObject(response)
                val count = jsonObject.getString("cart_item")
                setCount(count)
            } catch (e: JSONException) {
                Toast.makeText(this, "Error fetching cart info", Toast.LENGTH_SHORT).show()
            }
        }

        val errorListener = Response.ErrorListener { volleyError ->
            val message = "Error fetching cart info"
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.show()
        }

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url, listener, errorListener) {

            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params.put("user_id", loginPreferences.getUserId())
                return params
            }

            override fun getHeaders():Map<String,String>{
                val headers = HashMap<String, String>()
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                return headers
            }
        }

        // One attempt of up to 100 s, with no retry.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(stringRequest)

    }

    fun setCount(count:String) {

        // The BottomNavigationView's first child is its menu view; child index 2 of that is the
        // third item, which receives the badge.
        val bottomNavigationItemView: BottomNavigationItemView = (bottomNavigationMenu.getChildAt(0) as BottomNavigationMenuView).getChildAt(2) as BottomNavigationItemView

        // The parent is passed only for layout params; attachToRoot is false because the badge is
        // attached by hand to the item view below, in place of the badge an earlier count added.
        val badge = LayoutInflater.from(this)
        .inflate(R.layout.notification_badge, bottomNavigationMenu.getChildAt(0) as ViewGroup, false)

        val text = badge.findViewById<TextView>(R.id.notifications_badge)
        text.text = count
        bottomNavigationItemView.findViewById<View>(R.id.notifications_badge)?.let { bottomNavigationItemView.removeView(it.parent as View) }
        bottomNavigationItemView.addView(badge)

    }


    private val bottomNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {

            // Returning true marks the tapped item as selected; any other id returns false and the
            // selection stays as it was.
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {

                    R.id.home -> {
                        fm.beginTransaction().hide(active).show(services).commit()
                        active = services
                        // Tapping home while the services screen's animatedLayout is visible also
                        // collapses it through slideUp.
                        if(services.animatedLayout.visibility == View.VISIBLE)
                            services.slideUp()
                        
                        return true
                    }
                    R.id.profile -> {
                        fm.beginTransaction().hide(active).show(profile).commit()
                        active = profile
                        return true
                    }

                    R.id.cart -> {
                        fm.beginTransaction().hide(active).show(cart).commit()
                        active = cart
                        return true
                    }

                    R.id.search -> {
                        fm.beginTransaction().hide(active).show(search).commit()
                        active = search
                        return true
                    }


                }
                return false
            }

        }


    /**
     * This runs every time the activity returns to the foreground, including after the permission
     * dialog or the settings screen closes, so the count fetch and the location check repeat each
     * time. Once the user has refused the permission it is not asked for again.
     */
    override fun onResume() {
        super.onResume()
        getCount()
        if (!checkPermissions()) {
            if (!locationRefused) requestPermissions()
        } else {
            getLastLocation()
        }
    }

    private fun requestPermissions() {

        // Both branches make the same request; whether a rationale applies only changes what is
        // logged.
        val shouldProvideRationale =
                (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        )

        // This would happen if the user denied the request previously, but didn't check
        // the "Don't ask again" checkbox. The rationale is only logged before requesting again.
        if (shouldProvideRationale) {
            Log.i("home location", "Displaying permission rationale to provide additional context.")

            startLocationPermissionRequest()
        } else {
            Log.i("home location", "Requesting permission")
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            startLocationPermissionRequest()
        }
    }

    private fun hasGPSDevice(context: Context): Boolean {
        val mgr = context
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The elvis operator treats a null provider list as having no GPS.
        val providers = mgr.getAllProviders() ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Callback received when a permission request has been completed.
        Log.i("home location", "onRequestPermissionResult")
        // Only the request code sent by startLocationPermissionRequest is handled. grantResults[0]
        // belongs to the single coarse-location permission in that request.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i("home location", "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                getLastLocation()
            } else {
                // Permission denied: the settings screen is opened this once.
                locationRefused = true
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", "com.obvotia.dji", null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)

            }
        }
    }

    /**
     * Requests the coarse location permission.
     */
    private fun startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * Return the current state of the permissions needed.
     */
    private fun checkPermissions(): Boolean {
        val permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // The task can succeed with a null result when no fix is cached; that case falls to the
        // warning branch and latitude and longitude stay unset.
        mFusedLocationClient!!.lastLocation
                .addOnCompleteListener(this, OnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        mLastLocation = task.result as Location
                        latitude = mLastLocation.latitude.toString()
                        longitude = mLastLocation.longitude.toString()

                    } else {
                        Log.w("home location", "getLastLocation:exception", task.exception)
                    }
                })
    }

    /**
     * Set only by a successful getLastLocation, as the Double values converted with toString.
     * Reading either one before that throws UninitializedPropertyAccessException.
     */
    lateinit var latitude:String
    lateinit var longitude:String

    /**
     * Matched against requestCode in onActivityResult, so the GPS dialog's answer can be told
     * apart from other activity results.
     */
    private val REQUEST_LOCATION = 199;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to
     * startLocationPermissionRequest.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    protected lateinit var mLastLocation: Location
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var googleApiClient: GoogleApiClient? = null

    /**
     * Builds and connects a GoogleApiClient, then asks the settings API whether a high-accuracy
     * request can be met. Only RESOLUTION_REQUIRED is acted on: it shows the system dialog, whose
     * answer arrives in onActivityResult under REQUEST_LOCATION.
     */
    private fun enableLoc() {
        // A client from an earlier call is disconnected before it is replaced.
        googleApiClient?.disconnect()
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        Log.d("home", "on connected")
                    }

                    override fun onConnectionSuspended(i: Int) {
                        // After a suspension the client reconnects at once.
                        googleApiClient!!.connect()
                        Log.d("home", "on connection suspend")
                    }
                })
                .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(@NonNull connectionResult: ConnectionResult) {
                        Log.d("Location error", "Location error " + connectionResult.errorCode)
                    }
                }).build()
        googleApiClient!!.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The interval is 30 000 ms and the fastest interval is 5 000 ms. These values only
        // describe the request being checked; no updates are subscribed here.
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        // Asks for the dialog to be shown without a "never" option.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        // The settings result arrives later in this callback; status codes other than
        // RESOLUTION_REQUIRED fall through with no action.
        result.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                // Ask the user to turn on location; the answer arrives in onActivityResult
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    try {
                        status.startResolutionForResult(this@MainActivity, REQUEST_LOCATION)

                    } catch (e: IntentSender.SendIntentException) {
                    }
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION) {
            when (resultCode) {
                Activity.RESULT_OK -> {

                    val message = "Accepted"
                    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                    toast.show()

                }
                // A cancel runs enableLoc again, so the GPS dialog is offered again after every
                // refusal.
                Activity.RESULT_CANCELED -> {
                    Toast.makeText(this,"Please turn on GPS location to access app's unique feature.",Toast.LENGTH_SHORT).show()
                    enableLoc()
                }
                else -> {
                    val message = "something else"
                    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    /**
     * On the services screen a visible animatedLayout is collapsed first. Otherwise, and on every
     * other tab, back needs a second press within 2 s. For example, a press at 0 s shows the
     * toast; a press at 1.5 s exits; a press at 2.5 s would instead show the toast again.
     */
    override fun onBackPressed() {


        if (active == services) {
            if(services.animatedLayout.visibility == View.VISIBLE)
                services.slideUp()
            else {

                if (doubleBackToExitPressedOnce) {
                    // finishAffinity then closes every activity in this task, not just this one.
                    super.onBackPressed()
                    ActivityCompat.finishAffinity(this)
                    return
                }

                this.doubleBackToExitPressedOnce = true
                val message = "Please click BACK again to exit"
                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                toast.show()

                // The Handler is bound to the main thread's looper, so the flag is reset on the UI
                // thread 2000 ms after the first press.
                Handler().postDelayed({
                    doubleBackToExitPressedOnce = false
                }, 2000)
            }
        }
        else if(active == cart || active == profile || active == search) {

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                ActivityCompat.finishAffinity(this)
                return
            }

            this.doubleBackToExitPressedOnce = true
            val message = "Please click BACK again to exit"
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.show()

            Handler().postDelayed({
                doubleBackToExitPressedOnce = false
            }, 2000)
        }
    }
}
