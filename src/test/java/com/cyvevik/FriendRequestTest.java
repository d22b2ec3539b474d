/*
 * Tests, run under Robolectric, of adding a friend by PIN and of answering friend requests,
 * driving the app's activities through their views while peers act over XMPP. Each test signs a
 * user in, creates peers, opens the tab screen, clicks through it and polls with waitFor, since
 * presence packets and database writes arrive asynchronously. Results are checked in three places:
 * toasts and list rows on screen, pin_contacts rows with invitation_status 1, and the packets each
 * peer recorded, searched by received. The private helpers move between tabs and find list rows by
 * the name they show.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.fragments.PinConatactsFragment;
import com.cyvevik.xmpp.XMPPManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 10: adding a friend by PIN, and accepting or rejecting friend requests.
 */
public class FriendRequestTest extends AppTestBase {

    @Test
    public void addPinSendsRequestAndAcceptedFriendJoinsPinContacts() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        TabActivity tabs = tabs();

        AddPinActivity request = openAddPin(tabs);
        // The lower-cased PIN checks that a PIN is accepted whatever letter case is typed.
        typePin(request, bob.pin.toLowerCase());
        // The add-PIN screen finishes itself once the request is sent, and only then is the toast
        // read.
        waitFor("request sent", () -> request.isFinishing());
        assertEquals(app.getString(R.string.txt_request_sent), ShadowToast.getTextOfLatestToast());
        // The subscribe presence must come from the user's own id, which received matches by the
        // sender's address prefix.
        waitFor("subscribe at Bob", () -> received(bob, Presence.Type.subscribe, prefs.getUserId()));

        // Bob accepts: Asha has him among her PIN friends
        bob.presence(Presence.Type.subscribed, String.valueOf(prefs.getUserId()));
        // Bob's subscribed answer must become exactly one pin_contacts row with invitation_status
        // 1 for his id and PIN.
        waitFor("Bob in Asha's PIN friends", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                "user_id = ? AND pin = ? AND invitation_status = 1", bob.userId, bob.pin) == 1);
        // The accepted friend is also added to the friend list the app keeps in its preferences.
        assertTrue(prefs.getUserFriends().contains(bob.userId));

        // a friend's PIN is refused on the device
        AddPinActivity again = openAddPin(tabs);
        // Bob's PIN is refused on the device, so the toast is there at once, with no waitFor, and
        // the screen stays open.
        typePin(again, bob.pin);
        assertEquals(app.getString(R.string.val_already_a_pin_friend), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void ownAndUnknownPinsSendNoRequest() throws Exception {
        signedInUser("Asha");
        TabActivity tabs = tabs();
        AddPinActivity addPin = openAddPin(tabs);

        // The user's own PIN is rejected locally with the same-login toast before anything is
        // sent.
        typePin(addPin, prefs.getUserPin());
        assertEquals(app.getString(R.string.txt_same_loginId), ShadowToast.getTextOfLatestToast());

        // Prefixing ZZ makes a PIN the server does not know; the server's error text comes back as
        // the toast, the field is cleared and the screen stays open for another try.
        typePin(addPin, "ZZ" + prefs.getUserPin());
        waitFor("server's answer", () -> "Unknown PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) addPin.findViewById(R.id.et_pin)).getText().toString());
        assertFalse(addPin.isFinishing());
    }

    @Test
    public void requestsAreListedThenAcceptedOrRejected() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        Peer carol = peer("Carol");
        String me = String.valueOf(prefs.getUserId());
        // Both requests are sent before the tab screen opens, so XMPPManager must collect them
        // whenever they arrive.
        bob.presence(Presence.Type.subscribe, me);
        carol.presence(Presence.Type.subscribe, me);
        TabActivity tabs = tabs();
        XMPPManager manager = XMPPManager.getInstance(app);
        waitFor("both requests", () -> manager.getFriendRequests().size() == 2);

        tabs.findViewById(R.id.tv_tab_profile).performClick();
        waitFor("profile tab", () -> tabs.findViewById(R.id.lv_contact_request) != null);
        ListView requests = (ListView) tabs.findViewById(R.id.lv_contact_request);
        // Three rows: the profile header first, then one row per pending request.
        waitFor("request rows", () -> requests.getAdapter().getCount() == 3);
        TextView badge = (TextView) tabs.findViewById(R.id.tv_badge_profile);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The profile tab badge counts pending requests, so it shows 2 here.
        assertEquals("2", badge.getText().toString());

        // Carol is rejected before the answer to Bob's accept is back
        requestRow(requests, "Bob").findViewById(R.id.tv_accept).performClick();
        // requestRow builds a fresh row view from the adapter on each call, so this lookup sees
        // the list as it stands after the accept click.
        requestRow(requests, "Carol").findViewById(R.id.tv_reject).performClick();
        // Only the profile header row is left once both requests are answered, and the badge then
        // hides.
        waitFor("Bob accepted, Carol rejected", () -> requests.getAdapter().getCount() == 1);
        assertEquals(View.GONE, badge.getVisibility());

        // Bob and Asha are friends both ways
        assertEquals(1, count(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                "user_id = ? AND invitation_status = 1", bob.userId));
        // Accepting makes the app subscribe back to Bob, and his subscribed answer below completes
        // the mutual subscription.
        waitFor("Asha asks Bob back", () -> received(bob, Presence.Type.subscribe, prefs.getUserId()));
        bob.presence(Presence.Type.subscribed, me);
        // A roster item of type both means the subscription holds in both directions.
        waitFor("Bob's roster has Asha both ways", () -> {
            RosterEntry entry = bob.connection.getRoster().getEntry(me + "@xmpp-server.example");
            return entry != null && entry.getType() == RosterPacket.ItemType.both;
        });
        assertTrue(prefs.getUserFriends().contains(bob.userId));
        // Sending a text from the chat opened through the PIN friends list shows that Bob can be
        // used as a friend.
        ChatActivity chat = openPinFriend(tabs, "Bob");
        ((EditText) chat.findViewById(R.id.et_message)).setText("hello Bob");
        chat.findViewById(R.id.tv_send).performClick();
        waitFor("message at Bob", () -> bob.message("hello Bob") != null);

        // Carol is not
        waitFor("Carol told", () -> received(carol, Presence.Type.unsubscribed, prefs.getUserId()));
        // Rejecting leaves Carol out of pin_contacts, out of the friend list and out of the
        // pending requests.
        assertEquals(0, count(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id = ?", carol.userId));
        assertFalse(prefs.getUserFriends().contains(carol.userId));
        assertTrue(manager.getFriendRequests().isEmpty());
    }

    @Test
    public void acceptingAfterRequestingTheSameUserMakesBothFriends() throws Exception {
        signedInUser("Asha");
        Peer bob = peer("Bob");
        // In manual subscription mode Bob's roster does not answer Asha's subscribe by itself, so
        // her request stays pending on his side while he sends his own.
        bob.connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        String me = String.valueOf(prefs.getUserId());
        TabActivity tabs = tabs();
        // Asha asks Bob by PIN, Bob asks Asha before he sees her request
        AddPinActivity request = openAddPin(tabs);
        typePin(request, bob.pin);
        waitFor("subscribe at Bob", () -> received(bob, Presence.Type.subscribe, prefs.getUserId()));
        // Bob now asks Asha while her request to him is still unanswered.
        bob.presence(Presence.Type.subscribe, me);
        XMPPManager manager = XMPPManager.getInstance(app);
        waitFor("Bob's request", () -> manager.getFriendRequests().contains(bob.userId));

        tabs.findViewById(R.id.tv_tab_profile).performClick();
        waitFor("profile tab", () -> tabs.findViewById(R.id.lv_contact_request) != null);
        ListView requests = (ListView) tabs.findViewById(R.id.lv_contact_request);
        // Two rows: the profile header and Bob's request.
        waitFor("request row", () -> requests.getAdapter().getCount() == 2);
        requestRow(requests, "Bob").findViewById(R.id.tv_accept).performClick();

        // In Bob's roster, entry type to means he is subscribed to Asha's presence, that is, she
        // approved his request.
        waitFor("Bob sees Asha's presence", () -> {
            RosterEntry entry = bob.connection.getRoster().getEntry(me + "@xmpp-server.example");
            return entry != null && entry.getType() == RosterPacket.ItemType.to;
        });
        waitFor("Bob in Asha's PIN friends", () -> count(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                "user_id = ? AND invitation_status = 1", bob.userId) == 1);
        // No unsubscribed may reach Bob: accepting his request must not cancel the one Asha sent
        // earlier.
        assertFalse(received(bob, Presence.Type.unsubscribed, prefs.getUserId()));
    }

    @Test
    public void aUserWithABlankNameIsListedAcceptedAndShown() throws Exception {
        signedInUser("Asha");
        // A name made of a single space counts as blank.
        Peer blank = peer(" ");
        blank.presence(Presence.Type.subscribe, String.valueOf(prefs.getUserId()));
        TabActivity tabs = tabs();
        waitFor("request", () -> XMPPManager.getInstance(app).getFriendRequests().contains(blank.userId));

        // no photo and no name: the rows and the profile show no letter
        tabs.findViewById(R.id.tv_tab_profile).performClick();
        waitFor("profile tab", () -> tabs.findViewById(R.id.lv_contact_request) != null);
        ListView requests = (ListView) tabs.findViewById(R.id.lv_contact_request);
        waitFor("request row", () -> requests.getAdapter().getCount() == 2);
        // Row 1 is taken by position because requestRow cannot match a blank name.
        requests.getAdapter().getView(1, null, requests).findViewById(R.id.tv_accept).performClick();
        waitFor("accepted", () -> requests.getAdapter().getCount() == 1);
        ListView friends = pinFriends(tabs);
        // A tap on the photo, not the row, opens the user's profile, which must show the peer's
        // PIN.
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.iv_contact_photo).performClick();
        UserProfileActivity profile = follow(tabs, UserProfileActivity.class);
        assertEquals(blank.pin, ((TextView) profile.findViewById(R.id.tv_pin)).getText().toString());
    }

    /**
     * Opens the add-PIN screen with the contacts tab's common button and returns the activity that
     * click started, found through follow.
     */
    private AddPinActivity openAddPin(TabActivity tabs) throws Exception {
        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        // The fragment may have no view, or one not yet shown, right after the tab click, hence
        // the wait.
        waitFor("contacts tab", () -> contactsTab(tabs) != null && contactsTab(tabs).isShown());
        contactsTab(tabs).findViewById(R.id.tv_common).performClick();
        return follow(tabs, AddPinActivity.class);
    }

    /** Opens the chat of a user from the PIN friends page of the contacts tab. */
    private ChatActivity openPinFriend(TabActivity tabs, String name) throws Exception {
        ListView friends = pinFriends(tabs);
        // Each row is built anew with getView and matched on the text of its name view; the click
        // goes to the list with that row's position and item id.
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            View row = friends.getAdapter().getView(i, null, friends);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                friends.performItemClick(row, i, friends.getAdapter().getItemId(i));
                return follow(tabs, ChatActivity.class);
            }
        }
        throw new AssertionError(name + " is not among the PIN friends");
    }

    /** The list of the PIN friends page of the contacts tab, once it shows a friend. */
    private ListView pinFriends(TabActivity tabs) throws Exception {
        tabs.findViewById(R.id.tv_tab_contacts).performClick();
        waitFor("contacts tab", () -> contactsTab(tabs) != null && contactsTab(tabs).isShown());
        contactsTab(tabs).findViewById(R.id.tv_pin_contacts).performClick();
        // The PIN friends page is a child fragment of the contacts fragment, and the last
        // PinConatactsFragment among the children is taken.
        Fragment contacts = tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_CONTACTS_FRAGMENT);
        PinConatactsFragment pinFriends = null;
        for (Fragment page : contacts.getChildFragmentManager().getFragments()) {
            if (page instanceof PinConatactsFragment)
                pinFriends = (PinConatactsFragment) page;
        }
        ListView friends = pinFriends.getListView();
        // Waits for at least one friend, so callers can read row 0 at once.
        waitFor("PIN friends listed", () -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
        return friends;
    }

    /**
     * Gives null until the contacts fragment is added and has a view, which the waits in the
     * callers rely on.
     */
    private static View contactsTab(TabActivity tabs) {
        Fragment contacts = tabs.getSupportFragmentManager().findFragmentByTag(AppConstants.TAG_CONTACTS_FRAGMENT);
        return contacts == null ? null : contacts.getView();
    }

    private static void typePin(Activity addPin, String pin) {
        ((EditText) addPin.findViewById(R.id.et_pin)).setText(pin);
        View send = addPin.findViewById(R.id.iv_login);
        // The send button must be enabled once a PIN is typed; a disabled one fails here instead
        // of the click being quietly ignored.
        assertTrue(send.isEnabled());
        send.performClick();
    }

    private static View requestRow(ListView list, String name) {
        // the profile header comes first
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The name must match exactly; a name on no request row ends in an AssertionError.
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString()))
                return row;
        }
        throw new AssertionError("no request row for " + name);
    }

    /** Whether the peer received a presence of that type from the user. */
    private static boolean received(Peer peer, Presence.Type type, long fromUserId) {
        // Scans every recorded packet; the sender must start with the user id followed by @, so
        // user 12 does not match a sender 123@.
        for (Packet packet : peer.packets) {
            if (packet instanceof Presence && ((Presence) packet).getType() == type
                    && packet.getFrom() != null && packet.getFrom().startsWith(fromUserId + "@"))
                return true;
        }
        return false;
    }
}
