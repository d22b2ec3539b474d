/*
 * Robolectric tests that drive the chat app end to end against a second XMPP client, the peer.
 * Each test signs a user in, opens the UI and exchanges Smack `Message` packets that carry the
 * app's properties. It then polls screen text, content-provider rows, notifications, alarms and
 * service intents until the expected state appears. Robolectric does not run started services by
 * itself, so `runStartedServices` pulls each queued start intent and builds that service.
 * `runStartedServices` records the connection that `OfflineMessageSentService` ran on in
 * `mConnectionServed`. `loggedIn` waits until the manager's live connection is that same object,
 * so a login counts as finished only once the offline sender has run on it.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.service.ContentObserverService;
import com.cyvevik.service.OfflineMessageSentService;
import com.cyvevik.xmpp.MyXMPPConnection;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Issue 8: text chat, auto-delete, delivery and read state, notifications, resending and the
 * background services, between the app (Asha) and a plain XMPP client (Bob) on the stand-in.
 */
public class ChatJobsTest extends AppTestBase {

    /** The connection that OfflineMessageSentService last ran on. */
    private Object mConnectionServed;

    /**
     * Incoming text while no chat is open is stored, listed, notified with a vibration and
     * acknowledged as delivered (`isRead` false). Opening the chat from the notification then
     * sends the read receipt. The user's answer goes out as `MT_CHAT`, and its row label moves
     * from Sent to Delivered to Read as the peer's receipts arrive.
     */
    @Test
    public void textIsNotifiedSentDeliveredAndRead() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");
        final Activity tabs = openTabs();

        // Bob writes while no chat is open: stored, listed in recent chats, notified
        final String bobsId = send(bob, AppConstants.MT_CHAT, "hi asha");
        // The text is matched inside double quotes, the way the recent-chats row shows it, so text
        // elsewhere on the screen does not satisfy the wait.
        waitFor("recent chats show Bob's text", () -> screen(tabs).contains("\"hi asha\""));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second notification for the same text would
        // keep this wait from passing.
        waitFor("notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("hi asha", shadowOf(notification).getContentText());
        // vibration is on until the settings turn it off
        final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator reports the length of the last vibration requested, here 200 ms.
        waitFor("vibration", () -> shadowOf(vibrator).getMilliseconds() == 200);
        // The delivered receipt is sent on arrival, before any chat is opened.
        waitFor("delivered receipt at Bob", () -> receipt(bob, bobsId, false));

        // the notification opens the chat, which shows the text and tells Bob it was read
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The chat is built from the intent saved in the notification's pending intent, as tapping
        // the notification would start it. Showing the message is what produces the read receipt.
        waitFor("read receipt at Bob", () -> receipt(bob, bobsId, true));
        assertTrue(screen(chat).contains("hi asha"));
        // Once the receipt has gone out, the incoming row's status is `MS_READ_AND_SENT`.
        assertEquals(AppConstants.MS_READ_AND_SENT, status(bobsId));

        // Asha answers: sent, then delivered and read as Bob reports it
        ((EditText) chat.findViewById(R.id.et_message)).setText("hello bob");
        // Sending reads the text from `et_message`, which was filled just above.
        chat.findViewById(R.id.tv_send).performClick();
        waitFor("text at Bob", () -> bob.message("hello bob") != null);
        final Message reply = bob.message("hello bob");
        assertEquals(AppConstants.MT_CHAT, reply.getProperty(AppConstants.XMP_MT));
        // `rowText` idles the looper on each poll, so posted status updates reach the row before
        // it is read.
        waitFor("shown sent", () -> rowText(chat, "hello bob").contains("Sent"));
        // Receipts name the reply by its packet id, which is what the app stored as `message_id`.
        // They are sent delivered first and read second, so each label can be seen in turn.
        sendReceipt(bob, reply.getPacketID(), false);
        waitFor("shown delivered", () -> rowText(chat, "hello bob").contains("Delivered"));
        sendReceipt(bob, reply.getPacketID(), true);
        waitFor("shown read", () -> rowText(chat, "hello bob").contains("Read"));
        assertEquals(AppConstants.MS_READ_AND_SENT, status(reply.getPacketID()));
        waitFor("recent chats show the answer", () -> screen(tabs).contains("\"hello bob\""));
    }

    /**
     * Auto-delete messages in both directions start a countdown once seen and are removed from the
     * provider and from the screen about thirty seconds later. `iv_lock` is tapped before sending
     * so that the answer goes out as `MT_CHAT_AUTO_DEL`.
     */
    @Test
    public void lockedTextsGoThirtySecondsAfterTheyAreSeen() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");
        final Activity tabs = openTabs();

        // Bob's locked text, opened from recent chats, is read at once
        final String bobsId = send(bob, AppConstants.MT_CHAT_AUTO_DEL, "burn this");
        waitFor("recent chats show it", () -> screen(tabs).contains("\"burn this\""));
        final ChatActivity chat = openFromRecentChats(tabs, "burn this");
        waitFor("read receipt at Bob", () -> receipt(bob, bobsId, true));

        // Asha's locked answer, read by Bob
        chat.findViewById(R.id.iv_lock).performClick();
        ((EditText) chat.findViewById(R.id.et_message)).setText("me too");
        chat.findViewById(R.id.tv_send).performClick();
        waitFor("locked text at Bob", () -> bob.message("me too") != null);
        final Message mine = bob.message("me too");
        assertEquals(AppConstants.MT_CHAT_AUTO_DEL, mine.getProperty(AppConstants.XMP_MT));
        sendReceipt(bob, mine.getPacketID(), true);
        // `countdown` is positive only while the row's auto-delete bar is visible, so this waits
        // until both rows have started counting.
        waitFor("both count down", () -> countdown(chat, "burn this") > 0 && countdown(chat, "me too") > 0);

        // Both `time_seen` values must be read now. `column` asserts that the row exists and would
        // fail once the rows are deleted.
        long bobsSeen = timeSeen(bobsId), mineSeen = timeSeen(mine.getPacketID());
        // The bar's progress is treated as elapsed seconds, so 15 means about half the thirty
        // seconds have passed.
        waitFor("half way", () -> countdown(chat, "me too") >= 15);
        // A single query checks both ids with `IN (?, ?)`, so the count reaches 0 only when both
        // rows are gone.
        waitFor("both deleted", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "message_id IN (?, ?)", bobsId, mine.getPacketID()) == 0);
        long now = System.currentTimeMillis();
        // Each row must have lived at least 29 000 ms after its `time_seen`. For example, a row
        // seen at t and removed at t + 30 000 passes, while one removed at t + 20 000 fails.
        assertTrue(now - bobsSeen >= 29000 && now - mineSeen >= 29000);
        waitFor("chat shows neither", () -> !screen(chat).contains("burn this") && !screen(chat).contains("me too"));
    }

    /**
     * Covers the header's online dot following the peer's presence, copying and confirmed deletion
     * from the long-press dialog, and a left swipe that shows message times only while the finger
     * is down.
     */
    @Test
    public void messagesAreCopiedDeletedAndTimedAndThePartnerDotFollowsPresence() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");
        final Activity tabs = openTabs();
        send(bob, AppConstants.MT_CHAT, "copy me");
        final String deletedId = send(bob, AppConstants.MT_CHAT, "delete me");
        waitFor("recent chats", () -> screen(tabs).contains("\"delete me\""));
        final ChatActivity chat = openFromRecentChats(tabs, "delete me");
        final TextView header = (TextView) chat.findViewById(R.id.tv_header);

        // the online dot follows Bob's presence
        bob.presence(Presence.Type.available, String.valueOf(prefs.getUserId()));
        // Index 0 of `getCompoundDrawables` is the left drawable of `tv_header`, where the online
        // dot is drawn.
        waitFor("online dot", () -> header.getCompoundDrawables()[0] != null);
        bob.presence(Presence.Type.unavailable, String.valueOf(prefs.getUserId()));
        waitFor("dot gone", () -> header.getCompoundDrawables()[0] == null);

        // long press: copy
        longPress(chat, "copy me");
        // The long press opens a dialog. Its copy option puts the text on the system clipboard as
        // the first item of the primary clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // long press: delete, confirmed
        longPress(chat, "delete me");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_message).performClick();
        // Delete opens a second dialog for confirmation, so the latest dialog is now that one and
        // `tv_ok` belongs to it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        waitFor("deleted", () -> !screen(chat).contains("delete me"));
        assertEquals(0, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "message_id = ?", deletedId));

        // a swipe to the left shows the times while the finger is down
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // The finger goes down at x=300, y=100 and moves 10 ms later to x=230, y=105. That is 70
        // px left against 5 px down, so it reads as a leftward swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 230, 105, 0));
        View time = row(chat, "copy me").findViewById(R.id.tv_message_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The assertion message is the shown text, and the pattern requires two adjacent digits
        // somewhere in it, as any clock time has.
        assertTrue(((TextView) time).getText().toString(), ((TextView) time).getText().toString().matches(".*\\d\\d.*"));
        // The times should hide again on `ACTION_UP`, after the looper runs what the gesture
        // posted.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 230, 105, 0));
        ShadowLooper.idleMainLooper();
        // The row is looked up again instead of reusing `time`, because the list may have rebound
        // its child views.
        assertEquals(View.GONE, row(chat, "copy me").findViewById(R.id.tv_message_time).getVisibility());
    }

    /**
     * Without network the connection is dropped, and reading, answering and a finished video
     * upload all wait. Once a login completes, the answer, the video and the pending read receipt
     * go out exactly once, and the waiting-read table is emptied.
     */
    @Test
    public void offlineMessagesAndReceiptsWaitAndGoOutOnReconnect() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");
        final Activity tabs = openTabs();
        final String bobsId = send(bob, AppConstants.MT_CHAT, "are you there");
        waitFor("recent chats", () -> screen(tabs).contains("\"are you there\""));

        // the network goes: the connection is dropped, reading and answering wait
        network(false);
        // `network(false)` idles the looper, so the app's connectivity receiver has already
        // dropped the connection.
        assertNull(XMPPManager.getInstance(app).getConnection());
        final ChatActivity chat = openFromRecentChats(tabs, "are you there");
        ((EditText) chat.findViewById(R.id.et_message)).setText("back soon");
        chat.findViewById(R.id.tv_send).performClick();
        // The answer cannot be sent, so its row shows Waiting instead of Sent.
        waitFor("shown waiting", () -> rowText(chat, "back soon").contains("Waiting"));
        // `MS_READ_NOT_SENT` means the message was read locally but the receipt could not go out.
        // It is queued as one row in the waiting-read-status table below.
        assertEquals(AppConstants.MS_READ_NOT_SENT, status(bobsId));
        assertEquals(1, count(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, "message_id = ?", bobsId));

        // a video whose upload finished while the chat was offline waits too
        File video = File.createTempFile("clip", ".m4v");
        video.deleteOnExit();
        Files.write(video.toPath(), new byte[4096]);
        // `tv_common` starts an activity for a result. The result is handed back with
        // `message_type` and `file_path` extras, as a finished upload would return them.
        chat.findViewById(R.id.tv_common).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("message_type", AppConstants.MT_VIDEO).putExtra("file_path", video.getPath()));
        // The video row should be stored as `MT_VIDEO` with status `MS_WAITING`, exactly once.
        waitFor("video waiting", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "message_type = ? AND message_status = ?", String.valueOf(AppConstants.MT_VIDEO),
                String.valueOf(AppConstants.MS_WAITING)) == 1);

        // the network comes back: login, then OfflineMessageSentService sends what waited
        network(true);
        // `loggedIn` returns only after `OfflineMessageSentService` has run on the new connection,
        // and that service is what sends the waiting items.
        loggedIn();
        waitFor("answer at Bob", () -> bob.message("back soon") != null);
        waitFor("video at Bob", () -> messageOfType(bob, AppConstants.MT_VIDEO) != null);
        // The video message's body ends with the file's extension, `.m4v`.
        assertTrue(messageOfType(bob, AppConstants.MT_VIDEO).getBody().endsWith(".m4v"));
        waitFor("read receipt at Bob", () -> receipt(bob, bobsId, true));
        waitFor("shown sent", () -> rowText(chat, "back soon").contains("Sent"));
        assertEquals(AppConstants.MS_READ_AND_SENT, status(bobsId));
        // A null selection counts every row, so the whole waiting-read table must now be empty.
        assertEquals(0, count(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, null));
        assertEquals(1, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "message_id = ? AND message_status = ?",
                bob.message("back soon").getPacketID(), String.valueOf(AppConstants.MS_SENT)));
        // A count of one confirms the waiting answer was not sent twice, once by the chat and once
        // by the offline service.
        assertEquals(1, countMessages(bob, "back soon"));
    }

    /**
     * After `ACTION_BOOT_COMPLETED` the contact observer and `XMPPMainSerivce` start, and the
     * service logs in and schedules a check by alarm. That alarm rebuilds a dropped connection.
     * Losing the network stops the service, and regaining it restarts the service and logs in
     * again.
     */
    @Test
    public void servicesKeepTheConnectionFromBootAndAcrossNetworkChanges() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");

        // after boot: the phone-book watcher and the XMPP service start, and the service logs in
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver synchronously before the started services
        // are inspected.
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<String>();
        // The started services are listed here without draining the queue, so `loggedIn` can still
        // run them afterwards.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(ContentObserverService.class.getName())
                && started.contains(XMPPMainSerivce.class.getName()));
        loggedIn();
        // it checks again in 10 s
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The service's check is an `AlarmManager` alarm whose operation is a pending intent for
        // `XMPPMainSerivce`.
        waitFor("alarm", () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(XMPPMainSerivce.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time must be more than 8000 ms ahead, which matches the 10 s check allowing
        // for time already spent.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 8000);

        // a dropped connection is made again at that check
        final XMPPManager manager = XMPPManager.getInstance(app);
        final MyXMPPConnection first = manager.getConnection();
        first.disconnect();
        // The manager itself notices the disconnect and clears its connection.
        waitFor("dropped", () -> manager.getConnection() == null);
        // Firing the alarm delivers its pending intent, which starts the service. `loggedIn` then
        // runs it, and the service reconnects.
        alarms.fireAlarm(alarm);
        loggedIn();
        // Reference inequality shows a new connection object was built instead of the old one
        // being reused.
        assertTrue(manager.getConnection() != first);

        // network lost: connection gone and the service stopped; back: it logs in again
        network(false);
        assertNull(manager.getConnection());
        List<String> stopped = new ArrayList<String>();
        // Drains every stopped-service intent, since other services may have been stopped along
        // with the XMPP one.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(XMPPMainSerivce.class.getName()));
        network(true);
        // `peekNextStartedService` leaves the intent queued, so `loggedIn` still runs that
        // service.
        assertEquals(XMPPMainSerivce.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        loggedIn();
        final String bobsId = send(bob, AppConstants.MT_CHAT, "still there?");
        // Storing a fresh incoming message proves the new connection actually receives packets.
        waitFor("Bob's text stored", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "message_id = ?", bobsId) == 1);
    }

    /**
     * A contact push for someone already in the stored phone book marks that person as a member
     * with an id and pin. It also posts a notification that opens `TabActivity`.
     */
    @Test
    public void pushOfAJoinedContactUpdatesItAndNotifies() throws Exception {
        signedInUser("Asha");
        openTabs();
        // a phone-book entry as the contact sync stores it; the push carries a 12-digit id
        String number = newNumber();
        String userId = COUNTRY_CODE + number;
        ContentValues contact = new ContentValues();
        contact.put("contact_id", 7);
        contact.put("name", "Ravi");
        contact.put("number", "+" + COUNTRY_CODE + number);
        // The contact's number is stored with a leading plus and the country code, while the
        // push's `ph` field carries only the local number.
        app.getContentResolver().insert(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, contact);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // `id` and `ph` are written as bare JSON numbers, not strings, while `image` and `pin` are
        // quoted.
        push.putExtra("payload", "{\"aps\":{\"alert\":\"Ravi joined\",\"type\":1,\"id\":" + userId + ",\"ph\":" + number
                + ",\"image\":\"profile/" + userId + ".jpg\",\"pin\":\"RAVI42\"}}");
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        // The broadcast may hand the work to a service, which Robolectric would not run without
        // this call.
        runStartedServices();
        // now a member (1), no longer one to invite (4)
        waitFor("contact updated", () -> count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                "user_id = ? AND pin = ? AND invitation_status = ?", userId, "RAVI42", "1") == 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ravi joined", shadowOf(notification).getContentText());
        assertEquals(TabActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ===================== helpers =====================

    /** Opens the app to its tabs and runs the services it starts, as Android would, until logged in. */
    private Activity openTabs() throws Exception {
        // `loggedIn` also runs the services that launching the tabs started.
        Activity tabs = follow(launch(), TabActivity.class);
        loggedIn();
        return tabs;
    }

    /** Waits for the login and for OfflineMessageSentService, which the login starts, to run. */
    private void loggedIn() throws Exception {
        // Every poll first runs any services started since the last poll, so a service that the
        // login itself starts still gets run inside the wait.
        final XMPPManager manager = XMPPManager.getInstance(app);
        waitFor("login", () -> {
            runStartedServices();
            // The check is by reference. After a reconnect the new connection differs from
            // `mConnectionServed` until `OfflineMessageSentService` runs again.
            return manager.getConnection() != null && manager.getConnection() == mConnectionServed;
        });
    }

    /** Runs every service the app started since the last call, as Android would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // `getNextStartedService` removes each intent as it returns it, so no service is run
        // twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // `asSubclass` throws `ClassCastException` if the started component is not a
            // `Service`.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (type == OfflineMessageSentService.class) {
                // The live connection is recorded before the service runs, matching what
                // `loggedIn` compares against.
                mConnectionServed = XMPPManager.getInstance(app).getConnection();
            }
            // `create` then `startCommand` with flags 0 and start id 1 mirrors the calls Android
            // makes to a started service.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Wifi goes or comes, and Android tells the app. */
    private void network(boolean up) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network stays available either way. Only the detailed state and the connected flag
        // follow `up`.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        // `CONNECTIVITY_ACTION` is broadcast and the looper idled, so the app's receiver runs
        // before this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the recent-chats row that shows the text and opens the chat it starts. */
    private ChatActivity openFromRecentChats(Activity tabs, String text) {
        ListView list = (ListView) tabs.findViewById(android.R.id.list);
        // The quotes limit the match to the recent-chats row that shows this text as its last
        // message.
        int position = position(list, "\"" + text + "\"");
        // `getChildAt` takes an index among the laid-out children, so the adapter position is
        // offset by the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // `follow` is given the tabs activity, which started the chat when its row was clicked.
        ChatActivity chat = follow(tabs, ChatActivity.class);
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /**
     * Calls the list's long-click listener directly instead of simulating a held touch, then idles
     * so the dialog it opens is shown.
     */
    private void longPress(ChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        int position = position(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Position of the shown row with the text, or -1. */
    private static int position(ListView list, String text) {
        // Only children currently laid out are searched, and the child index is turned into an
        // adapter position by adding `getFirstVisiblePosition`.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.screenText(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** The chat row that shows the text, or null. */
    private static View row(ChatActivity chat, String text) {
        // Idling first lets pending list updates bind before the rows are searched.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        int position = position(list, text);
        return position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(ChatActivity chat, String text) {
        View row = row(chat, text);
        // A missing row yields an empty string, so the `contains` checks in the waits simply keep
        // polling.
        return row == null ? "" : AppStart.screenText(row);
    }

    /** Seconds counted on the auto-delete bar of the row, 0 while it is hidden. */
    private static int countdown(ChatActivity chat, String text) {
        View row = row(chat, text);
        ProgressBar bar = row == null ? null : (ProgressBar) row.findViewById(R.id.pb_autodel_chat);
        // A visible bar at progress 0 returns 1, so a started countdown is never mistaken for a
        // hidden bar. For example, visible at 0 gives 1, visible at 12 gives 12, and hidden gives
        // 0.
        return bar != null && bar.getVisibility() == View.VISIBLE ? Math.max(bar.getProgress(), 1) : 0;
    }

    private static String screen(Activity activity) {
        ShadowLooper.idleMainLooper();
        return AppStart.screenText(activity.getWindow().getDecorView());
    }

    private int status(String messageId) {
        // Reads the stored status through `column` and narrows it to an int.
        return (int) column(messageId, "message_status");
    }

    private long timeSeen(String messageId) {
        return column(messageId, "time_seen");
    }

    /**
     * Reads one named column of the chat-message row with the given `message_id` as a long. It
     * fails the test if no such row exists, and it always closes the cursor.
     */
    private long column(String messageId, String name) {
        Cursor cursor = app.getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                new String[] { name }, "message_id = ?", new String[] { messageId }, null);
        try {
            assertTrue("no row " + messageId, cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /** Bob sends a message in the app's format to Asha; returns its id. */
    private String send(Peer peer, int messageType, String body) {
        // Messages are addressed to the signed-in user's id plus `XMPP_USER_SUFFIX` as chat type.
        // They carry the message type, sent time and group type as properties.
        Message message = new Message(prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX, Message.Type.chat);
        message.setBody(body);
        message.setProperty(AppConstants.XMP_MT, messageType);
        message.setProperty(AppConstants.XMP_SENT_TIME, System.currentTimeMillis());
        message.setProperty(AppConstants.XMP_GROUP_TYPE, AppConstants.TYPE_CHAT);
        peer.connection.sendPacket(message);
        return message.getPacketID();
    }

    /** Bob reports a message of Asha's delivered or read. */
    private void sendReceipt(Peer peer, String messageId, boolean isRead) {
        // A receipt has no body, only the target id and a Boolean read flag, where false means
        // delivered.
        Message message = new Message(prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX, Message.Type.chat);
        message.setProperty(AppConstants.XMP_MESSAGE_ID_FOR_READ, messageId);
        message.setProperty(AppConstants.XMP_READ_STATUS, isRead);
        peer.connection.sendPacket(message);
    }

    /** Whether the peer got a delivered or read receipt for its message. */
    private static boolean receipt(Peer peer, String messageId, boolean isRead) {
        for (Packet packet : peer.packets) {
            // The flag is compared as a Boolean object, and packets without the id property never
            // match, because `equals(null)` is false.
            if (messageId.equals(packet.getProperty(AppConstants.XMP_MESSAGE_ID_FOR_READ))
                    && Boolean.valueOf(isRead).equals(packet.getProperty(AppConstants.XMP_READ_STATUS))) {
                return true;
            }
        }
        return false;
    }

    private static Message messageOfType(Peer peer, int messageType) {
        for (Packet packet : peer.packets) {
            // The property was set from an int and is compared as an Integer. The first matching
            // packet is returned.
            if (packet instanceof Message && Integer.valueOf(messageType).equals(packet.getProperty(AppConstants.XMP_MT))) {
                return (Message) packet;
            }
        }
        return null;
    }

    /**
     * Counts every message packet whose body equals the text exactly, duplicates included.
     */
    private static int countMessages(Peer peer, String body) {
        int count = 0;
        for (Packet packet : peer.packets) {
            if (packet instanceof Message && body.equals(((Message) packet).getBody())) {
                count++;
            }
        }
        return count;
    }
}
