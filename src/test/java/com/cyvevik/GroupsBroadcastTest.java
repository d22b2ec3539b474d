/*
 * Robolectric tests of group chats and broadcast messages between the signed-in user and peers,
 * reached from the More menu. Friends are put straight into the PIN contacts provider; the tests
 * then drive the group creation screen, the friend chooser, the group list, the chat and the
 * broadcast screen through their views, following each activity that is started. Results are
 * checked on the peers' XMPP connections (room invitations, messages, room destruction), in the
 * chat messages provider and the chat_group table, and on screen. Peers use Smack's MultiUserChat,
 * and a peer joins a room only after its invitation has arrived.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.fragments.BroadcastUserListFragment;
import com.cyvevik.views.HorizontalListView;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 12: groups (More → Groups) and broadcast messages (More → Broadcast), among the app's user
 * and two peers.
 */
public class GroupsBroadcastTest extends MoreMenuTestBase {

    @Test
    public void groupWithPictureInvitesFriendsCarriesMessagesAndIsDeleted() throws Exception {
        signedInUser("Ann");
        final Peer bob = peer("Bob"), cy = peer("Cy");
        pinFriend(bob);
        pinFriend(cy);
        TabActivity tabs = tabs();

        final ShowGroupsActivity create = openFromMore(tabs, R.id.tv_group, ShowGroupsActivity.class);
        // A picture is chosen, so the room's picture must later be downloadable as
        // group/<room>.jpg.
        pickPicture(create, create.findViewById(R.id.iv_profile_pic_group));
        ((EditText) create.findViewById(R.id.et_group_name)).setText("Road Trip");
        create.findViewById(R.id.iv_create_group).performClick();
        // The create screen finishes once the room has been made on the server.
        waitFor("room made", () -> create.isFinishing());

        // The name of the created room is kept in the app's preferences.
        String room = prefs.getlastGroupName();
        // Room names are the user id, an underscore, digits, an underscore and the group name
        // lower-cased with hyphens for spaces: Road Trip becomes road-trip.
        assertTrue(room, room.matches(prefs.getUserId() + "_\\d+_road-trip"));
        String groupId = groupId(room);
        int id = Integer.parseInt(groupId);
        // The numeric group id stored for the room must lie in the range from 100000 up to but not
        // including 9100000.
        assertTrue(groupId, id >= 100000 && id < 9100000);
        HttpURLConnection picture = FileTransferBase.getFileDownloadConn("group/" + room + ".jpg");
        // A 200 response shows the picture was uploaded.
        assertEquals(200, picture.getResponseCode());
        picture.disconnect();

        // group mode of the friend chooser: both friends invited
        BroadcastUserSelectActivity invite = follow(create, BroadcastUserSelectActivity.class);
        // The chooser's header shows the group name with only its first letter upper case: Road
        // trip for Road Trip.
        assertEquals("Road trip", ((TextView) invite.findViewById(R.id.tv_header)).getText().toString());
        chooseFriends(invite, bob, cy);
        invite.findViewById(R.id.tv_common).performClick();
        // The room JID is the room name plus the group suffix; peers look for invitations from
        // this address.
        final String roomJid = room + AppConstants.GROUP_SUFFIX;
        // Each peer joins only once its invitation has arrived, so both friends must have been
        // invited.
        MultiUserChat bobRoom = join(bob, roomJid);
        join(cy, roomJid);

        // the list shows the group; a tap opens its chat, where a group text goes to every member
        ShowGroupsActivity groups = follow(invite, ShowGroupsActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.listview_group);
        // populateItems lays out the list rows so their count can be read and they can be clicked.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        ChatActivity chat = follow(groups, ChatActivity.class);
        ((EditText) chat.findViewById(R.id.et_message)).setText("hello members");
        chat.findViewById(R.id.tv_send).performClick();
        // One group text reaches every member as a groupchat message carrying the group chat
        // marker property.
        waitFor("text at both members", () -> bob.message("hello members") != null && cy.message("hello members") != null);
        assertEquals(Message.Type.groupchat, bob.message("hello members").getType());
        assertEquals(AppConstants.MT_GROUP_CHAT, cy.message("hello members").getProperty(AppConstants.XMP_MT));

        // a member's text is stored in the group's chat and shown there
        bobRoom.sendMessage("hi from bob");
        // Received group texts are stored under the numeric group id with the received
        // conversation type.
        waitFor("Bob's text stored", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "group_or_chat_id = ? AND message = ? AND conversation_type = ?", groupId, "hi from bob",
                String.valueOf(AppConstants.CT_RECEIVED)) == 1);
        final ListView messages = (ListView) chat.findViewById(android.R.id.list);
        // The rows are laid out again on each poll because new messages change the list.
        waitFor("Bob's text shown", () -> {
            shadowOf(messages).populateItems();
            return AppStart.screenText(messages).contains("hi from bob");
        });

        // long press deletes the group and its room
        chat.finish();
        // The long-click listener is called directly for row 0; OK in the confirm dialog deletes
        // the stored group and destroys the room, which Bob sees as a destroy element sent from
        // the room.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The group row is gone at once, before the room's destruction reaches Bob.
        assertEquals(0, groupRows());
        waitFor("room destroyed", () -> received(bob, roomJid, "<destroy"));
        // With its only group deleted, the list screen finishes.
        assertTrue(groups.isFinishing());
    }

    @Test
    public void groupWithoutPictureIsCreatedAndListed() throws Exception {
        signedInUser("Ann");
        Peer bob = peer("Bob");
        pinFriend(bob);
        TabActivity tabs = tabs();
        final ShowGroupsActivity create = openFromMore(tabs, R.id.tv_group, ShowGroupsActivity.class);
        ((EditText) create.findViewById(R.id.et_group_name)).setText("Quiet readers of long Russian novels and poems");
        create.findViewById(R.id.iv_create_group).performClick();
        waitFor("room made", () -> create.isFinishing());

        // no picture: none uploaded, and the row has no image path
        assertEquals("", groupImage(prefs.getlastGroupName()));
        BroadcastUserSelectActivity invite = follow(create, BroadcastUserSelectActivity.class);
        // a friend chosen while no room is held (the app restarted on this screen): Done still
        // opens the group list
        chooseFriends(invite, bob);
        // Clearing the room the chooser holds stands for the restart; tapWithin10s fails the test
        // if Done hangs instead of returning.
        BroadcastUserSelectActivity.setmMultiUserChat(null);
        tapWithin10s(invite.findViewById(R.id.tv_common));
        ShowGroupsActivity groups = follow(invite, ShowGroupsActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.listview_group);
        shadowOf(list).populateItems();
        // a long name shows its first 36 characters
        String shown = AppStart.screenText(list);
        // The first 36 characters, Quiet readers of long russian novels, are shown with only the
        // first letter upper case, so Russian appears as russian.
        assertTrue(shown, shown.contains("Quiet readers of long russian novels"));
        assertFalse(shown, shown.contains("and poems"));
    }

    @Test
    public void invitedUserGetsTheGroupInTheListAndItsMessages() throws Exception {
        signedInUser("Ann");
        final Peer bob = peer("Bob");
        pinFriend(bob);
        TabActivity tabs = tabs();

        // Bob makes a room the way the app does and invites Ann
        final String room = bob.userId + "_" + System.currentTimeMillis() + "_picnic";
        MultiUserChat bobRoom = new MultiUserChat(bob.connection, room + AppConstants.GROUP_SUFFIX);
        // Creating the room with Bob's id as nickname and then sending a persistent-room
        // configuration unlocks it so that Ann can join.
        bobRoom.create(bob.userId);
        Form form = bobRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_persistentroom", true);
        bobRoom.sendConfigurationForm(form);
        // The invitation goes to Ann's XMPP address, her user id plus the user suffix; the app
        // must join by itself, which makes two occupants.
        bobRoom.invite(prefs.getUserId() + AppConstants.XMPP_USER_SUFFIX, "Hi! Join with me");
        waitFor("Ann in the room", () -> bobRoom.getOccupantsCount() == 2);

        ShowGroupsActivity groups = openFromMore(tabs, R.id.tv_group, ShowGroupsActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.listview_group);
        assertNotNull("group list not shown", list);
        shadowOf(list).populateItems();
        // The invited group is listed under its name part with the first letter upper case: Picnic
        // for picnic.
        assertTrue(AppStart.screenText(list).contains("Picnic"));

        bobRoom.sendMessage("bring food");
        final String groupId = groupId(room);
        // Bob's text is stored under the group id, with Bob's name as the group message sender.
        waitFor("Bob's text stored", () -> count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "group_or_chat_id = ? AND message = ? AND group_message_sender = ?", groupId, "bring food",
                "Bob") == 1);
        shadowOf(list).performItemClick(0);
        ChatActivity chat = follow(groups, ChatActivity.class);
        ((EditText) chat.findViewById(R.id.et_message)).setText("on my way");
        chat.findViewById(R.id.tv_send).performClick();
        waitFor("Ann's text at Bob", () -> bob.message("on my way") != null);
    }

    @Test
    public void broadcastSendsOneTextToEachChosenFriend() throws Exception {
        signedInUser("Ann");
        final Peer bob = peer("Bob"), cy = peer("Cy");
        pinFriend(bob);
        pinFriend(cy);
        TabActivity tabs = tabs();

        final BroadcastUserSelectActivity select = openFromMore(tabs, R.id.tv_broadcast,
                BroadcastUserSelectActivity.class);
        // In broadcast mode the chooser's button reads Next.
        assertEquals("Next", ((TextView) select.findViewById(R.id.tv_common)).getText().toString());
        chooseFriends(select, bob, cy);
        select.findViewById(R.id.tv_common).performClick();

        // the chosen users in a row, then the add slot, whose press shows the pressed plus
        SendBroadcastActivity send = follow(select, SendBroadcastActivity.class);
        HorizontalListView users = (HorizontalListView) send.findViewById(R.id.added_user_layout);
        // The count is the chosen friends plus one add slot: 2 + 1 here.
        assertEquals(3, users.getAdapter().getCount());
        View addSlot = users.getAdapter().getView(2, null, users);
        // A down touch on the slot's image swaps its plus for the pressed drawable, checked
        // through the resource the drawable was made from.
        addSlot.findViewById(R.id.rs_iv_1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ImageView plus = (ImageView) addSlot.findViewById(R.id.rs_iv_2);
        assertEquals(R.drawable.plus_active, shadowOf(plus.getDrawable()).getCreatedFromResId());
        // the add slot's row, reused for Bob: a tap on his picture does not cancel the broadcast
        users.getAdapter().getView(0, addSlot, users).findViewById(R.id.rs_iv_1).performClick();
        assertFalse(send.isFinishing());

        ((EditText) send.findViewById(R.id.txt_msg)).setText("party at eight");
        send.findViewById(R.id.tv_common).performClick();
        // Sending ends the screen with RESULT_OK; receiveResult hands that result to the chooser,
        // which then sends the texts.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        shadowOf(select).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());

        // Each friend gets a separate one-to-one chat message, not a group message.
        waitFor("text at both", () -> bob.message("party at eight") != null && cy.message("party at eight") != null);
        assertEquals(Message.Type.chat, bob.message("party at eight").getType());
        for (Peer peer : new Peer[] { bob, cy }) {
            // Exactly one stored row per friend, under that friend's user id, with message_type 1.
            assertEquals(1, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                    "group_or_chat_id = ? AND message = ? AND message_type = ?", peer.userId, "party at eight", "1"));
        }
        // The chooser's progress text counts the texts sent, ending at 2 of 2 for two friends.
        waitFor("progress shown", () -> "Sending broadcast message 2 of 2".equals(
                ((TextView) select.findViewById(R.id.sending_broadcast)).getText().toString()));
    }

    // ---------------------------------------------------------------------------------------

    /** A PIN friend of the app's user, as accepting a request leaves it in pin_contacts. */
    private void pinFriend(Peer peer) {
        // Inserted through the provider with invitation_status 1 and favourite 0, so the chooser
        // lists the peer among the PIN friends.
        ContentValues values = new ContentValues();
        values.put("name", peer.name);
        values.put("user_id", peer.userId);
        values.put("pin", peer.pin);
        values.put("invitation_status", 1);
        values.put("favourite", 0);
        app.getContentResolver().insert(AppContentProvider.CONTENT_URI_PIN_CONTACTS, values);
    }

    /** Ticks the given friends in the chooser's list. */
    private void chooseFriends(BroadcastUserSelectActivity select, Peer... peers) throws Exception {
        // The chooser's list belongs to the fragment held in the toolbar_fragment container.
        final BroadcastUserListFragment fragment = (BroadcastUserListFragment) select.getSupportFragmentManager()
                .findFragmentById(R.id.toolbar_fragment);
        final ListView list = fragment.getListView();
        // Waits until the list holds exactly as many rows as peers given, so every PIN friend must
        // be passed.
        waitFor("friends listed", () -> list.getAdapter().getCount() == peers.length);
        shadowOf(list).populateItems();
        for (Peer peer : peers) {
            // Each friend is ticked by the index of the row showing their name; the fragment must
            // then hold exactly that many selected users.
            shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(peer.name));
        }
        assertEquals(peers.length, fragment.getSelectedUsers().size());
    }

    /** Taps the view; a tap that has not returned after 10 s is stopped, failing the test. */
    @SuppressWarnings("removal")
    private static void tapWithin10s(View view) {
        // The watchdog Timer runs on a daemon thread and calls Thread.stop on the test thread if
        // the click has not returned after 10 s; the finally block cancels it as soon as the click
        // returns or throws.
        final Thread tapping = Thread.currentThread();
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                tapping.stop();
            }
        }, 10000);
        try {
            view.performClick();
        } finally {
            watchdog.cancel();
        }
    }

    private MultiUserChat join(Peer peer, final String roomJid) throws Exception {
        // A room invitation reaches the peer as a message from the room's JID whose XML holds an
        // invite element.
        waitFor(peer.name + " invited", () -> received(peer, roomJid, "<invite"));
        MultiUserChat room = new MultiUserChat(peer.connection, roomJid);
        // The peer joins with its user id as nickname.
        room.join(peer.userId);
        return room;
    }

    /**
     * True when any recorded message or presence comes from an address starting with from and its
     * XML contains part, such as <invite or <destroy.
     */
    private static boolean received(Peer peer, String from, String part) {
        for (Packet packet : peer.packets) {
            if ((packet instanceof Message || packet instanceof Presence) && packet.getFrom() != null
                    && packet.getFrom().startsWith(from) && packet.toXML().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private String groupId(String room) {
        // Looks up the numeric id the app stored for the room name.
        return GroupUtils.getGroupChatId(AppDbHelper.getInstance(app), room);
    }

    private String groupImage(String room) {
        Cursor cursor = AppDbHelper.getInstance(app).fetchQuery(
                "SELECT image_url FROM chat_group WHERE group_name = ?", new String[] { room });
        // Null when no chat_group row has that name; a group made without a picture holds an empty
        // string here.
        String image = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return image;
    }

    private int groupRows() {
        // The number of groups stored on the device.
        return GroupUtils.getGroupDetails(AppDbHelper.getInstance(app)).size();
    }
}
