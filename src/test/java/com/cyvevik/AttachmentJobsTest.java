/*
 * Drives the chat screen end to end against a running XMPP server and an HTTP file server. Each
 * test signs the user in, creates a Peer, opens the conversation from the chat list, then sends or
 * receives an attachment and checks the bytes on the server and the packets the peer got. Child
 * activities are opened with follow(), and their results are handed back with returnResult() in
 * child-to-parent order. Gallery takes MediaStore's place, so camera output uris and gallery rows
 * resolve to real files. Payloads come from a seeded Random, so one size and seed always give the
 * same bytes to compare.
 */
package com.cyvevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AudioRecorder;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.croper.PlayVideoActivity;
import com.cyvevik.croper.VideoCaptureActivity;
import com.cyvevik.filetransfer.FileDownloadCustom;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Chat attachments between the app's user and a Peer: images, video, audio, contact cards and
 * locations, from ChatActivity and AddAttachmentActivity, through the file and XMPP stand-ins.
 * The other apps (camera, recorder, gallery, maps) are played the way Android hands them over.
 */
public class AttachmentJobsTest extends AppTestBase {

    /**
     * Base URL of the HTTP file server; open() prefixes every request path with it.
     */
    private static final String FILES = "https://files.example:8443";

    /**
     * Created fresh for each test in setUpDevice; galleryPhotos fills its rows and
     * takePhotoForTheStrip reads its scanned files.
     */
    private Gallery mGallery;

    /** A device with shared storage and its MediaStore. */
    @Before
    public void setUpDevice() {
        // Reports shared storage as mounted, so code that checks the storage state before writing
        // to DCIM or the gallery finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering Gallery under MediaStore.AUTHORITY sends the app's media queries and scan
        // calls to it.
        mGallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
    }

    @Test
    public void imagesFromCameraAndGalleryReachThePeerUnchanged() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        // The five gallery files hold bytes(20000 + i, 10 + i) for i = 0..4; the same pairs are
        // recomputed below as the expected content.
        List<File> gallery = galleryPhotos(5);
        // One camera photo of 30000 bytes with seed 1 goes into the strip first, so the picker can
        // add only four more before the strip holds five.
        byte[] photo = takePhotoForTheStrip(chat, 1);

        // the strip's "+" opens the multi-select gallery with the photo already chosen; the
        // fifth tick there would be the sixth image
        chat.findViewById(R.id.rs_iv_2).performClick();
        tapInDialog(R.id.tv_picker_gallery);
        MultiSelectImageGalleryActivity picker = follow(chat, MultiSelectImageGalleryActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.photo_gallery_gridview);
        for (int i = 0; i < 5; i++) {
            // performItemClick calls the grid's item listener as a tap would, with the laid-out
            // child, its position and its adapter id.
            grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        }
        // The expected toast is the resource string formatted with 5, the strip's maximum count.
        assertEquals(String.format(app.getString(R.string.err_cannot_select_more_images), 5),
                ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.done_button).performClick();
        // Done finishes the picker; returnResult checks that it is finishing and delivers its
        // result intent to the chat.
        returnResult(chat, picker);

        // locked: five auto-delete images
        chat.findViewById(R.id.iv_lock_image).performClick();
        chat.findViewById(R.id.tv_send_image).performClick();
        // received() filters by the XMP_MT property, so the hello message and other types are not
        // counted; exactly five auto-delete images must arrive.
        waitFor("five images at Bob", () -> received(bob, AppConstants.MT_IMAGE_AUTO_DEL).size() == 5);

        // Expected content: the camera photo plus gallery photos i = 0..3; the fifth tick (i = 4)
        // was refused, so that photo never left.
        Set<String> sent = new HashSet<String>();
        sent.add(digest(photo));
        for (int i = 0; i < 4; i++) {
            sent.add(digest(bytes(20000 + i, 10 + i)));
        }
        Set<String> got = new HashSet<String>();
        for (Message image : received(bob, AppConstants.MT_IMAGE_AUTO_DEL)) {
            // Each body is a file-server path; comparing sets of SHA-256 digests ignores the order
            // in which the images arrived.
            got.add(digest(fetch(image.getBody())));
        }
        assertEquals(sent, got);
        // previews and thumbnails left the user's photos as they were
        for (int i = 0; i < 5; i++) {
            // A byte-for-byte comparison, so any in-place resize or re-encode of the source files
            // fails here.
            assertArrayEquals(bytes(20000 + i, 10 + i), Files.readAllBytes(gallery.get(i).toPath()));
        }
        // Polls the provider until five rows for this peer have the auto-delete image type and the
        // sent status.
        waitFor("rows sent", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "group_or_chat_id = ? AND message_type = ? AND message_status = ?", bob.userId,
                String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL), String.valueOf(AppConstants.MS_SENT)) == 5);
    }

    @Test
    public void receivedImagesDownloadOnceAndOpenInThePager() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        // Two payloads with different sizes and seeds, so a swapped or mixed-up download shows up
        // as a mismatch.
        byte[] first = bytes(40000, 2), second = bytes(25000, 3);
        // The file is put on the server first; the peer then sends a message whose body is that
        // path, and the returned packet id is the row's message_id.
        String firstId = sendFile(bob, upload(first, ".jpg"), AppConstants.MT_IMAGE, 0);
        String secondId = sendFile(bob, upload(second, ".jpg"), AppConstants.MT_IMAGE, 0);

        // downloaded() returns the message column, which holds the local file path once the
        // download is done; its bytes must equal the uploaded ones.
        assertArrayEquals(first, Files.readAllBytes(new File(downloaded(chat, firstId)).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(downloaded(chat, secondId)).toPath()));
        assertNotNull(((ImageView) shown(chat, secondId).findViewById(R.id.iv_image_thumb)).getDrawable());
        // the rows keep being bound while the chat is open: the check finds the downloaded file
        String path = column(secondId, "server_file_url");
        // checkIfDownload maps the server path to a local path; equality with the message column
        // means it finds the file already downloaded.
        assertEquals(column(secondId, "message"), FileDownloadCustom.checkIfDownload(app, path));

        shown(chat, secondId).findViewById(R.id.vw_common_chat_content).performClick();
        // The header reads position and total among the chat's images: the second of two.
        FullImagePagerActivity pager = follow(chat, FullImagePagerActivity.class);
        assertEquals("2 of 2", ((TextView) pager.findViewById(R.id.tv_header)).getText().toString());
        pager.finish();
        // tapped again, but the image goes (as an auto-delete image does) before the pager shows
        shown(chat, secondId).findViewById(R.id.vw_common_chat_content).performClick();
        // The row is deleted after the tap but before follow() builds the pager, so the pager's
        // own query finds only one image.
        app.getContentResolver().delete(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "message_id = ?",
                new String[] { secondId });
        pager = follow(chat, FullImagePagerActivity.class);
        assertEquals("1 of 1", ((TextView) pager.findViewById(R.id.tv_header)).getText().toString());
        pager.finish();

        // a file not on the server yet: the download fails, and redraws don't try it again
        String late = "transfer/p" + System.nanoTime() + ".jpg";
        // Nothing is stored at this path yet, so the app's download attempt cannot succeed.
        String lateId = sendFile(bob, late, AppConstants.MT_IMAGE, 0);
        // Waits for message_status to read "7", the value the row takes here once the download has
        // failed.
        waitFor("failed download", () -> "7".equals(column(lateId, "message_status")));
        // The file now exists on the server. The next two seconds of looper idling show that
        // redraws alone do not retry, because the status stays "7".
        upload(late, first);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("7", column(lateId, "message_status"));
        // a tap tries again
        shown(chat, lateId).findViewById(R.id.vw_common_chat_content).performClick();
        // A tap on the failed row starts the download again, and this time the uploaded bytes
        // arrive.
        assertArrayEquals(first, Files.readAllBytes(new File(downloaded(chat, lateId)).toPath()));
    }

    @Test
    public void recordedVideoIsSentAndTheReceiverPlaysIt() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        // Registers a handler for the video-capture action, so resolving the app's camera intent
        // finds an activity to start.
        handledBySomeApp(MediaStore.ACTION_VIDEO_CAPTURE);

        AddAttachmentActivity attach = openAttachments(chat);
        attach.findViewById(R.id.tv_videos).performClick();
        VideoCaptureActivity capture = follow(attach, VideoCaptureActivity.class);
        byte[] video = bytes(300000, 4);
        // Plays the camera app's output: a file written under DCIM whose uri becomes the result's
        // data.
        File recorded = recordedVideo(video);
        // The capture activity's pending for-result request; answering it with RESULT_OK and the
        // file uri plays the camera app returning.
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        // Results go up the chain in order: capture to the attachment menu, then the menu to the
        // chat; each child must already be finishing.
        returnResult(attach, capture);
        returnResult(chat, attach);

        waitFor("video at Bob", () -> received(bob, AppConstants.MT_VIDEO).size() == 1);
        String path = received(bob, AppConstants.MT_VIDEO).get(0).getBody();
        // The server path ends in .m4v although the recorded file is .mp4; the path is the
        // assertion message when this fails.
        assertTrue(path, path.endsWith(".m4v"));
        assertArrayEquals(video, fetch(path));

        // Bob sends it back: Asha's phone downloads it and a tap plays it
        String id = sendFile(bob, path, AppConstants.MT_VIDEO, 0);
        String local = downloaded(chat, id);
        shown(chat, id).findViewById(R.id.vw_common_chat_content).performClick();
        PlayVideoActivity player = follow(chat, PlayVideoActivity.class);
        // The player is handed the downloaded local path through its localFilePath extra.
        assertEquals(local, player.getIntent().getStringExtra("localFilePath"));
        assertArrayEquals(video, Files.readAllBytes(new File(local).toPath()));
        // Not finishing means the player stayed open with the file it was given.
        assertFalse(player.isFinishing());
    }

    @Test
    public void voiceClipStopsAtThirtySecondsAndBothSidesPlayIt() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every MediaPlayer the app creates is recorded, so the last list element is the player
        // the latest tap made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AddAttachmentActivity attach = openAttachments(chat);
        attach.findViewById(R.id.tv_voice).performClick();
        returnResult(chat, attach);
        chat.findViewById(R.id.iv_record_audio).performClick();
        // the microphone's part: the clip lands in the recorder's file
        String clipPath = AudioRecorder.getInstance(app).getmFileName();
        byte[] voice = bytes(24000, 5);
        Files.write(new File(clipPath).toPath(), voice);
        // Advances the main looper's clock by 40 seconds, past the 30-second cap, so the timer
        // must show "00:30" and no more.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals("00:30", ((TextView) chat.findViewById(R.id.tv_time_audio)).getText().toString());
        // listened to before it goes: the length stays in seconds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipPath), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A second tap on the record button, then the attach button, sends the recorded clip.
        chat.findViewById(R.id.iv_record_audio).performClick();
        chat.findViewById(R.id.tv_attach_audio).performClick();

        waitFor("clip at Bob", () -> received(bob, AppConstants.MT_AUDIO).size() == 1);
        Message clip = received(bob, AppConstants.MT_AUDIO).get(0);
        assertArrayEquals(voice, fetch(clip.getBody()));
        // The duration travels as an XMPP property and is compared as the integer 30.
        assertEquals(30, clip.getProperty(AppConstants.XMP_MEDIA_DURATION));

        // Asha plays her clip; Bob's copy comes back, downloads and plays too
        shown(chat, clip.getPacketID()).findViewById(R.id.iv_audio_state).performClick();
        // Playing the user's own clip uses the local recording path, not a server download.
        assertEquals(DataSource.toDataSource(clipPath), players.get(players.size() - 1).getDataSource());
        // The clip comes back from the peer with the same server path and a 30-second duration, so
        // it goes through the download path.
        String id = sendFile(bob, clip.getBody(), AppConstants.MT_AUDIO, 30);
        String local = downloaded(chat, id);
        assertArrayEquals(voice, Files.readAllBytes(new File(local).toPath()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(30000, 0));
        shown(chat, id).findViewById(R.id.vw_common_chat_content).performClick();
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(local), played.getDataSource());
        // Fires the prepared callback that a real player would send asynchronously; the app's
        // listener then starts playback, hence STARTED.
        played.invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }

    @Test
    public void contactCardsOpenAProfileOrAskForThePin() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        final Peer carol = peer("Carol");
        ChatActivity chat = openChatWith(bob);

        // Bob passes on Carol's card; Asha does not know her, so a tap asks for her PIN
        Message card = toUser(carol.name, AppConstants.MT_CONTACT);
        card.setProperty(AppConstants.XMP_CONTACT_NAME, carol.name);
        card.setProperty(AppConstants.XMP_CONTACT_PIN, carol.pin);
        card.setProperty(AppConstants.XMP_CONTACT_ID, carol.userId);
        bob.connection.sendPacket(card);
        // The third user is not yet a PIN contact, so the tap sends her a subscribe presence
        // rather than opening a profile.
        shown(chat, card.getPacketID()).findViewById(R.id.vw_common_chat_content).performClick();
        waitFor("request at Carol", () -> presence(carol, Presence.Type.subscribe) != null);
        // Her subscribed answer to the user's id should turn her into a row in the PIN contacts
        // table, which the next wait polls.
        carol.presence(Presence.Type.subscribed, String.valueOf(prefs.getUserId()));
        waitFor("Carol is a PIN friend", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                "user_id = ?", carol.userId) == 1);
        // With the contact stored, the same tap now opens her profile.
        shown(chat, card.getPacketID()).findViewById(R.id.vw_common_chat_content).performClick();
        UserProfileActivity profile = follow(chat, UserProfileActivity.class);
        // screenText collects the texts of shown views; the profile must display her PIN
        // somewhere.
        assertTrue(AppStart.screenText(profile.getWindow().getDecorView()).contains(carol.pin));
        // the chat screen's own handler of a tapped row opens the same profile
        chat.onItemClick(shown(chat, card.getPacketID()), 0, 0);
        profile = follow(chat, UserProfileActivity.class);
        assertEquals(carol.pin, ((TextView) profile.findViewById(R.id.tv_pin)).getText().toString());

        // Asha sends Carol's card to Bob (Bob himself is not offered)
        AddAttachmentActivity attach = openAttachments(chat);
        attach.findViewById(R.id.tv_contacts).performClick();
        PickContactActivity pick = follow(attach, PickContactActivity.class);
        final ListView contacts = (ListView) pick.findViewById(R.id.lv_pin_contacts);
        // The list fills in later, so the test waits for a laid-out child before checking the
        // count.
        waitFor("PIN friends", () -> contacts.getChildCount() > 0);
        // Only one entry: the peer the chat is with is left out, leaving the third user alone.
        assertEquals(1, contacts.getCount());
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getItemIdAtPosition(0));
        // The shared bottom button confirms the chosen contact.
        pick.findViewById(R.id.tv_common).performClick();
        returnResult(attach, pick);
        returnResult(chat, attach);

        waitFor("card at Bob", () -> received(bob, AppConstants.MT_CONTACT).size() == 1);
        Message sent = received(bob, AppConstants.MT_CONTACT).get(0);
        // The outgoing card uses the same layout as the incoming one: name as body, PIN and id as
        // properties.
        assertEquals(carol.name, sent.getBody());
        assertEquals(carol.pin, sent.getProperty(AppConstants.XMP_CONTACT_PIN));
        assertEquals(carol.userId, sent.getProperty(AppConstants.XMP_CONTACT_ID));
    }

    @Test
    public void currentLocationIsSentAndATapOpensAMap() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and holds a last known location of 12.5, 77.25, stamped with the current
        // time, for the app to read.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        AddAttachmentActivity attach = openAttachments(chat);
        attach.findViewById(R.id.tv_location).performClick();
        // Runs queued main-looper work before the attachment menu's result is handed back.
        ShadowLooper.idleMainLooper();
        returnResult(chat, attach);
        waitFor("location at Bob", () -> received(bob, AppConstants.MT_LOCATION).size() == 1);
        // The location travels as "latitude_longitude" in the body.
        assertEquals("12.5_77.25", received(bob, AppConstants.MT_LOCATION).get(0).getBody());

        // Bob shares it back; Asha's tap hands it to a maps app
        Message location = toUser("12.5_77.25", AppConstants.MT_LOCATION);
        bob.connection.sendPacket(location);
        shown(chat, location.getPacketID()).findViewById(R.id.vw_common_chat_content).performClick();
        // The tap must start a view intent rather than an app activity, so the next started intent
        // is read straight from the chat.
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        // The underscore pair from the body becomes the comma-separated query "q=12.5,77.25" of a
        // geo uri.
        assertTrue(map.getDataString(), map.getDataString().endsWith("q=12.5,77.25"));
    }

    @Test
    public void deletingASentFileRemovesItFromTheFileServer() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        ChatActivity chat = openChatWith(bob);
        // Seed 6 gives a photo unlike the other tests' payloads; without the lock it goes out as a
        // plain MT_IMAGE.
        takePhotoForTheStrip(chat, 6);
        chat.findViewById(R.id.tv_send_image).performClick();
        waitFor("image at Bob", () -> received(bob, AppConstants.MT_IMAGE).size() == 1);
        final Message image = received(bob, AppConstants.MT_IMAGE).get(0);
        // Confirms that the file exists on the server before the delete, so the later null really
        // comes from the deletion.
        assertNotNull(fetch(image.getBody()));

        // row() is called again on each poll because the bound view can change; the status tag
        // must equal MS_SENT.
        waitFor("shown as sent", () -> row(chat, image.getPacketID()) != null
                && Integer.valueOf(AppConstants.MS_SENT).equals(row(chat, image.getPacketID()).getTag(R.id.id_messageStatus)));
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        View row = row(chat, image.getPacketID());
        int position = list.getPositionForView(row);
        // a long press on the row, Delete, OK
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        // The first dialog offers Delete; the second asks to confirm with OK.
        tapInDialog(R.id.tv_delete_message);
        tapInDialog(R.id.tv_ok);
        // fetch returns null on any non-200 reply, so this polls until the server no longer serves
        // the file.
        waitFor("gone from the file server", () -> fetch(image.getBody()) == null);
        assertEquals(0, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "message_id = ?", image.getPacketID()));
    }

    @Test
    public void oversizedVideoNamesTheRealLimit() throws Exception {
        // No sign-in is needed: the menu is built alone with only a friendId extra.
        AddAttachmentActivity attach = Robolectric.buildActivity(AddAttachmentActivity.class,
                new Intent(app, AddAttachmentActivity.class).putExtra("friendId", 1L)).setup().get();
        handledBySomeApp(MediaStore.ACTION_VIDEO_CAPTURE);
        attach.findViewById(R.id.tv_videos).performClick();
        VideoCaptureActivity capture = follow(attach, VideoCaptureActivity.class);
        // One byte over the limit: VIDEO_SIZE_LIMIT_MB * 1024 * 1024 + 1; for example a limit of
        // 10 gives 10485761 bytes.
        File recorded = recordedVideo(new byte[(int) (VideoCaptureActivity.VIDEO_SIZE_LIMIT_MB * 1024 * 1024) + 1]);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        returnResult(attach, capture);
        // The toast must name the limit constant itself, in megabytes.
        assertEquals("Video size exceeds the maximum limit of " + VideoCaptureActivity.VIDEO_SIZE_LIMIT_MB + " mb.",
                ShadowToast.getTextOfLatestToast());
        // The menu finishes canceled, so the chat would get no video to send.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attach).getResultCode());
    }

    // --- the user's side ---

    /** Bob says hello; the user opens the conversation from the chat list. */
    private ChatActivity openChatWith(Peer peer) throws Exception {
        final Activity tabs = follow(launch(), TabActivity.class);
        final XMPPManager manager = XMPPManager.getInstance(app);
        // The peer's hello goes out only once the app's connection is authenticated, so the app is
        // online to receive it.
        waitFor("login", () -> manager.getConnection() != null && manager.getConnection().isAuthenticated());
        peer.connection.sendPacket(toUser("hello from " + peer.name, AppConstants.MT_CHAT));
        final ListView chats = (ListView) tabs.findViewById(android.R.id.list);
        waitFor("chat row", () -> chats.getChildCount() > 0);
        // The hello creates the only conversation, so the test relies on it being at position 0.
        chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
        return follow(tabs, ChatActivity.class);
    }

    private AddAttachmentActivity openAttachments(ChatActivity chat) {
        // In the chat, the shared bottom button opens the attachment menu.
        chat.findViewById(R.id.tv_common).performClick();
        return follow(chat, AddAttachmentActivity.class);
    }

    /**
     * Attach → photos → camera: the camera app writes its picture to the file it was handed. The
     * photo then waits in the chat's five-slot strip.
     */
    private byte[] takePhotoForTheStrip(ChatActivity chat, int seed) throws Exception {
        handledBySomeApp(MediaStore.ACTION_IMAGE_CAPTURE);
        AddAttachmentActivity attach = openAttachments(chat);
        attach.findViewById(R.id.tv_photos).performClick();
        tapInDialog(R.id.tv_picker_camera);
        Intent camera = shadowOf(attach).getNextStartedActivityForResult().intent;
        File output = mGallery.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] photo = bytes(30000, seed);
        // Writing the bytes into that file is the camera app's part.
        Files.write(output.toPath(), photo);
        // The camera returns no data intent, so the app must read the file it handed over.
        shadowOf(attach).receiveResult(camera, Activity.RESULT_OK, null);
        returnResult(chat, attach);
        // The strip becomes visible once a photo waits in it.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_chat_image).getVisibility());
        return photo;
    }

    /** Hands a finished child's result to the activity that started it, as Android does. */
    private static void returnResult(Activity parent, Activity child) {
        // A child that is not finishing means the user's action did not complete, and delivering a
        // result would hide that.
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        // receiveResult finds the pending request by the child's start intent and passes the
        // result code and data to the parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Runs work that the parent posted while handling the result.
        ShadowLooper.idleMainLooper();
    }

    private static void tapInDialog(int id) {
        // The latest dialog is the one most recently shown, so calls must follow the order in
        // which dialogs appear.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** An app that answers the action (camera, video recorder) is installed. */
    private void handledBySomeApp(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // A bare intent with the action now resolves to this activity info, so the app's check for
        // a capable app passes.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** A video the camera app recorded. */
    private static File recordedVideo(byte[] bytes) throws Exception {
        // nanoTime keeps names unique between calls within a run.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "VID_" + System.nanoTime() + ".mp4");
        // DCIM may not exist in a fresh sandbox, so it is created before the write.
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), bytes);
        return video;
    }

    /** Photos in the device's gallery: files in DCIM and their MediaStore rows. */
    private List<File> galleryPhotos(int count) throws Exception {
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dcim.mkdirs();
        List<File> photos = new ArrayList<File>();
        for (int i = 0; i < count; i++) {
            File photo = new File(dcim, "IMG_" + System.nanoTime() + ".jpg");
            Files.write(photo.toPath(), bytes(20000 + i, 10 + i));
            photos.add(photo);
            // Each path becomes a Gallery row: the second photo gets _id 2 and its absolute path
            // as _data.
            mGallery.mPaths.add(photo.getAbsolutePath());
        }
        return photos;
    }

    /** The chat row of a message once it is bound; the user scrolls to it. */
    private View row(ChatActivity chat, String messageId) {
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Looks first among the laid-out children, matching the message id tag set when a row
            // is bound.
            if (messageId.equals(list.getChildAt(i).getTag(R.id.id_messageId))) {
                return list.getChildAt(i);
            }
        }
        // Not laid out: finds the adapter position whose id equals the provider's _id and scrolls
        // there. It still returns null, so the next poll of shown() picks up the row after layout;
        // a missing row skips the loop.
        String rowId = column(messageId, "_id");
        for (int position = 0; rowId != null && position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == Long.parseLong(rowId)) {
                list.setSelection(position);
            }
        }
        return null;
    }

    private View shown(final ChatActivity chat, final String messageId) throws Exception {
        // Polls until row() sees the bound view, then looks it up once more to return it.
        waitFor("row of " + messageId, () -> row(chat, messageId) != null);
        return row(chat, messageId);
    }

    /** Waits until the open chat has downloaded a received file; its local path. */
    private String downloaded(ChatActivity chat, final String messageId) throws Exception {
        // the row then holds the local path (and goes on from downloaded to read)
        waitFor("download of " + messageId, () -> row(chat, messageId) != null
                && !"".equals(row(chat, messageId).getTag(R.id.id_fileLocalPath)));
        // After the download, the message column holds the local file path.
        return column(messageId, "message");
    }

    private String column(String messageId, String column) {
        Cursor cursor = app.getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                new String[] { column }, "message_id = ?", new String[] { messageId }, null);
        try {
            // Null when no row has that message id, as after a delete.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private String myJid() {
        // The app user's jid is the stored user id followed by the server suffix, the same form as
        // Peer.jid().
        return prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX;
    }

    // --- the other side ---

    /** Messages of a type that the peer received from the app. */
    private static List<Message> received(Peer peer, int messageType) {
        List<Message> messages = new ArrayList<Message>();
        for (Packet packet : peer.packets) {
            // Messages without a body are skipped, and the boxed type is compared with equals, so
            // a missing XMP_MT property never matches.
            if (packet instanceof Message && ((Message) packet).getBody() != null
                    && Integer.valueOf(messageType).equals(packet.getProperty(AppConstants.XMP_MT))) {
                messages.add((Message) packet);
            }
        }
        return messages;
    }

    private static Presence presence(Peer peer, Presence.Type type) {
        for (Packet packet : peer.packets) {
            // Returns the first presence of that type in arrival order, or null.
            if (packet instanceof Presence && ((Presence) packet).getType() == type) {
                return (Presence) packet;
            }
        }
        return null;
    }

    /** A chat message to the app's user in the app's format (servers.md B.6). */
    private Message toUser(String body, int messageType) {
        Message message = new Message(myJid(), Message.Type.chat);
        message.setBody(body);
        // Sets the type, send time and chat group type properties that the other helpers here also
        // set on app-format messages.
        message.setProperty(AppConstants.XMP_MT, messageType);
        message.setProperty(AppConstants.XMP_SENT_TIME, System.currentTimeMillis());
        message.setProperty(AppConstants.XMP_GROUP_TYPE, AppConstants.TYPE_CHAT);
        return message;
    }

    /** The peer sends a file message whose body is the file-server path; its message id. */
    private String sendFile(Peer peer, String path, int messageType, int duration) {
        Message message = toUser(path, messageType);
        if (messageType == AppConstants.MT_IMAGE) {
            // Image messages carry an inline thumbnail property: 600 seeded bytes encoded in
            // Base64 without line breaks.
            message.setProperty(AppConstants.XMP_THUMB_IMAGE, Base64.encodeToString(bytes(600, 1), Base64.NO_WRAP));
        }
        // The duration is always set: 0 for images and videos here, seconds for audio.
        message.setProperty(AppConstants.XMP_MEDIA_DURATION, duration);
        peer.connection.sendPacket(message);
        // The test treats this packet id as the message_id of the row the app stores.
        return message.getPacketID();
    }

    /** Stores bytes on the file stand-in under a new transfer path, as a peer's upload does. */
    private static String upload(byte[] bytes, String extension) throws Exception {
        // nanoTime gives each upload a new path under transfer/.
        return upload("transfer/p" + System.nanoTime() + extension, bytes);
    }

    private static String upload(String path, byte[] bytes) throws Exception {
        HttpURLConnection conn = open("/upload");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The file_key header names the server path; the request body is the raw bytes.
        conn.setRequestProperty("file_key", path);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
        return path;
    }

    /** What the file stand-in holds at a path, null when it holds nothing. */
    private static byte[] fetch(String path) throws Exception {
        HttpURLConnection conn = open("/get/" + path);
        try {
            // Any non-200 status counts as absent, which the deletion test waits for.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(FILES + path).openConnection();
        // Every request, upload or get, carries the api_key and api_secret headers.
        conn.setRequestProperty("api_key", "YOUR_API_KEY");
        conn.setRequestProperty("api_secret", "YOUR_API_SECRET");
        return conn;
    }

    private static String digest(byte[] bytes) throws Exception {
        // Hex of the SHA-256 as an unsigned BigInteger; leading zeros drop but do so the same way
        // on both sides, so set comparisons hold. Null input gives null.
        return bytes == null ? null : new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(bytes)).toString(16);
    }

    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        // Seeding makes the content repeatable, so the same size and seed recomputes the expected
        // bytes later.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Stand-in for the device's MediaStore: the images table (_id, _data of the gallery photos),
     * and the file scan that gives a shared file a media uri (Android does it to a camera
     * intent's file uri).
     */
    public static class Gallery extends ContentProvider {
        /**
         * mPaths are the gallery's image rows; mScanned holds the files passed to call(), in
         * order, and each one's 1-based index is its uri id.
         */
        final List<String> mPaths = new ArrayList<String>();
        final List<String> mScanned = new ArrayList<String>();

        /** The file behind a media uri from the scan. */
        File file(Uri uri) {
            // The uri's last segment is the 1-based scan index, hence the minus one.
            return new File(mScanned.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < mPaths.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    // A _data column gets the file path, and any other requested column gets i + 1
                    // as the id; projection {_id, _data} for the second photo gives {2L, path}.
                    row[column] = MediaStore.Images.Media.DATA.equals(projection[column]) ? mPaths.get(i) : (Object) (i + 1L);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the argument as a scanned file whatever the method name, and answers with a
            // media uri numbered by the new count.
            mScanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + mScanned.size()));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every uri as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
