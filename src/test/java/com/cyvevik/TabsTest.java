/*
 * Exercises the tab screen of a signed-in user against the XMPP server. Peers made through the
 * base class send messages, presences and vCards. openTabs registers PhoneBook as the phone's
 * contacts provider, opens the launcher, follows it to TabActivity and runs the services it asked
 * for, so the contact sync and the chat listeners are live. Each test changes data on the server
 * or in the phone book, waits until the app's content provider or a list reflects it, then acts on
 * rows its adapters bind. Screens the app starts are checked by their intent or brought up with
 * follow.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.NearbyUsersBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.network.asynctask.Solr;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The main tabs after sign-up: recent chats, contacts (phone book, PIN friends, favourites),
 * the Profile tab, the More menu and a user's profile.
 */
public class TabsTest extends AppTestBase {

    /**
     * Two peers write to the user. Rows are ordered by latest message and titled from vCards,
     * search filters by name, a tap opens the chat, and a long press deletes the conversation.
     */
    @Test
    public void recentChatsListSearchOpenAndDelete() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        TabActivity tabs = openTabs();
        final ListView list = listIn(tabs, AppConstants.TAG_CHAT_FRAGMENT);
        send(bob, "hi from bob");
        // Waits for Bob's row before Carl writes, so Carl's chat is the newer one.
        waitFor("Bob's chat", () -> list.getAdapter().getCount() == 1);
        send(carl, "hi from carl");
        send(carl, "carl again");

        // the latest chat first, with its last message; names come from the vCards
        waitFor("Carl's chat", () -> list.getAdapter().getCount() == 2
                && "\"carl again\"".equals(text(row(list, 0), R.id.tv_last_chat))
                && "Carl".equals(text(row(list, 0), R.id.tv_name)) && "Bob".equals(text(row(list, 1), R.id.tv_name)));
        View carlRow = row(list, 0);
        // Carl's row shows its unread marker.
        assertEquals(View.VISIBLE, carlRow.findViewById(R.id.tv_unread_message_indicator_row_recent).getVisibility());
        // The chat badge counts unread messages: one from Bob plus two from Carl gives 3.
        waitFor("unread count", () -> "3".equals(text(tabs.getWindow().getDecorView(), R.id.tv_badge_chat)));

        ((EditText) tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_CHAT_FRAGMENT).getView()
                .findViewById(R.id.et_search)).setText("bo");
        // Typing "bo" leaves only Bob's row.
        waitFor("search", () -> list.getAdapter().getCount() == 1);
        View bobRow = row(list, 0);
        assertEquals("Bob", text(bobRow, R.id.tv_name));

        // Tapping the row starts ChatActivity with the friend's id as a long extra and the shown
        // name.
        list.performItemClick(bobRow, 0, list.getAdapter().getItemId(0));
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Long.parseLong(bob.userId), chat.getLongExtra("friendId", 0));
        assertEquals("Bob", chat.getStringExtra("show_name"));

        // Calls the long-click listener directly, then confirms in the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, bobRow, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Both the conversation row and its stored messages are removed for Bob's id.
        assertEquals(0, count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, "group_or_chat_id = ?", bob.userId));
        assertEquals(0, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "group_or_chat_id = ?", bob.userId));
        // Only Carl's two unread messages remain in the badge.
        waitFor("badge after delete", () -> "2".equals(text(tabs.getWindow().getDecorView(), R.id.tv_badge_chat)));
    }

    /**
     * Phone-book entries are matched to members by number. Members get a star and open chats,
     * while the others get an SMS invite that turns to Pending once it is sent.
     */
    @Test
    public void phoneContactsMarkMembersStarAndInviteTheOthers() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        // Bob has a photo and Carl none; the sync reads Bob's vCard first
        VCard card = new VCard();
        // Loads Bob's own vCard, adds an avatar path and saves it back before the tabs open.
        card.load(bob.connection);
        card.setField("avatar", "profile/" + bob.userId + ".jpg");
        card.save(bob.connection);
        String doraNumber = newNumber();
        TabActivity tabs = openTabs();
        addToPhoneBook("Bob Phone", bob);
        addToPhoneBook("Carl Phone", carl);
        addToPhoneBook("Dora", doraNumber);
        addToPhoneBook("Fay", newNumber());
        phoneBookChanged();
        // invitation_status 1 marks a phone contact matched to a member. Of the four entries, Bob
        // and Carl are the two members.
        waitFor("members marked", () -> count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                "invitation_status = ?", "1") == 2);
        // The sync copies Bob's avatar path. Carl has none, so his image_url stays NULL.
        assertEquals(1, count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, "user_id = ? AND image_url = ?",
                bob.userId, "profile/" + bob.userId + ".jpg"));
        assertEquals(1, count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, "user_id = ? AND image_url IS NULL",
                carl.userId));

        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        final ListView list = contactPage(tabs, 0);
        // The page's adapter is set later, so the wait first checks that it is not null.
        waitFor("four contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Rows are expected in the order Bob Phone, Carl Phone, Dora, Fay.
        View bobRow = row(list, 0);
        assertEquals("Bob Phone", text(bobRow, R.id.tv_name));
        // A member's row hides the invite button and shows the star.
        assertEquals(View.GONE, bobRow.findViewById(R.id.tv_send_invite).getVisibility());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.iv_favorite).getVisibility());
        View doraRow = row(list, 2);
        assertEquals("Dora", text(doraRow, R.id.tv_name));
        assertEquals("Invite", text(doraRow, R.id.tv_send_invite));

        // a member opens a chat
        list.performItemClick(bobRow, 0, 0);
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Long.parseLong(bob.userId), chat.getLongExtra("friendId", 0));

        // the star flips the favourite flag
        int before = favourite(carl.userId);
        row(list, 1).findViewById(R.id.iv_favorite).performClick();
        assertEquals(1 - before, favourite(carl.userId));

        // the others get an SMS invite and turn pending once it is sent
        doraRow.findViewById(R.id.tv_send_invite).performClick();
        // Confirming the dialog sends the invite through SmsManager, which Robolectric records.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The address is the country code 91 followed by the number, without a plus.
        assertEquals("91" + doraNumber, sms.getDestinationAddress());
        assertEquals(app.getString(R.string.txt_sms_invitation), sms.getText());
        // Firing the sent PendingIntent with RESULT_OK reports the send as successful.
        sms.getSentIntent().send(Activity.RESULT_OK);
        waitFor("pending", () -> "Pending".equals(text(row(list, 2), R.id.tv_send_invite)));
        // invitation_status 0 means pending. The leading % lets LIKE match the stored number
        // whatever prefix it carries.
        assertEquals(1, count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, "number LIKE ? AND invitation_status = ?",
                "%" + doraNumber, "0"));

        // a second invite: one toast, from its own result only
        int toasts = ShadowToast.shownToastCount();
        row(list, 3).findViewById(R.id.tv_send_invite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        waitFor("Fay pending", () -> "Pending".equals(text(row(list, 3), R.id.tv_send_invite)));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // a contact without a number can't be sent an SMS
        ContentValues noNumber = new ContentValues();
        // A row written straight into the app's provider with only a name has no number.
        noNumber.put("name", "Zed");
        app.getContentResolver().insert(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, noNumber);
        waitFor("Zed", () -> list.getAdapter().getCount() == 5);
        // Cleared first, so a null afterwards means nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        row(list, 4).findViewById(R.id.tv_send_invite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The refusal is reported with the sending-failed toast.
        assertEquals(app.getString(R.string.err_sms_sending_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * After a two-way friendship on the server, the PIN page lists the friends with their PINs. A
     * tap opens a chat, and a long press removes the friend and tells them.
     */
    @Test
    public void pinFriendsOpenChatAndDeleteByLongPress() throws Exception {
        String[] asha = signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        // Both friendships are made before the app starts, so the app reads them from the server
        // at login.
        befriend(asha, bob);
        befriend(asha, carl);
        TabActivity tabs = openTabs();

        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        final ListView list = contactPage(tabs, 1);
        // The page's adapter may be unset at first, hence the null check.
        waitFor("two friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View bobRow = row(list, 0);
        assertEquals("Bob", text(bobRow, R.id.tv_name));
        // The PIN page shows the PIN in the number field.
        assertEquals(bob.pin, text(bobRow, R.id.tv_number));
        assertEquals("Carl", text(row(list, 1), R.id.tv_name));

        list.performItemClick(bobRow, 0, 0);
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Long.parseLong(bob.userId), chat.getLongExtra("friendId", 0));
        // chat_activity_from is 2 when the chat is opened from the PIN page.
        assertEquals(2, chat.getIntExtra("chat_activity_from", 0));

        list.getOnItemLongClickListener().onItemLongClick(list, bobRow, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The list reloads after the delete, leaving Carl alone.
        waitFor("one friend left", () -> list.getAdapter().getCount() == 1);
        assertEquals("Carl", text(row(list, 0), R.id.tv_name));
        // The local PIN-contact row for Bob is deleted.
        assertEquals(0, count(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id = ?", bob.userId));
        // Bob's connection receives an unsubscribed presence from the user.
        waitFor("Bob told", () -> presence(bob, Presence.Type.unsubscribed, asha[0]));
    }

    /**
     * Starred entries from the PIN page and the phone page appear together on the favourites page,
     * which has its own search.
     */
    @Test
    public void favouritesListStarredRowsOfBothListsAndSearch() throws Exception {
        String[] asha = signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        // Only Carl is a PIN friend, and Bob appears only through the phone book.
        befriend(asha, carl);
        TabActivity tabs = openTabs();
        addToPhoneBook("Bob Phone", bob);
        addToPhoneBook("Dora", newNumber());
        phoneBookChanged();
        // One member among the two phone-book entries.
        waitFor("member marked", () -> count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                "invitation_status = ?", "1") == 1);

        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        // Carl is starred in the PIN list
        final ListView pins = contactPage(tabs, 1);
        waitFor("friend", () -> pins.getAdapter() != null && pins.getAdapter().getCount() == 1);
        // Stars Carl on the PIN page.
        row(pins, 0).findViewById(R.id.iv_favorite).performClick();
        final ListView favourites = contactPage(tabs, 2);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so position
        // 2 is the favourites page.
        Fragment page = tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_CONTACTS_FRAGMENT)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_contacts + ":2");
        waitFor("two favourites", () -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 2);
        // Carl, from the PIN list, shows his PIN and comes before Bob Phone.
        assertEquals("Carl", text(row(favourites, 0), R.id.tv_name));
        assertEquals(carl.pin, text(row(favourites, 0), R.id.tv_number));
        assertEquals("Bob Phone", text(row(favourites, 1), R.id.tv_name));

        ((EditText) page.getView().findViewById(R.id.et_search)).setText("bob");
        waitFor("search", () -> favourites.getAdapter().getCount() == 1);
        assertEquals("Bob Phone", text(row(favourites, 0), R.id.tv_name));
        // Tapping a favourite opens a chat, just as the other lists do.
        favourites.performItemClick(row(favourites, 0), 0, 0);
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Long.parseLong(bob.userId), chat.getLongExtra("friendId", 0));
    }

    /**
     * The header row shows the user's own details, the pending subscription requests follow it,
     * and the profile tab badge counts them.
     */
    @Test
    public void profileTabShowsOwnDetailsAndPendingRequests() throws Exception {
        String[] asha = signedInUser("Asha");
        // Shown later behind the Status: prefix.
        prefs.setStatusPost("At work");
        File photo = new File(app.getFilesDir(), "me.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 20x20 JPEG written to app storage gives the header a photo to load.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        prefs.setUserPhoto(photo.getPath());
        Peer bob = peer("Bob");
        // Bob asks to subscribe before the app starts, and XMPPManager holds the request once it
        // is logged in.
        bob.presence(Presence.Type.subscribe, asha[0]);
        TabActivity tabs = openTabs();
        waitFor("request", () -> XMPPManager.getInstance(app).getFriendRequests().contains(bob.userId));

        tabs.findViewById(R.id.tv_tab_profile).performClick();
        ShadowLooper.idleMainLooper();
        // The profile fragment's list holds both the header and the requests.
        final ListView list = (ListView) tabs.getSupportFragmentManager()
                .findFragmentByTag(AppConstants.TAG_PROFILE_FRAGMENT).getView().findViewById(R.id.lv_contact_request);
        // Two rows: the header at 0 and Bob's request at 1.
        waitFor("request row", () -> list.getAdapter().getCount() == 2);
        assertEquals("Bob", text(row(list, 1), R.id.tv_name));
        View badge = tabs.findViewById(R.id.tv_badge_profile);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the one pending request.
        assertEquals("1", ((TextView) badge).getText().toString());

        // the own details head the list, above the requests
        View header = row(list, 0);
        assertEquals("Asha", text(header, R.id.tv_name));
        // The number is shown as a plus sign followed by the user id.
        assertEquals("+" + asha[0], text(header, R.id.tv_number));
        assertEquals(asha[2], text(header, R.id.tv_pin));
        assertEquals("Status: At work", text(header, R.id.tv_status_post));
        assertNotNull(((ImageView) header.findViewById(R.id.iv_profile_pic)).getDrawable());
        // Copy puts the PIN on the clipboard.
        header.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(asha[2], clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a new status comes back from the status screen
        header.findViewById(R.id.tv_status_post).performClick();
        // Tapping the status starts UpdateStatusActivity for a result, and the test builds that
        // screen from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
        UpdateStatusActivity status = Robolectric.buildActivity(UpdateStatusActivity.class, request.intent).setup()
                .get();
        ((EditText) status.findViewById(R.id.et_status)).setText("Lunch");
        status.findViewById(R.id.tv_common).performClick();
        // The result carries no data intent, yet the header must show the new status.
        shadowOf(tabs).receiveResult(request.intent, shadowOf(status).getResultCode(), null);
        assertEquals("Status: Lunch", text(header, R.id.tv_status_post));
    }

    /**
     * Each More entry starts its own screen. The cross, and leaving for Nearby, close the menu and
     * show the tab that was open before.
     */
    @Test
    public void moreMenuOpensEachScreenAndCrossReturnsToTheTab() throws Exception {
        signedInUser("Asha");
        TabActivity tabs = openTabs();
        // The contacts tab is opened first, so the checks after closing can see it return.
        tabs.findViewById(R.id.tv_tab_contacts).performClick();

        View more = openMore(tabs);
        more.findViewById(R.id.tv_group).performClick();
        follow(tabs, ShowGroupsActivity.class);
        more.findViewById(R.id.tv_broadcast).performClick();
        follow(tabs, BroadcastUserSelectActivity.class);
        // The broadcast entry stores from_broadcast as the group-or-broadcast mode.
        assertEquals("from_broadcast", prefs.getgroupOrBroacastStatus());
        more.findViewById(R.id.tv_status).performClick();
        follow(tabs, UpdateStatusActivity.class);
        more.findViewById(R.id.tv_setting).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(tabs).peekNextStartedActivityForResult();
        // A fragment's startActivityForResult keeps the fragment's own code in the low 16 bits, so
        // masking with 0xffff gives 5.
        assertEquals(5, settings.requestCode & 0xffff);
        follow(tabs, SettingsActivity.class);

        // The cross removes the More fragment.
        more.findViewById(R.id.iv_cross).performClick();
        ShadowLooper.idleMainLooper();
        assertContactsTabShown(tabs);

        // Nearby closes the menu too
        openMore(tabs).findViewById(R.id.tv_nearby).performClick();
        follow(tabs, NearbyActivity.class);
        assertContactsTabShown(tabs);
    }

    /**
     * UserProfileActivity is opened three ways and shows what each source has: a phone contact's
     * number, a PIN friend's status without a number, and a nearby user.
     */
    @Test
    public void userProfileFromAContactAChatRowAndANearbyRow() throws Exception {
        String[] asha = signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        befriend(asha, carl);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // somewhere other runs are unlikely to be
        Random random = new Random();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // nextInt(120) - 60 gives a whole-degree latitude from -60 to 59, and nextInt(340) - 170 a
        // longitude from -170 to 169.
        here.setLatitude(random.nextInt(120) - 60);
        here.setLongitude(random.nextInt(340) - 170);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given the fix, so the app can read a position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Places Carl 0.01 degrees north and east of the device in the search index. The call must
        // report success.
        assertTrue(new Solr(Long.parseLong(carl.userId), (here.getLatitude() + 0.01) + ","
                + (here.getLongitude() + 0.01)).update_location());
        TabActivity tabs = openTabs();
        // Carl becomes a PIN contact once the app has loaded its roster.
        waitFor("friend", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id = ?", carl.userId) == 1);
        // An available presence carrying Busy as its status, which the app stores on Carl's
        // PIN-contact row.
        Presence busy = new Presence(Presence.Type.available);
        busy.setStatus("Busy");
        carl.connection.sendPacket(busy);
        waitFor("status", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "status_message = ?", "Busy") == 1);
        // Gives Carl a chat row for the second route.
        send(carl, "hello");
        addToPhoneBook("Bob Phone", bob);
        phoneBookChanged();
        waitFor("member marked", () -> count(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                "invitation_status = ?", "1") == 1);

        // from a phone contact: the number shows
        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        final ListView phones = contactPage(tabs, 0);
        waitFor("contact", () -> phones.getAdapter() != null && phones.getAdapter().getCount() == 1);
        // Tapping the photo, not the row, opens the profile.
        row(phones, 0).findViewById(R.id.iv_contact_photo).performClick();
        UserProfileActivity profile = follow(tabs, UserProfileActivity.class);
        assertEquals("Bob Phone", text(profile.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(bob.pin, text(profile.getWindow().getDecorView(), R.id.tv_pin));
        // A phone contact's profile shows the user id as the number.
        assertEquals(bob.userId, text(profile.getWindow().getDecorView(), R.id.tv_number));
        profile.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(bob.pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // from a chat row: a PIN friend's status, no number
        tabs.findViewById(R.id.tv_tab_chat).performClick();
        final ListView chats = listIn(tabs, AppConstants.TAG_CHAT_FRAGMENT);
        waitFor("chat", () -> chats.getAdapter().getCount() == 1);
        row(chats, 0).findViewById(R.id.iv_contact_photo).performClick();
        profile = follow(tabs, UserProfileActivity.class);
        assertEquals("Carl", text(profile.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(carl.pin, text(profile.getWindow().getDecorView(), R.id.tv_pin));
        assertEquals("Status: Busy", text(profile.getWindow().getDecorView(), R.id.tv_status_post));
        // The number row is hidden for a PIN friend reached from a chat.
        assertEquals(View.GONE, profile.findViewById(R.id.rl_number).getVisibility());

        // from a nearby row
        openMore(tabs).findViewById(R.id.tv_nearby).performClick();
        NearbyActivity nearby = follow(tabs, NearbyActivity.class);
        final ListView near = (ListView) nearby.findViewById(R.id.lv_request);
        // Other users may be near the same spot, so the row is found by Carl's user id. The
        // one-element array lets the lambda store the index.
        final int[] carlRow = { -1 };
        waitFor("nearby row", () -> {
            for (int i = 0; i < near.getAdapter().getCount(); i++) {
                if (((NearbyUsersBean) near.getAdapter().getItem(i)).getmUserID() == Long.parseLong(carl.userId)) {
                    carlRow[0] = i;
                }
            }
            return carlRow[0] >= 0;
        });
        // The nearby row's photo opens the profile from NearbyActivity.
        row(near, carlRow[0]).findViewById(R.id.iv_contact_photo).performClick();
        profile = follow(nearby, UserProfileActivity.class);
        assertEquals("Carl", text(profile.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(carl.pin, text(profile.getWindow().getDecorView(), R.id.tv_pin));
        assertEquals("Status: Busy", text(profile.getWindow().getDecorView(), R.id.tv_status_post));
    }

    /**
     * Chats are first named from vCards. After a phone-book change, the sync renames members to
     * their phone-book names, a PIN friend included, and refreshes the photo of a chat partner who
     * is in neither list.
     */
    @Test
    public void contactSyncNamesChatsFromThePhoneBookFirstThenFromVCards() throws Exception {
        String[] asha = signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carl = peer("Carl");
        Peer dora = peer("Dora");
        // Carl alone becomes a PIN friend.
        befriend(asha, carl);
        TabActivity tabs = openTabs();
        waitFor("friend", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id = ?", carl.userId) == 1);
        send(bob, "hi");
        send(carl, "hi");
        send(dora, "hi");
        // All three chats carry their vCard names before the phone book changes.
        waitFor("three named chats", () -> count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
                "name IN ('Bob', 'Carl', 'Dora')") == 3);
        // Dora, in neither list, sets a photo after her chat came in
        VCard card = new VCard();
        // Dora's own connection edits her vCard.
        card.load(dora.connection);
        card.setField("avatar", "profile/" + dora.userId + ".jpg");
        card.save(dora.connection);

        // Bob and Carl join the phone book; Carl is a PIN friend as well
        addToPhoneBook("Bob Phone", bob);
        addToPhoneBook("Carl Phone", carl);
        phoneBookChanged();
        // Waits for Dora's photo, then expects both renames to be done by that time.
        waitFor("Dora's photo", () -> count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
                "group_or_chat_id = ? AND image_url = ?", dora.userId, "profile/" + dora.userId + ".jpg") == 1);
        assertEquals(1, count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, "group_or_chat_id = ? AND name = ?",
                bob.userId, "Bob Phone"));
        assertEquals(1, count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, "group_or_chat_id = ? AND name = ?",
                carl.userId, "Carl Phone"));
    }

    @Test
    public void recentChatRowsCutLongNamesAtTheEndAndGroupPhotosOpenNoProfile() throws Exception {
        signedInUser("Asha");
        // A 42-character name, six over the limit.
        Peer bob = peer("Bartholomew Featherstonehaugh Cholmondeley");
        TabActivity tabs = openTabs();
        final ListView list = listIn(tabs, AppConstants.TAG_CHAT_FRAGMENT);
        send(bob, "hi from bob");
        // The stored chat name keeps the whole name, and only what is displayed is cut.
        waitFor("Bob's chat named", () -> count(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, "name = ?",
                bob.name) == 1);
        // a name over 36 characters keeps its first 36, in the list, the notification and the chat's header
        String shown = bob.name.substring(0, 36);
        waitFor("Bob's row", () -> list.getAdapter().getCount() == 1 && shown.equals(text(row(list, 0), R.id.tv_name)));
        send(bob, "again");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The second message is followed by a notification titled with the cut name.
        waitFor("titled notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> shown.equals(shadowOf(n).getContentTitle())));
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        ChatActivity chat = follow(tabs, ChatActivity.class);
        // The chat screen's header uses the same cut name.
        assertEquals(shown, text(chat.getWindow().getDecorView(), R.id.tv_header));

        // a group chat, newer than Bob's, is bound into the view Bob's row had
        String room = prefs.getUserId() + "_" + System.currentTimeMillis() + "_Road-Trip";
        ContentValues group = new ContentValues();
        // The same id ties this chat_group row to the chat-list row below.
        group.put("group_or_chat_id", 4242);
        group.put("group_name", room);
        // The group is written straight into the database, not through the provider.
        com.cyvevik.databases.AppDbHelper.getInstance(app).insertQuery(group, "chat_group");
        ContentValues chatRow = new ContentValues();
        chatRow.put("group_or_chat_id", "4242");
        chatRow.put("name", room);
        chatRow.put("last_message", "hello all");
        // A time one second ahead keeps the group row first.
        chatRow.put("time_last_modified", System.currentTimeMillis() + 1000);
        app.getContentResolver().insert(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, chatRow);
        waitFor("group row", () -> list.getAdapter().getCount() == 2);
        View recycled = row(list, 1);
        // Binds position 0, now the group, into the view made for Bob's row, as a list does when
        // it reuses views.
        list.getAdapter().getView(0, recycled, list);
        assertEquals("Road Trip", text(recycled, R.id.tv_name));
        // Drains the activities already started, so the check below sees only the photo click.
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // earlier starts
        }
        recycled.findViewById(R.id.iv_contact_photo).performClick();
        // A group's photo starts no profile screen.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private static View openMore(TabActivity tabs) {
        // Opens the More tab and returns its fragment's view after pending work has run.
        tabs.findViewById(R.id.tv_tab_more).performClick();
        ShadowLooper.idleMainLooper();
        return tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_MORE_FRAGMENT).getView();
    }

    /**
     * Passes when the More fragment is gone, the contacts fragment is visible, the chat fragment
     * is hidden and the contacts tab label is white.
     */
    private static void assertContactsTabShown(TabActivity tabs) {
        ShadowLooper.idleMainLooper();
        FragmentManager fragments = tabs.getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag(AppConstants.TAG_MORE_FRAGMENT));
        assertTrue(fragments.findFragmentByTag(AppConstants.TAG_CONTACTS_FRAGMENT).isVisible());
        assertFalse(fragments.findFragmentByTag(AppConstants.TAG_CHAT_FRAGMENT).isVisible());
        assertEquals(tabs.getResources().getColor(R.color.c_white),
                ((TextView) tabs.findViewById(R.id.tv_tab_contacts)).getCurrentTextColor());
    }

    /**
     * Makes a user and a peer friends both ways on the server, as an accepted PIN request leaves
     * them, while the app is not running.
     */
    private void befriend(String[] account, Peer peer) throws Exception {
        // The user logs in on a separate connection, with resource setup, while the app is not
        // running.
        XMPPConnection own = new XMPPConnection(config());
        own.connect();
        // Thread-safe, because packets arrive on the connection's thread while the test reads the
        // list.
        final List<Packet> received = new CopyOnWriteArrayList<Packet>();
        own.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        }, null);
        own.login(account[0], account[1], "setup");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(peer.jid());
        own.sendPacket(subscribe);
        // The peer must have the request before it answers.
        waitFor("request at peer", () -> presence(peer, Presence.Type.subscribe, account[0]));
        // The peer accepts and then asks back, which the user's listener records.
        peer.presence(Presence.Type.subscribed, account[0]);
        peer.presence(Presence.Type.subscribe, account[0]);
        waitFor("request from peer", () -> {
            for (Packet packet : received) {
                if (packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe) {
                    return true;
                }
            }
            return false;
        });
        // Accepting the peer's request completes the handshake. The roster shows both once the
        // server confirms.
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo(peer.jid());
        own.sendPacket(subscribed);
        waitFor("both ways", () -> own.getRoster().getEntry(peer.jid()) != null
                && own.getRoster().getEntry(peer.jid()).getType() == RosterPacket.ItemType.both);
        own.disconnect();
    }

    /** Whether the peer received a presence of that type from the user. */
    private static boolean presence(Peer peer, Presence.Type type, String fromUserId) {
        // Scans everything the peer's connection has received. The sender address must begin with
        // the user id and @, whatever resource follows.
        for (Packet packet : peer.packets) {
            if (packet instanceof Presence && ((Presence) packet).getType() == type
                    && packet.getFrom().startsWith(fromUserId + "@")) {
                return true;
            }
        }
        return false;
    }

    /** Opens the app from its launcher with the signed-in user, runs the services it started, and waits for login. */
    private TabActivity openTabs() throws Exception {
        // Registers PhoneBook under the contacts authority before launch, so every phone-book read
        // and write in the test goes to it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity start = launch();
        // The launcher starts the tabs for a signed-in user, and follow brings that screen up.
        TabActivity tabs = follow(start, TabActivity.class);
        // Robolectric only records service starts, so the recorded services are created and run
        // here.
        runStartedServices();
        waitFor("login", () -> XMPPManager.getInstance(app).getConnection() != null);
        return tabs;
    }

    /** Creates and starts the services the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Start ids count up from 1, one per intent, with flags 0.
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Loads each service class from its component name. The cast is unchecked.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent()
                    .getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, id++);
        }
        // Lets the work the services posted run before login is awaited.
        ShadowLooper.idleMainLooper();
    }

    /** A phone-book entry with the number written as people do, "+91 98765 43210". */
    private void addToPhoneBook(String name, String number) {
        // Writes a contact row, then a phone data row pointing at it. For example, 9876543210 is
        // stored as "+", the country code, " 98765 43210". The number needs at least five digits.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + COUNTRY_CODE + " " + number.substring(0, 5)
                + " " + number.substring(5));
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    private void addToPhoneBook(String name, Peer peer) {
        // Peer user ids begin with the country code, so removing it leaves the number the phone
        // book stores.
        addToPhoneBook(name, peer.userId.substring(COUNTRY_CODE.length()));
    }

    /** The contacts provider tells its observers once the entries are in. */
    private void phoneBookChanged() {
        // Notifies on the contacts authority URI with no observer excluded, so everything
        // registered under it hears the change.
        app.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /**
     * Reads the favourite flag of the first phone-contact row with this user id. Such a row must
     * exist.
     */
    private int favourite(String userId) {
        Cursor cursor = app.getContentResolver().query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                new String[] { "favourite" }, "user_id = ?", new String[] { userId }, null);
        cursor.moveToFirst();
        int favourite = cursor.getInt(0);
        cursor.close();
        return favourite;
    }

    /** Opens a page of the Contacts tab (0 phone, 1 PIN, 2 favourites) by its header and returns its list. */
    private static ListView contactPage(TabActivity tabs, int page) {
        // Header views in page order, so the index picks the page.
        int[] headers = { R.id.tv_phone_contacts, R.id.tv_pin_contacts, R.id.tv_favorite_contacts };
        ShadowLooper.idleMainLooper();
        tabs.findViewById(headers[page]).performClick();
        // Gives the pager and its page up to a second to settle before the fragment is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View view = tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_CONTACTS_FRAGMENT)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_contacts + ":" + page)
                .getView();
        // Every contacts page keeps its rows in android.R.id.list.
        return (ListView) view.findViewById(android.R.id.list);
    }

    private void send(Peer from, String body) {
        // Addressed to the app's user, with the message-type property set to chat as the app reads
        // it.
        Message message = new Message(prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX, Message.Type.chat);
        message.setBody(body);
        message.setProperty(AppConstants.XMP_MT, AppConstants.MT_CHAT);
        from.connection.sendPacket(message);
    }

    private static ListView listIn(TabActivity tabs, String tag) {
        // The fragment must already be added under that tag.
        View view = tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
        return (ListView) view.findViewById(android.R.id.list);
    }

    /** The row a list shows at a position, bound by its adapter. */
    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passing null asks the adapter for a bound view without reusing one taken from the list.
        return adapter.getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Stand-in for the phone's contacts provider: the raw contacts' display names and their
     * phone-number data rows, read with the selections the app passes.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so each provider instance
         * starts empty.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // Only two tables. data1 is the column that Phone.NUMBER names, and contact_id and
            // mimetype take CONTACT_ID and MIMETYPE.
            mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            // The first path segment names the table: contacts for Contacts.CONTENT_URI and data
            // for Data.CONTENT_URI.
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // The app's projection, selection and sort go to SQLite unchanged, without grouping.
            return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id. SQLite's insert returns -1 on failure, and that value would
            // then be appended.
            return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return mDb.update(table(uri), values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete(table(uri), selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
