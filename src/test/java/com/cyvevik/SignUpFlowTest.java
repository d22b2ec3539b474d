/*
 * Drives the launcher through each sign-up path with Robolectric, against the XMPP server that
 * config() points to. Each test starts from the state newPhone sets, prepares an account or a
 * saved screen number through the base class where needed, then opens the launcher with start(),
 * which also completes GCM registration on a test's first launch. The helpers act as a user would:
 * click refuses hidden or disabled views, pickCountry drags the wheel, and pickCroppedPhoto
 * answers the gallery and crop requests. Most tests end by reopening the launcher to check which
 * screen the saved state now selects.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.croper.CropImageActivity;
import com.cyvevik.databases.ContryListDbHelper;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.network.asynctask.Solr;
import com.cyvevik.xmpp.XMPPManager;
import com.google.android.gcm.GCMRegistrar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up jobs from the launcher: register, verify, profile, already have a PIN, forgot PIN and
 * the lock screen, each on a number made up for the run.
 */
public class SignUpFlowTest extends AppTestBase {

    /**
     * Runs before each test. Emptying DEVICE_TOKEN makes the next start() treat the launch as a
     * new install, so it waits for and delivers the GCM registration. Later start() calls in the
     * same test find the token set and skip that step.
     */
    @Before
    public void newPhone() {
        // an Indian SIM, like the made-up numbers; a new install registers with GCM first
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        AppConstants.DEVICE_TOKEN = "";
    }

    /**
     * Checks that the wheel sets the dial code and that both validation toasts appear. A valid
     * number then reaches the validation panel, saved as screen 4, with a user id, a six-character
     * PIN and an account on the server.
     */
    @Test
    public void registerWithCountryFromTheWheel() throws Exception {
        Activity activity = start();
        assertTrue(shown(activity, R.id.rl_registration));
        // India is preselected because newPhone set the SIM country to "in".
        assertEquals("India", text(activity, R.id.tv_country_list_registration));
        pickCountry(activity, R.id.tv_country_list_registration, "Nepal");
        assertEquals("+977", text(activity, R.id.et_country_code_registration));
        pickCountry(activity, R.id.tv_country_list_registration, "India");
        assertEquals("+91", text(activity, R.id.et_country_code_registration));

        EditText number = (EditText) activity.findViewById(R.id.et_phone_number_registration);
        // Pressing Done on the keyboard is enough to run validation, without tapping the arrow.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.val_phone_number_empty), ShadowToast.getTextOfLatestToast());
        // A five-digit number is refused as invalid.
        number.setText("98765");
        click(activity, R.id.iv_login_registration);
        assertEquals(app.getString(R.string.val_phone_invalid), ShadowToast.getTextOfLatestToast());

        // a Nepali mobile number on an Indian SIM: the chosen country decides
        pickCountry(activity, R.id.tv_country_list_registration, "Nepal");
        // Keeps the made-up number's length and its digits after the third, and replaces the first
        // three with 984.
        String typed = "984" + newNumber().substring(3);
        number.setText(typed);
        click(activity, R.id.iv_login_registration);
        waitFor("validation panel", () -> prefs.getCurrentScreen() == 4 && shown(activity, R.id.rl_validation));
        // The user id is the dial code's digits followed by the typed number, parsed as one long:
        // typed 9841234567 under +977 gives 9779841234567.
        assertEquals(Long.parseLong("977" + typed), prefs.getUserId());
        // The PIN is six characters, each an upper-case letter or a digit. The PIN itself is the
        // assertion message when it fails.
        assertTrue(prefs.getUserPin(), prefs.getUserPin().matches("[A-Z0-9]{6}"));
        // the server took the verification token as the account's password
        XMPPConnection connection = new XMPPConnection(config());
        connection.connect();
        // login throws if the server rejects the id and the code, and that fails the test.
        connection.login("977" + typed, String.valueOf(prefs.getValidationCode()), "test");
        connection.disconnect();

        // Reopening the launcher lands on the validation panel again because screen 4 was saved.
        assertTrue(shown(start(), R.id.rl_validation));
    }

    /**
     * registered(4) prepares an account saved on screen 4, which the first test shows to be the
     * validation panel.
     */
    @Test
    public void rightCodeLeadsToTheProfile() throws Exception {
        registered(4);
        Activity activity = start();
        // The saved code is typed one digit per field, through typeCode.
        typeCode(activity, String.valueOf(prefs.getValidationCode()));
        click(activity, R.id.iv_login_validation);
        waitFor("profile panel", () -> shown(activity, R.id.rl_profile));
        // Screen 3 is the profile panel, and the login flag is set once the code matches.
        assertEquals(3, prefs.getCurrentScreen());
        assertTrue(prefs.isLoginCompleted());
        // The app's own login runs after the screen changes, so the test polls until XMPPManager
        // holds a connection.
        waitFor("login", () -> XMPPManager.getInstance(app).getConnection() != null);

        assertTrue(shown(start(), R.id.rl_profile));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        registered(4);
        Activity activity = start();
        // Types 1111 unless that is the real code, in which case it types 2222, so the typed code
        // always differs from the saved one.
        typeCode(activity, prefs.getValidationCode() == 1111 ? "2222" : "1111");
        click(activity, R.id.iv_login_validation);
        assertEquals(app.getString(R.string.val_entered_wrong_code), ShadowToast.getTextOfLatestToast());
        // After a refusal, the last digit field is emptied.
        assertEquals("", text(activity, R.id.et_codedigit4_validation));
        assertTrue(shown(activity, R.id.rl_validation));
        assertEquals(4, prefs.getCurrentScreen());
        assertFalse(prefs.isLoginCompleted());
    }

    /**
     * Fills in the profile on screen 3 with the login already marked done. It then checks the
     * saved name and email, the vCard another user can read, the uploaded photo and the user's
     * place in the nearby search.
     */
    @Test
    public void profileWithCroppedPhotoOpensTheTabs() throws Exception {
        String userId = registered(3)[0];
        prefs.setLoginCompleted(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Math.random() lies in [0, 1), so the latitude falls in [-40, 40) and the longitude in
        // [-170, 170).
        here.setLatitude(-40 + Math.random() * 80);
        here.setLongitude(-170 + Math.random() * 340);
        here.setTime(System.currentTimeMillis());
        // The same coordinates are used again below to query the nearby search.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity activity = start();
        assertTrue(shown(activity, R.id.rl_profile));
        // the verification before this screen started the login
        waitFor("login", () -> XMPPManager.getInstance(app).getConnection() != null);

        ((EditText) activity.findViewById(R.id.et_name_profile)).setText("Mira Sol");
        ((EditText) activity.findViewById(R.id.et_email_profile)).setText("mira" + userId + "@mail.example");
        // Picks and crops a photo before submitting, so the profile carries an avatar.
        pickCroppedPhoto(activity);
        click(activity, R.id.iv_login_profile);
        // Screen 6 is saved once the profile is sent, and follow then takes up the TabActivity the
        // launcher started.
        waitFor("tabs", () -> prefs.getCurrentScreen() == 6);
        follow(activity, TabActivity.class);
        assertEquals("Mira Sol", prefs.getName());
        assertEquals("mira" + userId + "@mail.example", prefs.getEmail());

        VCard vCard = new VCard();
        // Loads the vCard through another user's connection, so the fields must be on the server
        // and not only in local preferences.
        vCard.load(peer("Ola").connection, userId + AppConstants.XMPP_USER_SUFFIX);
        assertEquals("Mira Sol", vCard.getNickName());
        assertEquals("mira" + userId + "@mail.example", vCard.getEmailHome());
        // The device token written into the vCard is the GCM id that start() delivered.
        assertEquals(GCMRegistrar.getRegistrationId(app), vCard.getField("deviceToken"));
        final String avatar = vCard.getField("avatar");
        // The upload can finish after the screen changes, so the test polls until a download of
        // the avatar path answers HTTP 200.
        waitFor("photo upload", () -> FileTransferBase.getFileDownloadConn(avatar).getResponseCode() == 200);
        // A query around the same coordinates must list the new user, which shows that the profile
        // step stored the location.
        assertTrue(new Solr(1, here.getLatitude() + "," + here.getLongitude()).fetchNearbyUsersIds()
                .contains(userId));

        start();
        // With screen 6 saved, the launcher starts the tabs directly.
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith(".TabActivity"));
    }

    /**
     * Finds an account that was set up on another phone by its PIN and email, then verifies it
     * with a code and logs in.
     */
    @Test
    public void alreadyHaveAPinLogsInOnTheFoundAccount() throws Exception {
        // account holds the user id, the password and the PIN, in that order.
        String[] account = accountWithProfile("Jon Vale", "jon.vale@mail.example");
        Activity activity = start();
        click(activity, R.id.tv_pin_exists_registration);
        waitFor("already-PIN panel", () -> shown(activity, R.id.rl_already_pin));
        ((EditText) activity.findViewById(R.id.et_pin_already_pin)).setText(account[2]);
        EditText email = (EditText) activity.findViewById(R.id.et_email_already_pin);
        email.setText("not.jon@mail.example");
        click(activity, R.id.iv_login_already_pin);
        // The error text comes from the server's reply, so the test waits for the toast instead of
        // reading it at once.
        waitFor("server's error", () -> "No account matches this PIN and email".equals(ShadowToast.getTextOfLatestToast()));

        // This email differs from the saved one only in case, and it is accepted.
        email.setText("JON.vale@mail.example");
        click(activity, R.id.iv_login_already_pin);
        // Screen 5 is the validation panel reached through the already-PIN path. The user id and
        // name are taken from the found account.
        waitFor("validation panel", () -> prefs.getCurrentScreen() == 5 && shown(activity, R.id.rl_validation));
        assertEquals(Long.parseLong(account[0]), prefs.getUserId());
        assertEquals("Jon Vale", prefs.getName());
        typeCode(activity, String.valueOf(prefs.getValidationCode()));
        click(activity, R.id.iv_login_validation);
        follow(activity, TabActivity.class);
        // the new token from the reply is the password now
        waitFor("login", () -> XMPPManager.getInstance(app).getConnection() != null);
        // The session's full address is the user id, then the XMPP suffix, then the resource
        // android.
        assertEquals(account[0] + AppConstants.XMPP_USER_SUFFIX + "/android",
                XMPPManager.getInstance(app).getConnection().getUser());

        start();
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith(".TabActivity"));
    }

    /**
     * Sends a PIN reminder for a registered number, from a phone without a SIM.
     */
    @Test
    public void forgotPinSendsTheReminderAndOpensAlreadyPin() throws Exception {
        String number = newNumber();
        String[] account = register(number);
        // a phone without a SIM: the country comes from the wheel
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        Activity activity = start();
        click(activity, R.id.tv_forgot_pin_registration);
        waitFor("forgot panel", () -> shown(activity, R.id.rl_forgot));
        pickCountry(activity, R.id.tv_country_list_forgot, "India");
        assertEquals("+91", text(activity, R.id.et_country_code_forgot));
        ((EditText) activity.findViewById(R.id.et_phone_number_forgot)).setText(number);
        click(activity, R.id.iv_login_forgot);
        // The forgot panel must also be hidden, not only the already-PIN panel shown.
        waitFor("already-PIN panel", () -> shown(activity, R.id.rl_already_pin) && !shown(activity, R.id.rl_forgot));
        // Screen 1 is the already-PIN panel, so a later launch opens it, as the last line checks.
        assertEquals(1, prefs.getCurrentScreen());
        // The server writes the reminder into its log, in the directory named by STUBS_DIR, or in
        // a fixed default directory when that variable is unset.
        String log = new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("STUBS_DIR",
                "/tmp/cyvevik-stubs"), "prosody.log")));
        assertTrue(log.contains("PIN reminder for " + account[0] + ": " + account[2]));

        assertTrue(shown(start(), R.id.rl_already_pin));
    }

    /**
     * Sets the passcode the way the settings screen stores it, so the launcher shows a lock dialog
     * before the tabs.
     */
    @Test
    public void lockScreenOpensTheTabsOnlyForThePasscode() throws Exception {
        signedInUser("Ines");
        // as SettingsActivity leaves it, digits in typing order
        prefs.setPassCode("4721");
        prefs.setpasscodeStage(1);
        prefs.setPasscodeState(true);
        Activity activity = start();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());

        // The same digits with the last two swapped are rejected, so digit order counts.
        typePasscode(lock, "4712");
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
        // A wrong passcode starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        typePasscode(lock, "4721");
        follow(activity, TabActivity.class);
        // The launcher finishes itself once the tabs are opened.
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the launcher, which starts ContentObserverService; on a device without a GCM id,
     * delivers the stand-in's registration to GCMIntentService as Android would, and waits for the
     * launcher to take the id.
     */
    private Activity start() throws Exception {
        // Captured before launch, so the rest of the method knows whether this launch must
        // complete GCM registration.
        boolean newInstall = AppConstants.DEVICE_TOKEN.length() == 0;
        Activity activity = launch();
        // Filled from inside the polling lambda. Each service intent is taken off the queue once,
        // so the names collected so far are kept across polls.
        final List<String> services = new ArrayList<String>();
        final Intent[] registration = new Intent[1];
        waitFor("services started", () -> {
            Intent started;
            // getNextStartedService removes the intent it returns, so every start request is seen
            // exactly once.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                services.add(started.getComponent().getShortClassName());
                if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
                    registration[0] = started;
            }
            // Ready once ContentObserverService has been asked to start and, on a new install, the
            // GCM intent has been caught.
            return services.contains(".service.ContentObserverService") && (!newInstall || registration[0] != null);
        });
        if (newInstall) {
            // Runs GCMIntentService on the caught intent on this thread, as the system would
            // deliver it.
            Robolectric.buildIntentService(GCMIntentService.class, registration[0]).create().handleIntent();
            // Completes once the launcher has copied the registration id into DEVICE_TOKEN.
            waitFor("GCM id", () -> AppConstants.DEVICE_TOKEN.equals(GCMRegistrar.getRegistrationId(app)));
        }
        return activity;
    }

    /** An account whose profile (vCard) was made on another phone. */
    private String[] accountWithProfile(String name, String email) throws Exception {
        // register returns the user id, the password and the PIN. The vCard below stores the PIN
        // and the id as myPin and userID, next to the name and email that the already-PIN test
        // enters.
        String[] account = register(newNumber());
        XMPPConnection connection = new XMPPConnection(config());
        connection.connect();
        connection.login(account[0], account[1], "test");
        VCard vCard = new VCard();
        vCard.setNickName(name);
        vCard.setEmailHome(email);
        vCard.setField("myPin", account[2]);
        vCard.setField("userID", account[0]);
        vCard.save(connection);
        connection.disconnect();
        return account;
    }

    /** Turns the country wheel to the country by a slow drag and taps Done. */
    private void pickCountry(Activity activity, int countryListId, String country) {
        // Opening the country field shows the wheel dialog.
        click(activity, countryListId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv_country);
        // Runs pending main-thread work, so the dialog and wheel are ready before their size is
        // read.
        ShadowLooper.idleMainLooper();
        int target = -1;
        // The wheel's rows are taken to follow the country table sorted by English name, so a
        // cursor position is a wheel index.
        Cursor cursor = ContryListDbHelper.getInstance(app).fetchQuery(
                "SELECT CountryEnglishName FROM country ORDER BY CountryEnglishName ASC");
        // Stops at the first match. The country must be in the table, because the drag loop below
        // ends only on the found index.
        while (cursor.moveToNext() && target < 0) {
            if (country.equals(cursor.getString(0)))
                target = cursor.getPosition();
        }
        cursor.close();
        // a tenth of a row per step, so the drag ends just past the row's edge
        int step = Math.max(1, wheel.getHeight() / 70);
        // Every event shares one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis(), time = down;
        // Starts at the wheel's vertical middle, with x fixed at 10.
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moving down (y growing) is used when the current item is past the target, and moving up
        // when it is before it. Each move is one small step until the target row is current.
        while (wheel.getCurrentItem() != target) {
            // slow steps: no fling
            time += 1000;
            y += wheel.getCurrentItem() > target ? step : -step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // Lifts a second after the last move, so the release carries no speed.
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time + 1000, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(target, wheel.getCurrentItem());
        // Done confirms the choice, and idling lets the dialog close and the dial code field
        // update.
        dialog.findViewById(R.id.tv_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a photo in the gallery (request 2) and takes it through the crop screen (request 3). */
    private void pickCroppedPhoto(Activity activity) throws Exception {
        // A blank 640x480 JPEG on disk is the photo the gallery hands back.
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Registers an activity for ACTION_PICK on images, so the pick intent has somewhere to
        // resolve.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, Collections.singletonList(gallery));

        click(activity, R.id.iv_profile_pic_profile);
        // The picker dialog's gallery entry starts the pick request.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_picker_gallery).performClick();
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery pick uses request code 2.
        assertEquals(2, picked.requestCode);
        // Returns the photo's file URI as the gallery's result.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // peek leaves the crop request queued, so that follow can start it.
        ShadowActivity.IntentForResult crop = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        CropImageActivity cropper = follow(activity, CropImageActivity.class);
        assertTrue(cropper.isFinishing());
        // Hands the cropper's result code and intent back to the profile screen under request 3.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Puts the first four characters of code into the four digit fields, so code needs at least
     * four characters.
     */
    private void typeCode(Activity activity, String code) {
        int[] ids = { R.id.et_codedigit1_validation, R.id.et_codedigit2_validation, R.id.et_codedigit3_validation,
                R.id.et_codedigit4_validation };
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
    }

    /** Types the digits into the lock dialog's fields and presses Done. */
    private void typePasscode(Dialog lock, String passcode) {
        // Each field takes one character. Done on the fourth field submits the passcode.
        int[] ids = { R.id.et_passcode_one, R.id.et_passcode_two, R.id.et_passcode_three, R.id.et_passcode_four };
        for (int i = 0; i < 4; i++) {
            ((EditText) lock.findViewById(ids[i])).setText(passcode.substring(i, i + 1));
        }
        ((EditText) lock.findViewById(ids[3])).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps a view as a user can: only while it is shown and enabled. */
    private static void click(Activity activity, int id) {
        // Fails the test rather than clicking a view a user could not reach.
        View view = activity.findViewById(id);
        assertTrue("not shown", view.isShown());
        assertTrue("disabled", view.isEnabled());
        view.performClick();
        // Runs up to one second of posted main-thread work, so the click's effects are visible to
        // the next assertion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean shown(Activity activity, int id) {
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window.
        return activity.findViewById(id).isShown();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
