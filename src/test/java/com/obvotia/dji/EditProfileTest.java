/*
 * Robolectric tests of the EditProfile screen: saving changed details, refusing incomplete or
 * unknown-user saves, and replacing the profile picture through the gallery chooser and the uCrop
 * cropper. editFromProfileTab saves details on the backend, lets the Profile tab load them, and
 * starts EditProfile with the intent that tab's edit icon started. Each test then checks the
 * toast, whether the activity finishes, and what get_user_detail.php returns.
 */
package com.obvotia.dji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.obvotia.dji.Activities.EditProfile;
import com.obvotia.dji.Activities.MainActivity;
import com.obvotia.dji.Models.LoginPreferences;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class EditProfileTest extends AppHarness {

    /**
     * Set by editFromProfileTab and used to read the saved details back.
     */
    private String userId;

    /** A signed-in user with saved details opens the Profile tab and taps its edit icon. */
    private EditProfile editFromProfileTab() {
        userId = signIn();
        api("save_details.php", "user_id", userId, "name", "Kiran", "email", "kiran@mail.example", "mobile_no", "9000000001");
        MainActivity main = start(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.profile);
        // Waits for the Profile tab to show the saved name, so the edit intent is built from
        // loaded details.
        waitFor(() -> "Kiran".equals(((TextView) main.getProfile().getView().findViewById(R.id.name)).getText().toString()));
        main.getProfile().getView().findViewById(R.id.edit).performClick();
        // nextStarted returns the intent MainActivity started on the edit click; that intent is
        // replayed to launch EditProfile itself.
        return start(EditProfile.class, nextStarted(main));
    }

    private static void type(Activity edit, int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    @Test
    public void savingFromTheProfileUpdatesTheDetailsAndGoesBack() {
        EditProfile edit = editFromProfileTab();
        // The mobile number arrives prefilled from the profile.
        assertEquals("9000000001", ((EditText) edit.findViewById(R.id.number)).getText().toString());
        type(edit, R.id.name, "Kiran Rao");
        edit.findViewById(R.id.save).performClick();
        waitForToast("Details updated successfully");
        // A successful save finishes the screen and updates the user name stored in
        // LoginPreferences as well as on the backend.
        assertTrue(edit.isFinishing());
        assertEquals("Kiran Rao", api("get_user_detail.php", "user_id", userId).optString("name"));
        assertEquals("Kiran Rao", new LoginPreferences(edit).getUserName());
    }

    @Test
    public void nothingIsSavedForAnEmptyFieldAShortNumberOrAnUnknownUser() {
        // An id the backend does not know; the intent below supplies the fields the profile tab
        // passes, with an empty name.
        new LoginPreferences(RuntimeEnvironment.getApplication()).setUserId("999999");
        EditProfile edit = start(EditProfile.class, new Intent().putExtra("from", "profile").putExtra("name", "")
                .putExtra("email", "x@mail.example").putExtra("mobile", "9000000002")
                .putExtra("profile_pic", "http://media.example/production/"));
        edit.findViewById(R.id.save).performClick();
        // The empty name is refused even though the number is valid.
        assertEquals("Please fill all the details", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.name, "Nobody");
        // Nine digits are refused as an invalid mobile number, and no dialog opens.
        type(edit, R.id.number, "900000000");
        edit.findViewById(R.id.save).performClick();
        assertEquals("Please enter valid mobile no", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.getDialog().isShowing());

        // Clears earlier toasts, so the null check below sees only what this save produced.
        ShadowToast.reset();
        type(edit, R.id.number, "9000000002");
        edit.findViewById(R.id.save).performClick();
        // With every field valid the dialog opens while the request for the unknown id is out; its
        // answer brings no toast, no next screen and no finish.
        assertTrue(edit.getDialog().isShowing());
        waitFor(() -> !edit.getDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertFalse(edit.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCroppedGalleryPictureIsUploadedAndServed() throws Exception {
        // Native graphics lets the JPEG be decoded and cropped for real; read storage permission
        // is granted up front so the edit icon opens the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        EditProfile edit = editFromProfileTab();
        edit.findViewById(R.id.edit).performClick();
        // The edit icon on this screen starts a chooser for a result.
        IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // A 900 by 600 picture, so the 250 by 250 output below shows the cropper reshaped and
        // resized it.
        File picked = jpeg(new File(edit.getCacheDir(), "picked.jpg"));
        // Answers the chooser as if the gallery returned this file, which makes EditProfile start
        // UCropActivity with REQUEST_CROP.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);

        // Runs the cropper from that intent; its image view gets a drawable once the picture
        // loads, and the crop menu item saves the result and finishes the cropper.
        UCropActivity cropping = start(UCropActivity.class, crop.intent);
        ImageView image = cropping.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        waitFor(() -> image.getDrawable() != null);
        shadowOf(cropping).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(cropping::isFinishing);
        // Hands the cropper's result code and intent back to EditProfile, which uploads the
        // cropped file.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
        waitForToast("Profile picture changed successfully");
        BufferedImage cropped = ImageIO.read(new File(UCrop.getOutput(shadowOf(cropping).getResultIntent()).getPath()));
        assertEquals(250, cropped.getWidth());
        assertEquals(250, cropped.getHeight());

        String pic = api("get_user_detail.php", "user_id", userId).optString("profile_pic");
        // The stored picture URL must be a .jpg under the media host's production path; the first
        // argument puts the actual URL in the failure message.
        assertTrue(pic, pic.matches("http://media\\.example/production/.+\\.jpg"));
        // Fetches the URL over HTTP to check that the uploaded 250 by 250 image is served.
        HttpURLConnection served = (HttpURLConnection) new URL(pic).openConnection();
        assertEquals(200, served.getResponseCode());
        BufferedImage shown = ImageIO.read(served.getInputStream());
        assertEquals(250, shown.getWidth());
        assertEquals(250, shown.getHeight());
    }

    /**
     * Writes a 900 by 600 RGB JPEG with one pixel set to the given file and returns that file.
     */
    private static File jpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff8800);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
