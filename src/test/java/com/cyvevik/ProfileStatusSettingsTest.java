/*
 * Drives the profile edit, the status update and the settings through the tabs and the More menu,
 * then checks each change in the preferences, in this user's vCard as a peer loads it, on the file
 * server, in notifications and in the Solr nearby search. Each test signs in, makes a peer if
 * needed and opens the tabs; the profile tests then call signUpProfile, which saves through the
 * manager's connection, before reading the profile header. Results from child screens are handed
 * back to the tabs by hand with receiveResult.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.network.asynctask.Solr;
import com.cyvevik.xmpp.XMPPManager;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 13: edit profile and update status (profile tab, More) and the settings (More), with a
 * peer reading this user's vCard.
 */
public class ProfileStatusSettingsTest extends MoreMenuTestBase {

    @Test
    public void editedNameAndPhotoReachOthersAndTheLongPressDeletesThePhoto() throws Exception {
        signedInUser("Ann");
        Peer bob = peer("Bob");
        TabActivity tabs = tabs();
        signUpProfile();
        View profile = profileTab(tabs);

        EditProfileActivity edit = editProfile(tabs, profile);
        edit.findViewById(R.id.tv_common).performClick();
        // Saving with nothing changed only shows a toast.
        assertEquals(app.getString(R.string.txt_nothing_to_update), ShadowToast.getTextOfLatestToast());
        // left without a save, the screen stops its location updates
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The edit screen registers location listeners while it is open.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        edit.findViewById(R.id.iv_back).performClick();
        // Robolectric does not destroy the finished activity by itself, so onDestroy is called
        // directly to check that it removes the listeners.
        new Instrumentation().callActivityOnDestroy(edit);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        edit = editProfile(tabs, profile);
        pickPicture(edit, edit.findViewById(R.id.iv_profile_pic));
        ((EditText) edit.findViewById(R.id.et_name)).setText("Ann Lee");
        save(tabs, edit);

        assertEquals("Ann Lee", prefs.getName());
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        VCard card = vCard(bob);
        assertEquals("Ann Lee", card.getNickName());
        // The avatar path comes from the user id: id 42 gives "profile/42.jpg".
        final String avatar = "profile/" + prefs.getUserId() + ".jpg";
        assertEquals(avatar, card.getField("avatar"));
        // The upload finishes after the save, so the file server is polled until it answers 200.
        waitFor("photo on the file server", () -> fileStatus(avatar) == 200);

        // a long press offers the deletion alone; offline it fails, and a picture picked then
        // replaces the photo
        edit = editProfile(tabs, profile);
        longPress(edit.findViewById(R.id.iv_profile_pic));
        Dialog delete = ShadowDialog.getLatestDialog();
        // The dialog has no gallery item, so deletion is all it offers.
        assertNull(delete.findViewById(R.id.tv_picker_gallery));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        delete.findViewById(R.id.tv_ok).performClick();
        assertEquals(app.getString(R.string.err_network_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        pickPicture(edit, edit.findViewById(R.id.iv_profile_pic));
        save(tabs, edit);
        // The replacement goes to the same path, so the avatar field does not change.
        assertEquals(avatar, vCard(bob).getField("avatar"));

        // a long press on the photo deletes it; the name stays
        edit = editProfile(tabs, profile);
        // A plain long click opens the same deletion dialog as the touch-based long press.
        edit.findViewById(R.id.iv_profile_pic).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        waitFor("photo deleted", edit::isFinishing);
        // A deleted photo leaves an empty string in the preferences, not null.
        assertEquals("", prefs.getUserPhoto());
        card = vCard(bob);
        assertEquals("Ann Lee", card.getNickName());
        assertNull(card.getField("avatar"));
        // 404 means the deletion also reached the file server.
        waitFor("photo off the file server", () -> fileStatus(avatar) == 404);
    }

    @Test
    public void statusIsPublishedInTheVCardShownAndKeptByProfileEdits() throws Exception {
        signedInUser("Ann");
        Peer bob = peer("Bob");
        TabActivity tabs = tabs();
        signUpProfile();
        View profile = profileTab(tabs);

        UpdateStatusActivity status = openFromMore(tabs, R.id.tv_status, UpdateStatusActivity.class);
        ((EditText) status.findViewById(R.id.et_status)).setText("At the beach");
        status.findViewById(R.id.tv_common).performClick();
        // The status screen finishes on the same click, before the vCard is updated.
        assertTrue(status.isFinishing());
        assertEquals("At the beach", prefs.getStatusPost());
        waitFor("status in the vCard", () -> "At the beach".equals(vCard(bob).getField("statusPost")));

        // back on the tabs, the profile tab made before shows the new status
        Instrumentation instrumentation = new Instrumentation();
        // Pausing and resuming the tabs makes the existing profile header refresh from the
        // preferences.
        instrumentation.callActivityOnPause(tabs);
        instrumentation.callActivityOnResume(tabs);
        // Runs the work posted by onResume before the header is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.txt_status_post, "At the beach"),
                ((TextView) profile.findViewById(R.id.tv_status_post)).getText().toString());

        // a profile edit keeps the status, here and in the vCard
        EditProfileActivity edit = editProfile(tabs, profile);
        ((EditText) edit.findViewById(R.id.et_name)).setText("Ann B");
        save(tabs, edit);
        assertEquals("At the beach", prefs.getStatusPost());
        VCard card = vCard(bob);
        assertEquals("Ann B", card.getNickName());
        assertEquals("At the beach", card.getField("statusPost"));
    }

    @Test
    public void settingsAreStoredAndLeavingTheAccountReturnsToSignUp() throws Exception {
        signedInUser("Ann");
        TabActivity tabs = tabs();
        SettingsActivity settings = openFromMore(tabs, R.id.tv_setting, SettingsActivity.class);

        // passcode: typed twice, then on; and off again
        CheckBox passcode = (CheckBox) settings.findViewById(R.id.cb_passcode);
        // Checking the box opens the passcode dialog instead of switching the setting on at once.
        passcode.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same code is typed twice, as entry and confirmation, before the setting turns on.
        typePasscode(dialog, "1357");
        typePasscode(dialog, "1357");
        assertTrue(passcode.isChecked());
        assertEquals("1357", prefs.getPasscode());
        assertEquals(1, prefs.getpasscodeStage());
        assertTrue(prefs.ispasscodeActive());
        // Unchecking turns the passcode off with no dialog.
        passcode.performClick();
        assertFalse(prefs.ispasscodeActive());

        settings.findViewById(R.id.cb_vibrate).performClick();
        // 0 is the stored value for notifying without vibration.
        assertEquals(0, prefs.getNotificationStatus());
        // new messages are notified without vibrating; the app handles them in turn, so the first
        // one's vibration would come before the second one's notification
        Peer bob = peer("Bob");
        for (String body : new String[] { "quiet please", "still quiet" }) {
            // Addressed to this user's XMPP id and tagged as a chat message, as the app's own
            // messages are.
            Message text = new Message(prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX, Message.Type.chat);
            text.setBody(body);
            text.setProperty(AppConstants.XMP_MT, AppConstants.MT_CHAT);
            bob.connection.sendPacket(text);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification showing the second text means the first was replaced, so any vibration
        // for the first would already have happened.
        waitFor("second notification", () -> shadowOf(notifications).size() == 1 && "still quiet".equals(
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        settings.findViewById(R.id.cb_auto_download).performClick();
        assertFalse(prefs.getWifiDownloadStatus());

        // shown in Nearby again: the current location goes to the nearby search
        double lat = 10 + Math.random() * 40, lng = 10 + Math.random() * 40;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // The last known location is set before the toggle, because showing the user in Nearby
        // sends that location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CheckBox nearby = (CheckBox) settings.findViewById(R.id.cb_nearby);
        // The box starts checked: the first click hides the user and the second shows them again.
        nearby.performClick();
        assertFalse(prefs.getIsNearByshow());
        nearby.performClick();
        assertTrue(prefs.getIsNearByshow());
        final String myId = String.valueOf(prefs.getUserId());
        // Id 0 stands for no user; the search is made around the place.
        final Solr search = new Solr(0, lat + "," + lng);
        waitFor("location in the nearby search", () -> {
            List<String> ids = search.fetchNearbyUsersIds();
            return ids != null && ids.contains(myId);
        });
        // hidden from Nearby: the user leaves the search
        nearby.performClick();
        // A null result also counts as gone.
        waitFor("location out of the nearby search", () -> {
            List<String> ids = search.fetchNearbyUsersIds();
            return ids == null || !ids.contains(myId);
        });

        settings.findViewById(R.id.tv_leave_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Leaving the account resets the stored user id to 0.
        assertEquals(0, prefs.getUserId());
        // The tabs react to the settings' result only when it is handed over, then start sign-up
        // and finish.
        shadowOf(tabs).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SignUpFlowActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /** What the sign-up's profile step leaves besides the preferences: the email and the vCard. */
    private void signUpProfile() throws Exception {
        // The profile step's email and vCard are written straight away, not by going through the
        // sign-up screens.
        prefs.setEmail("info@app.example");
        VCard card = new VCard();
        card.setNickName(prefs.getName());
        card.setEmailHome(prefs.getEmail());
        card.setField("myPin", prefs.getUserPin());
        card.setField("userID", String.valueOf(prefs.getUserId()));
        // Saved through the manager's connection, so it needs the login that tabs() waited for.
        card.save(XMPPManager.getInstance(app).getConnection());
    }

    /** Shows the profile tab and returns its header (the request list's header view). */
    private View profileTab(TabActivity tabs) {
        tabs.findViewById(R.id.tv_tab_profile).performClick();
        ShadowLooper.idleMainLooper();
        ListView requests = (ListView) tabs.findViewById(R.id.lv_contact_request);
        // The profile header is the first header view of the contact-request list.
        return shadowOf(requests).getHeaderViews().get(0);
    }

    private EditProfileActivity editProfile(TabActivity tabs, View profile) {
        profile.findViewById(R.id.iv_edit).performClick();
        return follow(tabs, EditProfileActivity.class);
    }

    /** Saves the edit and hands its result to the profile tab. */
    private void save(TabActivity tabs, final EditProfileActivity edit) throws Exception {
        edit.findViewById(R.id.tv_common).performClick();
        // The save finishes the screen asynchronously after uploads, hence the wait.
        waitFor("profile saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not deliver results between activities, so the edit's result is passed
        // to the tabs here.
        shadowOf(tabs).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
    }

    /** This user's vCard as another user loads it. */
    private VCard vCard(Peer peer) throws Exception {
        VCard card = new VCard();
        // Loaded through the peer's connection by this user's XMPP id, so it shows what other
        // users see.
        card.load(peer.connection, prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX);
        return card;
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper one second, past the platform's long-press timeout, so the
        // long-press callback runs while the finger is down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The up event keeps the down time, so both events belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static int fileStatus(String path) throws Exception {
        // Answers 200 while the file is stored and 404 once it is deleted; the connection is
        // closed after the code is read.
        HttpURLConnection conn = FileTransferBase.getFileDownloadConn(path);
        int code = conn.getResponseCode();
        conn.disconnect();
        return code;
    }

    private static void typePasscode(Dialog dialog, String code) {
        // The four digit fields each take one character, so "1357" fills them with 1, 3, 5 and 7;
        // a code shorter than four characters makes substring throw.
        int[] fields = { R.id.et_passcode_one, R.id.et_passcode_two, R.id.et_passcode_three,
                R.id.et_passcode_four };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }
}
