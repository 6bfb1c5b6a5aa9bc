/*
 * Robolectric tests for the shop-profile screen and the item-pictures screen, each run against a
 * fresh local web server. setUp prepares the host in a fixed order: VM name, Firebase start,
 * Picasso provider, server, then sign-in. tearDown stops the server. Tests click real views,
 * deliver picker results and file contents through Robolectric shadows, then poll with waitFor.
 * waitFor runs the main looper, because results from background work only arrive there. The text
 * and type helpers read and write form fields by view id.
 */
package com.solnotra.mesinkasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.view.plugin.cet.ClearableEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SeladaTest {
    /**
     * Created anew in each setUp with its own temporary data folder, so no saved profile or
     * picture carries from one test to the next.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Runs first so the VM name already reads as Dalvik when the app's Retrofit/OkHttp code
        // checks it; TestHost.start must also come before signIn, which uses the Firebase it
        // starts.
        TestHost.androidVm();
        TestHost.start();
        TestHost.picasso();
        server = TestHost.startServer();
        TestHost.signIn("toko@example.com");
    }

    @After
    public void tearDown() {
        // Without this each test would leave a server thread and its loopback port open.
        server.stop();
    }

    /**
     * Polls up to 200 rounds, each idling the main looper before checking, then sleeping 20 ms, so
     * it gives up after about 4 s of sleep with an AssertionError; idling first lets main-thread
     * callbacks from background work run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The test takes a visible scrollView as the sign that the form has finished loading, so
     * fields are only read or typed after that.
     */
    private RegisterSeladaActivity openProfile() throws InterruptedException {
        final RegisterSeladaActivity activity = Robolectric.buildActivity(RegisterSeladaActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Works for any TextView id, including the edit fields and the latitude/longitude labels.
     */
    private static String text(RegisterSeladaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Casts to ClearableEditText, so it must only be given ids of those fields; any other view
     * throws ClassCastException.
     */
    private static void type(RegisterSeladaActivity a, int id, String value) {
        ((ClearableEditText) a.findViewById(id)).setText(value);
    }

    /**
     * A full save cycle: location from the mocked GPS provider, typed fields, a confirmed save,
     * then a second activity showing what was stored.
     */
    @Test
    public void profileWithPlatformLocationIsSavedAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the fine-location grant the GPS button could not read the provider's last known
        // location set just below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2);
        here.setLongitude(106.8);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final RegisterSeladaActivity activity = openProfile();
        type(activity, R.id.editTextShopName, "Toko Maju");
        type(activity, R.id.editTextShopAddress, "Jl. Merdeka 1");
        type(activity, R.id.editTextCurrency, "Rp.");
        type(activity, R.id.editTextWhatsApp, "0812-345 678");
        // The label change is polled because the fix reaches the view asynchronously; -6.2 and
        // 106.8 come from the Location set above.
        activity.findViewById(R.id.buttonUpdateGPS).performClick();
        waitFor(() -> text(activity, R.id.textViewLat).equals("-6.2"));
        assertEquals("106.8", text(activity, R.id.textViewLon));

        activity.findViewById(R.id.buttonSave).performClick();
        // Saving asks for confirmation first; the save only proceeds after this positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears only after the save completes asynchronously, so it is waited
        // for, not asserted at once.
        waitFor(() -> "Data toko tersimpan".equals(ShadowToast.getTextOfLatestToast()));

        // A new activity instance shares no view state with the first, so these values must come
        // from the stored profile.
        RegisterSeladaActivity again = openProfile();
        assertEquals("Toko Maju", text(again, R.id.editTextShopName));
        assertEquals("Jl. Merdeka 1", text(again, R.id.editTextShopAddress));
        // The number typed as "0812-345 678" comes back normalised: separators dropped
        // (0812345678), and the leading 0 replaced by 62, giving 62812345678.
        assertEquals("62812345678", text(again, R.id.editTextWhatsApp));
        assertEquals("-6.2", text(again, R.id.textViewLat));
        assertEquals("106.8", text(again, R.id.textViewLon));
    }

    /**
     * Checks the order of save's checks: location, then name, then address, then at least one
     * contact, then number length; each step fixes the previous failure.
     */
    @Test
    public void saveRefusesMissingLocationNameAddressAndContacts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RegisterSeladaActivity activity = openProfile();
        View save = activity.findViewById(R.id.buttonSave);

        save.performClick();
        // GPS was never tapped, so latitude and longitude are still empty and location is the
        // first thing refused.
        assertEquals(activity.getString(R.string.location_is_not_updated), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.textViewLat)).setText("-6.2");
        ((TextView) activity.findViewById(R.id.textViewLon)).setText("106.8");
        // Latitude and longitude were written straight into their labels above, bypassing GPS, so
        // the check now reaches the name field.
        type(activity, R.id.editTextShopName, "");
        save.performClick();
        assertNotNull(((ClearableEditText) activity.findViewById(R.id.editTextShopName)).getError());

        type(activity, R.id.editTextShopName, "Toko Maju");
        type(activity, R.id.editTextShopAddress, "");
        save.performClick();
        assertNotNull(((ClearableEditText) activity.findViewById(R.id.editTextShopAddress)).getError());

        type(activity, R.id.editTextShopAddress, "Jl. Merdeka 1");
        type(activity, R.id.editTextCurrency, "Rp.");
        type(activity, R.id.editTextWhatsApp, "");
        save.performClick();
        // With WhatsApp empty, no contact is given and the screen asks for at least one.
        assertEquals(activity.getString(R.string.fill_minimum_one), ShadowToast.getTextOfLatestToast());

        // Five digits pass the "some contact" check but are refused as too short.
        type(activity, R.id.editTextWhatsApp, "12345");
        save.performClick();
        assertEquals(activity.getString(R.string.number_too_short), ShadowToast.getTextOfLatestToast());
        // None of the refused saves reached the confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pictureIsAddedListedAndDeleted() throws Exception {
        // The screen needs the owner's e-mail plus the item's code and name as intent extras.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PicturesSeladaActivity.class)
                .putExtra("email", "toko@example.com").putExtra("item_code", "A001").putExtra("item_name", "Sabun");
        final PicturesSeladaActivity activity = Robolectric.buildActivity(PicturesSeladaActivity.class, start).setup().get();
        final LinearLayout list = activity.findViewById(R.id.layoutPictures);
        // This message shows once the empty picture list has loaded; adding before then could race
        // the initial load.
        waitFor(() -> "Belum ada gambar".equals(((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString()));

        activity.findViewById(R.id.buttonAddPicture).performClick();
        // Add Picture must start a GET_CONTENT picker for a result; the test answers it itself
        // below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // a picked image comes as a content:// URI
        final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // The content resolver returns these PNG bytes when the screen opens the picked URI;
        // unregistered URIs would give it nothing to read.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        // One row appears only after the picture is read and sent, which happens off the main
        // thread.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(activity.getString(R.string.picture_number, 1),
                ((TextView) list.getChildAt(0).findViewById(R.id.textViewNumber)).getText().toString());

        ((Button) list.getChildAt(0).findViewById(R.id.buttonDelete)).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting needs the confirmation dialog's positive button. The dialog is an appcompat
        // AlertDialog, so it is fetched through ShadowDialog, not ShadowAlertDialog. Success shows
        // both the empty list and the "picture 1 deleted" toast.
        waitFor(() -> list.getChildCount() == 0 && "Gambar 1 dihapus".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * No last known location is set, so the GPS request started here never gets a fix before the
     * screen is left.
     */
    @Test
    public void updateGpsLeftBeforeALocationCameLeavesTheFormUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<RegisterSeladaActivity> controller = Robolectric.buildActivity(RegisterSeladaActivity.class).setup();
        final RegisterSeladaActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        final View updateGps = activity.findViewById(R.id.buttonUpdateGPS);
        updateGps.performClick();
        // The GPS button disables itself while a request is pending; waiting for that confirms the
        // request actually began.
        waitFor(() -> !updateGps.isEnabled());
        // Leaving and returning must cancel the pending request and restore the form: buttons
        // enabled and the progress bar hidden.
        controller.pause().stop().restart().start().resume();
        assertTrue(updateGps.isEnabled() && activity.findViewById(R.id.buttonSave).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    /** An unreadable pick is not sent; a photo taken turned left (EXIF orientation 8) is sent upright. */
    @Test
    public void unreadablePictureIsNotSentAndATurnedOneIsSentUpright() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PicturesSeladaActivity.class)
                .putExtra("email", "toko@example.com").putExtra("item_code", "A001").putExtra("item_name", "Sabun");
        final PicturesSeladaActivity activity = Robolectric.buildActivity(PicturesSeladaActivity.class, start).setup().get();
        final LinearLayout list = activity.findViewById(R.id.layoutPictures);
        waitFor(() -> "Belum ada gambar".equals(((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString()));

        // An 80x40 landscape JPEG with EXIF orientation 8 (rotate 90° to display), so an upright
        // copy is 40x80.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
        exif.saveAttributes();
        final byte[] jpeg = Files.readAllBytes(photo.toPath());

        File missing = new File(photo.getParent(), "missing-photo.jpg");
        // The file URI points to a file that was never created, so opening it fails.
        pick(activity, Uri.fromFile(missing));
        // Waits until loading ends and some toast is shown; the toast must name the file that
        // could not be read.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("missing-photo.jpg"));

        Uri picked = Uri.parse("content://com.example.gallery/images/8");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        // the host's MediaStore gives a picture of this size for it
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 80, 40);
        pick(activity, picked);
        waitFor(() -> list.getChildCount() == 1);
        final ImageView image = list.getChildAt(0).findViewById(R.id.imageViewPicture);
        // Picasso hands its decoded pictures on after a short batching delay
        waitFor(() -> {
            // Advancing the looper clock 250 ms each round lets Picasso's delayed delivery reach
            // the ImageView.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return image.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap sent = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Upright means width and height swapped: 80x40 becomes 40x80, so the height, 80, is twice
        // the width, 40.
        assertEquals(2 * sent.getWidth(), sent.getHeight());
    }

    /**
     * Only starts the picker and returns the URI. A content URI must already have an input stream
     * registered by the caller.
     */
    private static void pick(PicturesSeladaActivity activity, Uri picture) {
        activity.findViewById(R.id.buttonAddPicture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picture));
    }
}
