/*
 * Shows a form for the user's name, email and mobile number and a circular profile picture, and
 * sends each to the server with Volley POST requests. The "from" extra chooses the mode: either
 * prefill every field from the launching intent, or prefill only the stored email. It also decides
 * where the screen goes after saving and on back. Picture changes run in a chain: storage
 * permission, gallery chooser, square UCrop crop, downsampled decode, Base64 JPEG, then upload.
 */
package com.obvotia.dji.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.annotation.NonNull
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleySingleton
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso
import com.yalantis.ucrop.UCrop

import dmax.dialog.SpotsDialog

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONException
import org.json.JSONObject

class EditProfile : AppCompatActivity() {
    val TAG = EditProfile::class.simpleName
    lateinit var save: Button
    lateinit var name: EditText
    lateinit var email: EditText
    lateinit var mobileNo: EditText
    lateinit var apis: Apis
    var profPic: String? = null
    lateinit var profilePic: CircularImageView
    private lateinit var loginPreferences: LoginPreferences
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    lateinit var edit: TextView
    /**
     * Set once in onCreate from the "from" extra. Prefilling, post-save navigation and
     * onBackPressed all read it.
     */
    lateinit var from: String
    /**
     * Assigned in handleCropResult just before uploadProfilePic. The upload request reads it
     * lazily in getParams when Volley builds the body, so it must be set before any upload is
     * queued.
     */
    lateinit var bitmap: Bitmap
    /**
     * Loading spinner shared by both requests. It is shown when a request is queued and dismissed
     * in every response and error branch.
     */
    lateinit var dialog: AlertDialog
    /**
     * Keeps the last permission rationale dialog returned by builder.show().
     */
    var mAlertDialog: android.support.v7.app.AlertDialog? = null
    val SAMPLE_CROPPED_IMAGE_NAME = "CropImage"
    /**
     * Request codes that route results in onActivityResult and onRequestPermissionsResult.
     */
    val REQUEST_SELECT_PICTURE = 0x01
    val REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101

    private fun initializeViews(){
        name = findViewById(R.id.name)
        email = findViewById(R.id.email)
        mobileNo = findViewById(R.id.number)
        save = findViewById(R.id.save)
        edit = findViewById(R.id.edit)
        profilePic = findViewById(R.id.profile_pic)
        // Underlines the edit label so it reads as a link.
        edit.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        initializeViews()
        apis = Apis()
        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue
        loginPreferences = LoginPreferences(this)
        dialog = SpotsDialog.Builder().setTheme(R.style.Custom).setContext(this).build()
        // With "profile", every field and the picture come from intent extras. Otherwise only the
        // email is filled, from the stored login preferences.
        from = intent.getStringExtra("from")
        if (from == "profile"){
            name.setText(intent.getStringExtra("name"))
            email.setText(intent.getStringExtra("email"))
            mobileNo.setText(intent.getStringExtra("mobile"))
            profPic = intent.getStringExtra("profile_pic")
            // Picasso shows the user drawable while loading and also if loading fails.
            Picasso.with(this).load(profPic).placeholder(R.drawable.user).error(R.drawable.user).into(profilePic)
        } else {
            email.setText(loginPreferences.getEmail())
        }

        save.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // All three fields must be non-empty first. Then the mobile field needs at least
                // 10 characters: 9 digits shows a toast, and no request is sent.
                if (name.text.toString().length != 0 && email.text.toString().length != 0 && mobileNo.text.toString().length != 0) {
                    if (mobileNo.length() >= 10) {
                        saveDetails()
                    } else {
                        val toast = Toast.makeText(this@EditProfile, "Please enter valid mobile no", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this@EditProfile, "Please fill all the details", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })

        edit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Picking only starts while the label text equals "Change". The upload success
                // handler sets that text.
                if (edit.text == "Change"){
                    pickFromGallery()
                }
            }

        })

    }

    fun pickFromGallery(){
        // Without permission this only requests it and returns. onRequestPermissionsResult calls
        // back into this method on grant, so the chooser opens only once access exists.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            val permissionRationale = getString(R.string.permission_read_storage_rationale)
            requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, permissionRationale, REQUEST_STORAGE_READ_ACCESS_PERMISSION)
        }
        else{
            val intent = Intent()
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), REQUEST_SELECT_PICTURE)
        }
    }

    private fun requestPermission(permission: String, rationale: String, requestCode: Int) {
        // When the system says an explanation is due, a dialog appears first and only its OK
        // button triggers the real request. Cancel has a null listener and just closes the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            val title = getString(R.string.permission_title_rationale)
            val positiveButton = getString(R.string.label_ok)
            val negativeButton = getString(R.string.label_cancel)
            val listener = object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    ActivityCompat.requestPermissions(this@EditProfile, arrayOf<String>(permission), requestCode)
                }
            }

            showAlertDialog(title, rationale, listener, positiveButton, null, negativeButton)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    private fun showAlertDialog(@NonNull title: String, @NonNull message:String,
                                onPositiveButtonClickListener: DialogInterface.OnClickListener,
                                positiveText: String,
                                onNegativeButtonClickListener: DialogInterface.OnClickListener?,
                                negativeText: String) {

        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener)
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener)
        mAlertDialog = builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            // Only the first result is checked because a single permission was requested. A denial
            // does nothing, so the user must tap again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                pickFromGallery()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_SELECT_PICTURE) {

                val selectedUri = data?.data
                if (selectedUri != null) {
                    // A chosen image goes straight into cropping. A chooser result without a URI
                    // only shows a toast.
                    startCropActivity(selectedUri)
                } else {
                    val toast = Toast.makeText(this, "Cannot retrieve image", Toast.LENGTH_SHORT)
                    toast.show()
                }
            } else if (requestCode==UCrop.REQUEST_CROP)
                // A successful crop result is expected to carry data, because it is
                // force-unwrapped here.
                handleCropResult(data!!)
        }
    }

    private fun startCropActivity(uri : Uri) {
        // A fixed name in the cache directory means every crop overwrites the previous cropped
        // file.
        val destinationFileName = SAMPLE_CROPPED_IMAGE_NAME + ".jpg"
        val uCrop = UCrop.of(uri, Uri.fromFile(File(cacheDir, destinationFileName)))
        // Forces a square crop and caps the output at 250x250, so the uploaded image stays small.
        uCrop.withAspectRatio(1F, 1F);
        uCrop.withMaxResultSize(250, 250);
        uCrop.start(this);
    }

    private fun handleCropResult(result: Intent) {
        // getOutput pulls the cropped file's URI from the result intent. The bitmap is stored in
        // the field, shown, then uploaded.
        val resultUri = UCrop.getOutput(result)
        if (resultUri != null) {
            bitmap = getThumbnail(resultUri)
            profilePic.setImageBitmap(bitmap)
            uploadProfilePic()
        } else {
            val toast = Toast.makeText(this, "Cannot retrieve image", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Decodes the URI in two passes: first only the size, then the pixels at a power-of-two sample
     * size. Example: 3000x2000 halves to 1500x1000 (both at least 700, scale 2), then 750x500
     * (height below 700, stop), so scale is 2. A 250x250 crop halves to 125 at once, so scale
     * stays 1.
     */
    private fun getThumbnail(uri: Uri): Bitmap {
        val THUMBNAIL_SIZE = 700

        val onlyBoundsOptions = BitmapFactory.Options()
        onlyBoundsOptions.inJustDecodeBounds = true
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. A second
        // stream is opened below because this one is consumed; each is closed after decoding.
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, onlyBoundsOptions) }

        var width = onlyBoundsOptions.outWidth
        var height = onlyBoundsOptions.outHeight
        var scale = 1
        // Double the sample size while both halved sides stay at or above the thumbnail size
        while (true) {
            width /= 2
            if (width < THUMBNAIL_SIZE) break
            height /= 2
            if (height < THUMBNAIL_SIZE) break
            scale *= 2
        }

        val bitmapOptions = BitmapFactory.Options()
        // inSampleSize 2 decodes every second pixel in each direction, so the result has a quarter
        // of the pixels.
        bitmapOptions.inSampleSize = scale
        return contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bitmapOptions) }
    }

    fun getStringImage(bmp :  Bitmap): String{
        val baos =  ByteArrayOutputStream()
        // Quality 100 keeps the most JPEG detail. Base64.DEFAULT wraps lines, and the text is
        // about a third larger than the bytes.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    private fun uploadProfilePic(){
        // Uploads the current bitmap with the user id. The response's "save" field equal to "1"
        // counts as success, and any other value, or a body that is not JSON, shows the retry
        // toast.
        dialog.show()
        val url = apis.UPLOAD_PROF_PIC
        val request : StringRequest = object : StringRequest(Request.Method.POST, url,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    val save = jsonObject.optString("save")
                    if (save == "1"){
                        dialog.dismiss()
                        val toast = Toast.makeText(this@EditProfile, "Profile picture changed successfully", Toast.LENGTH_SHORT)
                        toast.show()
                        // After the first successful upload the label becomes "Change", which the
                        // edit listener requires before it opens the picker.
                        edit.setText("Change")
                    } else {
                        dialog.dismiss()
                        val toast = Toast.makeText(this@EditProfile, "Something went wrong!! Please try again", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    dialog.dismiss()
                    val toast = Toast.makeText(this@EditProfile, "Something went wrong!! Please try again", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }){
            // Volley calls this when building the form-encoded body, so the image is compressed
            // and encoded at send time, not at queue time.
            override fun getParams(): MutableMap<String, String> {
                val map : HashMap<String, String> = HashMap()
                map.put("user_id", loginPreferences.getUserId())
                map.put("image", getStringImage(bitmap))
                return map
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map : HashMap<String, String> = HashMap()
                map.put("Content-Type","application/x-www-form-urlencoded")
                return map
            }
        }
        // One attempt of up to 100000 ms: an upload that timed out is not sent again.
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

    private fun saveDetails() {
        // Sends the three form fields. The "save" value in the response picks the outcome:
        // "update", "new", or anything else (also for a body that is not JSON).
        dialog.show()
        val url = apis.SAVE_DETAILS
        val request = object : StringRequest(Request.Method.POST, url,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    val saved = jsonObject.optString("save")
                    when (saved){
                        "update"->{
                            dialog.dismiss()
                            val toast = Toast.makeText(this@EditProfile, "Details updated successfully", Toast.LENGTH_SHORT)
                            toast.show()
                            // The edited name is stored locally only for an update, not for a new
                            // record.
                            loginPreferences.setUserName(name.text.toString())
                            if (from == "profile"){
                                // When opened from the profile screen it returns through
                                // onBackPressed. Otherwise MainActivity starts and this screen
                                // finishes, so back does not return here.
                                onBackPressed()
                            } else {
                                val intent = Intent(this@EditProfile, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                        }
                        "new"->{
                            dialog.dismiss()
                            val toast = Toast.makeText(this@EditProfile, "Details saved successfully", Toast.LENGTH_SHORT)
                            toast.show()
                            val intent = Intent(this@EditProfile, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else->{
                            // Any other "save" value closes the spinner silently, with no toast
                            // and no navigation.
                            dialog.dismiss()
                        }
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    dialog.dismiss()
                    val toast = Toast.makeText(this@EditProfile, "Something went wrong!! Please try again", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }){
            override fun getParams(): MutableMap<String, String> {
                val map : HashMap<String, String> = HashMap()
                // The user id comes from the stored login preferences, not from the form.
                map.put("user_id", loginPreferences.getUserId())
                map.put("name", name.text.toString())
                map.put("email", email.text.toString())
                map.put("mobile_no", mobileNo.text.toString())

                return map
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map : HashMap<String, String> = HashMap()
                map.put("Content-Type","application/x-www-form-urlencoded")
                return map
            }
        }
        request.setRetryPolicy(DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

    override fun onBackPressed() {
        // The comparison is case-sensitive: only a "from" value of exactly "Profile" opens
        // MainActivity and finishes. Any other value uses the default back behaviour.
        if (from == "Profile"){
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
