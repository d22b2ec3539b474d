/*
 * Keeps one logged-in XMPP session for the app and moves data between it and the local message
 * tables. initXMPPConnection queues connectAndLogin on the single worker thread, which connects,
 * installs every listener, logs in, starts stream acknowledgement, syncs the roster and rooms, and
 * only then publishes mConnection; mConnecting and mGeneration keep a duplicate or stale login
 * from being published. Outgoing messages are written to chat_messages before sending, so rows
 * left waiting can go out later through sendWaitingMessage. Incoming stanzas end in
 * storeIncomingMessage, which also updates the chat list, answers with a receipt and notifies.
 * mRooms, mFriendRequests and the SM3Helper counters are shared by the worker, listener and
 * calling threads.
 */
package com.cyvevik.xmpp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.cyvevik.ChatActivity;
import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppSoundHelper;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseXmppMessageBean;
import com.cyvevik.beans.ContactMessageBean;
import com.cyvevik.beans.FileMessageBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.service.OfflineMessageSentService;
import com.cyvevik.xmpp.iqs.AddPinIQ;
import com.cyvevik.xmpp.iqs.UpdateContactIQ;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.xmlpull.mxp1.MXParser;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The process-wide XMPP connection (on the application context) and everything that comes in on
 * it: chat and group messages, receipts, presence, friend requests and room invitations are
 * written through AppContentProvider and announced with the IF_* local broadcasts.
 * <p>
 * Threads: connect, login and every blocking round trip (vCards, room joins) run on one worker
 * thread; incoming packets are handled on Smack's listener thread; public methods called from
 * the UI thread only touch the database and queue packets.
 */
public class XMPPManager {

    private static final String TAG = "XMPPManager";
    /**
     * Resource given to login, so this device's full JID is the user id, the server and then
     * /android.
     */
    private static final String RESOURCE = "android";
    /**
     * onChatMessage drops chat or normal messages that carry an x element in this namespace, such
     * as room invitations, which the InvitationListener handles instead.
     */
    private static final String MUC_USER_NAMESPACE = "http://jabber.org/protocol/muc#user";
    /**
     * A presence whose "vcard" property equals "update" makes onPresence reload that contact's
     * vCard in the background.
     */
    private static final String PROPERTY_VCARD = "vcard";
    private static final String VCARD_UPDATE = "update";
    private static final String STATUS_POST = "statusPost";

    /**
     * Created by the first getInstance call and kept for the process; instances made with the
     * public no-argument constructor are never stored here.
     */
    private static XMPPManager sXMPPManager;
    /**
     * Guards registerProviders, because ProviderManager is process-wide and the providers need
     * adding only once per process.
     */
    private static boolean sProvidersRegistered;

    /**
     * Null on the context-free instance, which is why the public methods return early when it is
     * null.
     */
    private Context mContext;
    private AppPreferences mAppPreferences;
    /**
     * Set only once login and the after-login steps are done, so callers see an authenticated
     * connection or null.
     */
    private volatile MyXMPPConnection mConnection;
    /**
     * One thread serializes connect and login, vCard loads, room joins and roster removals, so a
     * task queued while a login runs starts only after that login returns.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "XMPPManager worker");
            // Daemon, so a login or vCard load still queued never keeps the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Set by the compareAndSet in initXMPPConnection and cleared in the finally of
     * connectAndLogin, so at most one login is queued or running at any time.
     */
    private final AtomicBoolean mConnecting = new AtomicBoolean(false);
    /**
     * Raised by cleanUpConnection, so a login still running when the network went away drops its
     * connection instead of publishing it.
     */
    private volatile int mGeneration;
    /**
     * Room JID to the MultiUserChat whose message listener stores that room's messages.
     */
    private final Map<String, MultiUserChat> mRooms = new ConcurrentHashMap<String, MultiUserChat>();
    /**
     * User ids with a subscribe request this user has not answered yet. The server re-sends
     * every pending request after each login, so memory is enough.
     */
    private final Set<String> mFriendRequests = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Context-free instance, only for createOneTimeConnection (sign-up before any login).
     */
    public XMPPManager() {
    }

    /**
     * Takes the application context from getInstance, so the singleton never holds on to an
     * Activity.
     */
    private XMPPManager(Context context) {
        mContext = context;
        mAppPreferences = AppPreferences.getInstance(context);
    }

    /**
     * Never blocks. When a user id is stored and no connection is up or coming up, a background
     * login starts; XMPPMainSerivce calling this every 10 s therefore keeps reconnecting.
     */
    public static synchronized XMPPManager getInstance(Context context) {
        if (sXMPPManager == null) {
            // Falls back to the given context only when getApplicationContext returns null.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sXMPPManager = new XMPPManager(appContext);
        }
        // Runs on every call, so any caller that asks for the instance also triggers a reconnect
        // when the session is gone.
        sXMPPManager.initXMPPConnection();
        return sXMPPManager;
    }

    /**
     * The authenticated connection, or null while logged out or logging in.
     */
    public MyXMPPConnection getConnection() {
        return mConnection;
    }

    /**
     * A new connection with the app's configuration, not connected yet.
     */
    public XMPPConnection createOneTimeConnection() {
        return new XMPPConnection(createConfiguration());
    }

    /**
     * Sends a request made of the given fields before login, on a one-time connection, and waits
     * for the answer. Returns the text of each element of the reply, or null without a reply.
     */
    public static Map<String, String> sendOneTimeRequest(JSONObject fields) {
        // The JSON fields become the attributes of a set-type Registration IQ; optString turns a
        // non-string value such as the number 5 into "5".
        Registration request = new Registration();
        request.setType(IQ.Type.SET);
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (Iterator<?> keys = fields.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            attributes.put(key, fields.optString(key));
        }
        request.setAttributes(attributes);

        // Concurrent because Smack's listener thread writes into it while the calling thread polls
        // below.
        final Map<String, String> reply = new ConcurrentHashMap<String, String>();
        final AtomicBoolean received = new AtomicBoolean();
        // A throwaway context-free instance is enough here, since createOneTimeConnection only
        // needs the static configuration.
        XMPPConnection conn = new XMPPManager().createOneTimeConnection();
        try {
            // A connection failure ends the request at once with null, before any listener is
            // added.
            conn.connect();
        } catch (XMPPException e) {
            e.printStackTrace();
            return null;
        }
        // The listener is added before the request goes out, so a quick reply cannot be missed;
        // the first IQ of any kind that arrives ends the wait.
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    // Walks the reply's XML: a start tag clears the remembered text, a text event
                    // stores it, and an end tag records the last text under that tag's name, so
                    // <token>abc</token> puts token=abc and a later element of the same name
                    // overwrites it.
                    XmlPullParser parser = new MXParser();
                    parser.setInput(new StringReader(packet.toXML()));
                    String text = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG)
                            text = null;
                        else if (event == XmlPullParser.TEXT)
                            text = parser.getText();
                        else if (event == XmlPullParser.END_TAG && text != null)
                            reply.put(parser.getName(), text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even when parsing failed, so the caller stops waiting and gets whatever was
                // collected up to the error.
                received.set(true);
            }
        }, new PacketTypeFilter(IQ.class));
        conn.sendPacket(request);
        // Polls every 100 ms until a reply came or the connection dropped; an interrupt also ends
        // the wait.
        while (!received.get() && conn.isConnected()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The one-time connection is always closed here when still up, so it never outlives the
        // request.
        if (conn.isConnected())
            conn.disconnect();
        // Null when no IQ arrived, for example because the server closed the stream first.
        return received.get() ? reply : null;
    }

    /**
     * Sign-up request sent before login: creates the account or keeps it, and the server answers
     * with a new verification token and the account's pin.
     */
    public static IQ mIQForAccount(String username, AppPreferences appPreferences) {
        // Only builds the IQ; the caller sends it. LinkedHashMap keeps the attributes in the order
        // they are put.
        Registration registration = new Registration();
        registration.setType(IQ.Type.SET);
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("username", username);
        attributes.put(ParserConstant.countryCode.toString(), appPreferences.getCountryCode());
        attributes.put(ParserConstant.phoneNumber.toString(), appPreferences.getNumber());
        attributes.put(ParserConstant.deviceType.toString(), String.valueOf(AppConstants.DEVICE_TYPE));
        attributes.put(ParserConstant.deviceToken.toString(), AppConstants.DEVICE_TOKEN);
        registration.setAttributes(attributes);
        return registration;
    }

    /**
     * Starts connect and login on the worker thread unless a connection is up or already being
     * made, or there is no network (NetworkChangeReceiver starts the login again when it comes
     * back). Safe to call often and from the UI thread.
     */
    public void initXMPPConnection() {
        // No context means the context-free instance, a zero user id means not signed up yet, and
        // without network a login would only fail.
        if (mContext == null || mAppPreferences.getUserId() == 0 || !NetworkStatus.isNetworkConnected(mContext))
            return;
        MyXMPPConnection conn = mConnection;
        // An authenticated connection that is still up needs nothing, so frequent calls cost only
        // these checks.
        if (conn != null && conn.isConnected() && conn.isAuthenticated())
            return;
        // Only the caller that flips the flag from false to true goes on; every other caller
        // returns while that login is queued or running.
        if (!mConnecting.compareAndSet(false, true))
            return;
        // A connection that is published but no longer usable is dropped here, and with it the
        // rooms whose listeners belonged to it.
        if (conn != null) {
            // a dead connection is dropped before the new login
            mConnection = null;
            mRooms.clear();
        }
        // Snapshot of the generation; connectAndLogin compares it after login and throws the
        // connection away if cleanUpConnection raised the counter in between.
        final int generation = mGeneration;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                connectAndLogin(generation);
            }
        });
    }

    /**
     * Network lost: forget the connection, its rooms and the stream counters, and close it in the
     * background.
     */
    public void cleanUpConnection() {
        // Any login started before this call now sees a different generation and disconnects
        // instead of publishing.
        mGeneration++;
        final MyXMPPConnection conn = mConnection;
        mConnection = null;
        mRooms.clear();
        // Pending requests are cleared too, since the server sends them again after the next
        // login.
        mFriendRequests.clear();
        // The next session starts acknowledgement counting from zero, so old counts must not carry
        // over.
        resetStreamCounters();
        if (conn != null) {
            // Closing happens on its own thread, neither on the caller's thread nor behind a login
            // queued on the worker, so nobody waits on the socket.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Ids of users whose friend request is still unanswered.
     */
    public List<String> getFriendRequests() {
        // Collections.synchronizedSet requires holding its lock while iterating, and copying the
        // set iterates it.
        synchronized (mFriendRequests) {
            return new ArrayList<String>(mFriendRequests);
        }
    }

    // ===================== connection and login =====================

    private static ConnectionConfiguration createConfiguration() {
        // The keep-alive interval is a static Smack setting, so it applies to every connection
        // made afterwards, including one-time ones.
        SmackConfiguration.setKeepAliveInterval(AppConstants.DEFAULT_PING_INTERVAL);
        ConnectionConfiguration config = new ConnectionConfiguration(AppConstants.XMPP_SERVER_HOST_IP,
                AppConstants.XMPP_SERVER_PORT, AppConstants.XMPP_HOST_NAME);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        // Login sends no presence of its own; connectAndLogin sends available only after the
        // roster and rooms are handled, so contacts see this user online once the listeners are
        // ready.
        config.setSendPresence(false);
        // Reconnects go through initXMPPConnection so the after-login steps run again.
        config.setReconnectionAllowed(false);
        return config;
    }

    /**
     * Synchronized together with the flag, so two concurrent first logins cannot both register the
     * providers.
     */
    private static synchronized void registerProviders() {
        if (sProvidersRegistered)
            return;
        ProviderManager providerManager = ProviderManager.getInstance();
        // Lets VCard.load parse the server's vCard replies into VCard objects.
        providerManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        // One provider for both pin replies, since they share element and namespace;
        // PinsIQProvider chooses the parser per reply.
        providerManager.addIQProvider("query", AddPinIQ.NAMESPACE, new PinsIQProvider());
        sProvidersRegistered = true;
    }

    private void connectAndLogin(int generation) {
        MyXMPPConnection conn = null;
        try {
            // Read again on the worker, because the user id may have been cleared since the task
            // was queued.
            long userId = mAppPreferences.getUserId();
            if (userId == 0)
                return;
            // Smack's default would accept every friend request on its own.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
            registerProviders();
            // Each login gets a fresh connection; a connection is never reused after it closed.
            conn = new MyXMPPConnection(createConfiguration(), mContext);
            // Any failure from here on lands in the catch, which disconnects the half-made
            // connection.
            conn.connect();
            // Offline messages and pending requests arrive right after the first presence, so
            // every listener is in place before login.
            StreamAckListener ackListener = addListeners(conn);
            // The user id is the username and the stored validation code is the password.
            conn.login(String.valueOf(userId), String.valueOf(mAppPreferences.getValidationCode()), RESOURCE);
            // Stream management is enabled only after login, because the server accepts enable
            // only on an authenticated, bound stream.
            ackListener.enable();
            // Runs on the worker before mConnection is set; the vCard loads it queues run only
            // after this method returns.
            syncRoster(conn);
            // Joins each stored room in turn with a blocking round trip, so a slow room server
            // delays the moment the session is published.
            rejoinRooms(conn);
            // The available presence is sent last, after listeners, roster and rooms are in place.
            conn.sendPacket(new Presence(Presence.Type.available));
            if (generation != mGeneration || !conn.isConnected()) {
                // cleaned up (or dropped) while logging in
                conn.disconnect();
                return;
            }
            // Published only now, so getConnection never returns a connection whose after-login
            // steps have not finished.
            mConnection = conn;
            Log.i(TAG, "logged in as " + conn.getUser());
            // Now that mConnection is set, the service that sends rows left waiting while offline
            // can find the connection.
            mContext.startService(new Intent(mContext, OfflineMessageSentService.class));
        } catch (Exception e) {
            // Nothing is retried here; because the finally below clears mConnecting, the next
            // getInstance or initXMPPConnection call starts a new login.
            Log.e(TAG, "login failed: " + e);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Also reached on the early return for a zero user id, so the flag never stays stuck
            // on true.
            mConnecting.set(false);
        }
    }

    private StreamAckListener addListeners(final MyXMPPConnection conn) {
        // The listener holds this connection and counts only what arrives on it, so a later
        // connection starts with a new count.
        StreamAckListener ackListener = new StreamAckListener(conn);
        // Accepts every packet type, because acknowledgement counts every stanza the server sends,
        // not only messages.
        conn.addPacketListener(ackListener, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return true;
            }
        });
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    onPresence(conn, (Presence) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new PacketTypeFilter(Presence.class));
        // Only chat and normal messages pass; groupchat messages reach the room listeners instead,
        // and error messages are ignored.
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    onChatMessage(conn, (Message) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message && (((Message) packet).getType() == Message.Type.chat
                        || ((Message) packet).getType() == Message.Type.normal);
            }
        });
        // Answers this user sends to friend requests take them off the request list.
        conn.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    onPresenceSent(conn, (Presence) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new PacketTypeFilter(Presence.class));
        // Every room invitation is accepted on its own, without asking this user.
        MultiUserChat.addInvitationListener(conn, new InvitationListener() {
            @Override
            public void invitationReceived(Connection connection, String room, String inviter, String reason,
                                           String password, Message message) {
                try {
                    onInvitation(conn, room);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A closed stream, clean or not, only unpublishes the connection; the reconnection
        // callbacks stay empty because createConfiguration turns Smack's own reconnection off.
        conn.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                onConnectionLost(conn);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.e(TAG, "connection closed: " + e);
                onConnectionLost(conn);
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
        return ackListener;
    }

    /**
     * The identity check means a stale connection closing, such as one dropped by
     * cleanUpConnection or after a failed login, never clears a newer published one; unlike
     * cleanUpConnection this keeps the friend requests and the generation.
     */
    private void onConnectionLost(MyXMPPConnection conn) {
        if (mConnection == conn) {
            mConnection = null;
            mRooms.clear();
            resetStreamCounters();
        }
    }

    /**
     * Friends are the roster entries with a subscription either way; entries that fell back to
     * none are friends no more. Friends accepted while this user was offline get their pin
     * contact row here.
     */
    private void syncRoster(final MyXMPPConnection conn) {
        // Reads the roster Smack received during login; entries are compared with the friend ids
        // stored in AppPreferences.
        Roster roster = conn.getRoster();
        Set<String> friends = mAppPreferences.getUserFriends();
        for (RosterEntry entry : roster.getEntries()) {
            // Skips roster entries that are not user JIDs, such as rooms or the server itself.
            if (!entry.getUser().endsWith(AppConstants.XMPP_USER_SUFFIX))
                continue;
            // parseName keeps the local part, so "17@" followed by the server name gives "17".
            final String userId = StringUtils.parseName(entry.getUser());
            RosterPacket.ItemType type = entry.getType();
            if (type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to
                    || type == RosterPacket.ItemType.from) {
                // A friend accepted while this user was away is added to the stored friend list.
                if (friends == null || !friends.contains(userId))
                    mAppPreferences.addFriend(userId);
                removeFromPendingList(userId);
                // The pin contact row is checked here but written on the worker, because
                // savePinContact blocks on a vCard round trip.
                if (!isPinContact(userId)) {
                    mWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            savePinContact(conn, userId);
                        }
                    });
                }
            } else if (type == RosterPacket.ItemType.none && entry.getStatus() == null && friends != null
                    && friends.contains(userId)) {
                removeFriendship(userId);
            }
        }
    }

    /**
     * GroupUtils.getGroupDetails supplies the stored room names; each join blocks on the worker,
     * one after the other.
     */
    private void rejoinRooms(MyXMPPConnection conn) {
        for (String roomName : GroupUtils.getGroupDetails(AppDbHelper.getInstance(mContext))) {
            joinRoom(conn, roomName);
        }
    }

    private boolean isOnline(MyXMPPConnection conn) {
        // Both checks matter: a connection can be up but not yet authenticated, or authenticated
        // and then closed.
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    // ===================== stream management =====================

    private static void resetStreamCounters() {
        // These SM3Helper counters are static and shared process-wide; they are reset when
        // enabling, when a connection is lost and on cleanup.
        SM3Helper.sAcknowledgeMessageCounter = 0;
        SM3Helper.sSentMessageCounter = 0;
        SM3Helper.sReceivedMessageCounter = 0;
    }

    /**
     * Counts the stanzas the server sends after it enabled stream management and acknowledges
     * each one with <a h='n'/>, so the server does not put delivered messages back into offline
     * storage when the session ends. Smack hides the server's <enabled/> and <r/>, so a ping sent
     * right before <enable/> marks where counting starts: the server answers it before it handles
     * the enable.
     */
    private class StreamAckListener implements PacketListener {
        private final MyXMPPConnection mConn;
        /**
         * Volatile because enable writes it on the worker while processPacket reads it on Smack's
         * listener thread.
         */
        private volatile String mMarkerId;
        private boolean mCounting;
        /**
         * Only processPacket touches the counting state, so it stays on the listener thread and
         * needs no lock.
         */
        private int mHandled;

        StreamAckListener(MyXMPPConnection conn) {
            mConn = conn;
        }

        /**
         * The order matters: counters reset, then the marker id stored, then the ping sent, then
         * the enable sent; storing the id before sending means the ping's reply can never arrive
         * before its id is known.
         */
        void enable() {
            IQ ping = new IQ() {
                @Override
                public String getChildElementXML() {
                    return "<ping xmlns='urn:xmpp:ping'/>";
                }
            };
            ping.setType(IQ.Type.GET);
            // Addressed to the server itself, so it is the server that answers the ping.
            ping.setTo(AppConstants.XMPP_HOST_NAME);
            resetStreamCounters();
            mMarkerId = ping.getPacketID();
            mConn.sendPacket(ping);
            mConn.sendPacket(SM3Helper.get_enable());
        }

        @Override
        public void processPacket(Packet packet) {
            try {
                // Packets before the ping's reply, and the reply itself, are not counted, because
                // they were sent before enable took effect.
                if (!mCounting) {
                    if (mMarkerId != null && mMarkerId.equals(packet.getPacketID()))
                        mCounting = true;
                    return;
                }
                // Every later packet raises the count and is acknowledged at once; three messages
                // after the marker produce acknowledgements with h=1, h=2 and h=3.
                mHandled++;
                SM3Helper.sReceivedMessageCounter = mHandled;
                // Fills the empty h attribute of the SM3Helper acknowledgement template with the
                // current count before sending it as a raw packet.
                mConn.sendPacket(SM3Helper.make_packet(SM3Helper.SM_ACK.replace("h=\"\"", "h=\"" + mHandled + "\"")));
                SM3Helper.sAcknowledgeMessageCounter = mHandled;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AddPinIQ and UpdateContactIQ share ("query", urn:xmpp:pins:1). The reply is copied and the
     * copy goes to the parser whose element it holds, so neither parser reads past the reply.
     */
    private static class PinsIQProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Copying leaves Smack's parser on the reply's end tag, where Smack expects it after
            // parseIQ, whichever of the two parsers reads the copy.
            String xml = copyElement(parser);
            XmlPullParser copy = new MXParser();
            // Namespace processing on the copy lets the chosen parser see the namespace written on
            // the copied root element.
            copy.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            copy.setInput(new StringReader(xml));
            // A plain substring test picks the parser: a reply holding a friends element goes to
            // UpdateContactIQ, any other reply to AddPinIQ.
            if (xml.contains("<friends"))
                return new UpdateContactIQ().parseIQ(copy);
            return new AddPinIQ().parseIQ(copy);
        }

        /**
         * Serializes the element the parser is on, leaving the parser on its end tag.
         */
        private static String copyElement(XmlPullParser parser) throws Exception {
            // Depth counts open elements; for <query><pin>7</pin></query> it rises to 2 at pin,
            // falls back to 0 at the query end tag, and the loop stops there with the parser on
            // that tag.
            StringBuilder xml = new StringBuilder();
            int depth = 0;
            int event = parser.getEventType();
            while (true) {
                if (event == XmlPullParser.START_TAG) {
                    xml.append('<').append(parser.getName());
                    // Only the outer element gets an xmlns, so the copy parses with the same
                    // namespace on its root.
                    if (depth == 0)
                        xml.append(" xmlns='").append(parser.getNamespace()).append("'");
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        xml.append(' ').append(parser.getAttributeName(i)).append("='")
                                .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append("'");
                    }
                    xml.append('>');
                    depth++;
                } else if (event == XmlPullParser.TEXT) {
                    if (parser.getText() != null)
                        xml.append(StringUtils.escapeForXML(parser.getText()));
                } else if (event == XmlPullParser.END_TAG) {
                    xml.append("</").append(parser.getName()).append('>');
                    depth--;
                    if (depth == 0)
                        break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // Ends the copy even if the input runs out before the element closes.
                    break;
                }
                event = parser.next();
            }
            return xml.toString();
        }
    }

    // ===================== presence and friend requests =====================

    private void onPresence(MyXMPPConnection conn, Presence presence) {
        String from = presence.getFrom();
        // Presence from rooms, the server or any JID without the user suffix is ignored.
        if (from == null || !StringUtils.parseBareAddress(from).endsWith(AppConstants.XMPP_USER_SUFFIX))
            return;
        String userId = StringUtils.parseName(from);
        // This user's own presence, for example from another resource, changes nothing.
        if (userId.equals(String.valueOf(mAppPreferences.getUserId())))
            return;
        switch (presence.getType()) {
            case subscribe:
                onSubscribe(conn, userId);
                break;
            case subscribed:
                onSubscribed(conn, userId);
                break;
            case unsubscribe:
            case unsubscribed:
                // a withdrawn request, a rejected request of this user, or a friend gone
                mFriendRequests.remove(userId);
                // The stored request count always follows the set's size after each change.
                mAppPreferences.setUserRequestCount(mFriendRequests.size());
                removeFromPendingList(userId);
                removeFriendship(userId);
                removeRosterEntry(conn, userId);
                break;
            case available:
                // Stores the presence in the chat list and, when the presence carries a status
                // text, in the contact row.
                updatePresence(userId, AppConstants.PT_AVAILABLE, presence.getStatus());
                if (VCARD_UPDATE.equals(presence.getProperty(PROPERTY_VCARD)))
                    refreshContactInBackground(conn, userId);
                break;
            case unavailable:
                // The status is passed as null, so going offline leaves the last status message in
                // place.
                updatePresence(userId, AppConstants.PT_UNAVAILABLE, null);
                break;
            default:
                break;
        }
    }

    /**
     * A subscribe from a user already in the stored friend list is answered right away; anyone
     * else becomes a pending request.
     */
    private void onSubscribe(MyXMPPConnection conn, String userId) {
        Set<String> friends = mAppPreferences.getUserFriends();
        if (friends != null && friends.contains(userId)) {
            // a friend asking for this user's presence too is approved at once
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(userId + AppConstants.XMPP_USER_SUFFIX);
            conn.sendPacket(subscribed);
            return;
        }
        // A repeated request from the same user leaves the set, and so the count, unchanged.
        mFriendRequests.add(userId);
        mAppPreferences.setUserRequestCount(mFriendRequests.size());
    }

    /**
     * This user's friend request was accepted.
     */
    private void onSubscribed(final MyXMPPConnection conn, final String userId) {
        // Stored as a friend and taken off the sent-request list at once; the pin contact row
        // follows on the worker because it needs the vCard.
        mAppPreferences.addFriend(userId);
        removeFromPendingList(userId);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                savePinContact(conn, userId);
            }
        });
    }

    /**
     * Sent subscribed (accept) or unsubscribed (reject or delete): the request is answered. On
     * accept this user asks for the requester's presence too; on delete the roster item goes, so
     * the server ends both subscriptions.
     */
    private void onPresenceSent(MyXMPPConnection conn, Presence presence) {
        // Runs for presences this user sends; only those addressed to a user JID matter.
        String to = presence.getTo();
        if (to == null || !to.contains(AppConstants.XMPP_USER_SUFFIX))
            return;
        String userId = StringUtils.parseName(to);
        if (presence.getType() == Presence.Type.subscribed) {
            // Only an answer to a pending request triggers the subscribe back; the subscribed that
            // onSubscribe sends to an existing friend is not in the set, so no extra subscribe
            // goes out.
            if (mFriendRequests.remove(userId)) {
                mAppPreferences.setUserRequestCount(mFriendRequests.size());
                Presence subscribe = new Presence(Presence.Type.subscribe);
                subscribe.setTo(userId + AppConstants.XMPP_USER_SUFFIX);
                conn.sendPacket(subscribe);
            }
        } else if (presence.getType() == Presence.Type.unsubscribed) {
            // An unsubscribed that answered no pending request is a friend being deleted, so the
            // roster item goes too.
            if (mFriendRequests.remove(userId))
                mAppPreferences.setUserRequestCount(mFriendRequests.size());
            else
                removeRosterEntry(conn, userId);
        }
    }

    /**
     * A roster item left behind after a friendship ends is removed (in the background), so the
     * roster keeps only friends and requests.
     */
    private void removeRosterEntry(final MyXMPPConnection conn, final String userId) {
        // Removing a roster item waits for the server's reply, so it runs on the worker; a failure
        // is only logged.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Roster roster = conn.getRoster();
                    RosterEntry entry = roster.getEntry(userId + AppConstants.XMPP_USER_SUFFIX);
                    if (entry != null)
                        roster.removeEntry(entry);
                } catch (Exception e) {
                    Log.e(TAG, "cannot remove roster item " + userId + ": " + e);
                }
            }
        });
    }

    private void removeFriendship(String userId) {
        // The friend leaves the stored list and pin_contacts, and contact screens are told through
        // the IF_CONTACT_UPDATED broadcast.
        mAppPreferences.removeFriend(userId);
        mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id = ?",
                new String[]{userId});
        broadcast(new Intent(AppConstants.IF_CONTACT_UPDATED));
    }

    /**
     * Drops the id from the colon-separated list of requests this user sent.
     */
    private void removeFromPendingList(String userId) {
        // Null or empty means this user has no open sent requests, so nothing is written.
        String pendingList = mAppPreferences.getPendinglist();
        if (pendingList == null || pendingList.length() == 0)
            return;
        StringBuilder kept = new StringBuilder();
        boolean found = false;
        // Removing "34" from "12:34:56" writes back "12:56"; empty pieces such as those in
        // "12::56" are dropped, but only when the id was found and the list is rewritten.
        for (String id : pendingList.split(":")) {
            if (id.equals(userId)) {
                found = true;
            } else if (id.length() > 0) {
                if (kept.length() > 0)
                    kept.append(":");
                kept.append(id);
            }
        }
        if (found)
            mAppPreferences.setPendingList(kept.toString());
    }

    /**
     * Presence goes on the chat-list row of that user, the status text on the pin contact row.
     */
    private void updatePresence(String userId, int presence, String status) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        resolver.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values, "group_or_chat_id = ?",
                new String[]{userId});
        if (status != null) {
            ContentValues statusValues = new ContentValues();
            statusValues.put("status_message", status);
            resolver.update(AppContentProvider.CONTENT_URI_PIN_CONTACTS, statusValues, "user_id = ?",
                    new String[]{userId});
        }
        // Only the open ChatActivity for this friend is told, by comparing its current friend id
        // as a string.
        if (String.valueOf(ChatActivity.sCurrentFriendId).equals(userId)) {
            Intent intent = new Intent(AppConstants.IF_PRESENCE_UPDATED);
            intent.putExtra(AppConstants.TAG_PRESENCE, presence);
            broadcast(intent);
        }
    }

    /**
     * True when pin_contacts holds at least one row for this user id.
     */
    private boolean isPinContact(String userId) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                    new String[]{"user_id"}, "user_id = ?", new String[]{userId}, null);
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Blocks for the server's reply, so every caller runs on the worker thread.
     */
    private static VCard loadVCard(MyXMPPConnection conn, String userId) throws XMPPException {
        VCard vcard = new VCard();
        vcard.load(conn, userId + AppConstants.XMPP_USER_SUFFIX);
        return vcard;
    }

    /**
     * One-to-one chat names must not contain '_', which marks group names.
     */
    private static String chatName(String name) {
        // "Ann_Lee" becomes "Ann Lee"; null passes through unchanged.
        return name == null ? null : name.replace('_', ' ');
    }

    /**
     * A new friend goes into pin_contacts, the same row ProfileFragment.savePinUserDetailInDB
     * writes when this user accepts a request (favourite kept from phone_contacts).
     */
    private void savePinContact(MyXMPPConnection conn, String userId) {
        // Nothing is written when the vCard cannot be loaded; the exception is only logged and not
        // retried.
        try {
            VCard vcard = loadVCard(conn, userId);
            ContentResolver resolver = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("name", chatName(vcard.getNickName()));
            values.put("number", vcard.getField(ParserConstant.reg_number.toString()));
            values.put("image_url", vcard.getField(ParserConstant.avatar.toString()));
            values.put("invitation_status", 1);
            // The status text comes from the roster's current presence for this user, and is null
            // when none is known.
            Presence presence = conn.getRoster().getPresence(userId + AppConstants.XMPP_USER_SUFFIX);
            values.put("status_message", presence != null ? presence.getStatus() : null);
            values.put("pin", vcard.getField(ParserConstant.myPin.toString()));
            values.put("user_id", userId);
            // NOT_FAVORITE is only the default; the phone_contacts value replaces it when that
            // table knows the user.
            values.put("favourite", AppConstants.NOT_FAVORITE);
            Cursor cursor = null;
            try {
                cursor = resolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, new String[]{"favourite"},
                        "user_id = ? ", new String[]{userId}, null);
                if (cursor != null && cursor.moveToFirst())
                    values.put("favourite", cursor.getInt(cursor.getColumnIndexOrThrow("favourite")));
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            // The pin contact row goes in first; then the chat list takes the photo and pin, and
            // the phone contact is marked invited.
            resolver.insert(AppContentProvider.CONTENT_URI_PIN_CONTACTS, values);

            ContentValues chatValues = new ContentValues();
            chatValues.put("image_url", vcard.getField(ParserConstant.avatar.toString()));
            chatValues.put("pin", vcard.getField(ParserConstant.myPin.toString()));
            resolver.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, chatValues, "group_or_chat_id = ? ",
                    new String[]{userId});

            ContentValues phoneValues = new ContentValues();
            phoneValues.put("invitation_status", 1);
            resolver.update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, phoneValues, "user_id = ? ",
                    new String[]{userId});
            broadcast(new Intent(AppConstants.IF_CONTACT_UPDATED));
        } catch (Exception e) {
            Log.e(TAG, "no vCard for " + userId + ": " + e);
        }
    }

    private void refreshContactInBackground(final MyXMPPConnection conn, final String userId) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                refreshContact(conn, userId);
            }
        });
    }

    /**
     * The contact changed its profile: name, photo and pin are reloaded from its vCard. Phone
     * book names stay as they are.
     */
    private void refreshContact(MyXMPPConnection conn, String userId) {
        // Like savePinContact, this runs on the worker and only logs when the vCard cannot be
        // loaded.
        try {
            VCard vcard = loadVCard(conn, userId);
            String name = chatName(vcard.getNickName());
            String avatar = vcard.getField(ParserConstant.avatar.toString());
            String pin = vcard.getField(ParserConstant.myPin.toString());
            ContentResolver resolver = mContext.getContentResolver();

            // Photo and pin go to phone_contacts and the chat list in every case.
            ContentValues values = new ContentValues();
            values.put("image_url", avatar);
            values.put("pin", pin);
            resolver.update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, values, "user_id = ?",
                    new String[]{userId});
            resolver.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values, "group_or_chat_id = ?",
                    new String[]{userId});
            // A name from the vCard goes to pin_contacts and only to chat-list rows whose
            // contact_id is -1; other chat-list rows keep their name.
            if (name != null) {
                values.put("name", name);
                resolver.update(AppContentProvider.CONTENT_URI_PIN_CONTACTS, values, "user_id = ?",
                        new String[]{userId});
                ContentValues nameValues = new ContentValues();
                nameValues.put("name", name);
                resolver.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, nameValues,
                        "group_or_chat_id = ? AND contact_id = ?", new String[]{userId, "-1"});
            } else {
                // Without a nickname the pin contact row still gets the new photo and pin.
                resolver.update(AppContentProvider.CONTENT_URI_PIN_CONTACTS, values, "user_id = ?",
                        new String[]{userId});
            }
            broadcast(new Intent(AppConstants.IF_CONTACT_UPDATED));
        } catch (Exception e) {
            Log.e(TAG, "no vCard for " + userId + ": " + e);
        }
    }

    // ===================== groups =====================

    private void onInvitation(final MyXMPPConnection conn, String roomJid) {
        // The room's local part is the group name; the group row exists locally before the join,
        // so incoming room messages find its id.
        final String roomName = StringUtils.parseName(roomJid);
        GroupUtils.makeNewGroup(mContext, roomName, "group/" + roomName + ".jpg");
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                joinRoom(conn, roomName);
            }
        });
    }

    /**
     * Joins as the user id; the join history may repeat stored messages, which the unique
     * message_id keeps out.
     */
    private void joinRoom(MyXMPPConnection conn, String roomName) {
        // A room already in mRooms is skipped, so rejoinRooms and an invitation cannot join it
        // twice on one connection.
        String roomJid = roomName + AppConstants.GROUP_SUFFIX;
        if (mRooms.containsKey(roomJid))
            return;
        MultiUserChat muc = new MultiUserChat(conn, roomJid);
        GroupMessageListener listener = new GroupMessageListener(conn, roomName);
        // The listener is added before joining, so history messages the room sends during the join
        // are stored too.
        muc.addMessageListener(listener);
        try {
            muc.join(String.valueOf(mAppPreferences.getUserId()));
            mRooms.put(roomJid, muc);
        } catch (Exception e) {
            // On failure the listener is removed and the room not recorded, so the next login's
            // rejoinRooms tries it again.
            muc.removeMessageListener(listener);
            Log.e(TAG, "cannot join " + roomJid + ": " + e);
        }
    }

    /**
     * The creator has just created and joined roomName itself; this only starts storing the
     * room's messages.
     */
    public void startMuc(MyXMPPConnection conn, String roomName) {
        // A null connection, or a room already tracked, does nothing.
        String roomJid = roomName + AppConstants.GROUP_SUFFIX;
        if (conn == null || mRooms.containsKey(roomJid))
            return;
        MultiUserChat muc = new MultiUserChat(conn, roomJid);
        muc.addMessageListener(new GroupMessageListener(conn, roomName));
        mRooms.put(roomJid, muc);
    }

    /**
     * The creator destroys the room, anyone else leaves it. Runs in the background.
     */
    public void dodeletGroupChat(final MyXMPPConnection conn, final String roomJid) {
        if (conn == null || roomJid == null)
            return;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With user id 42 the room "42_trip" is this user's and is destroyed; user 4
                    // does not match it, because the test requires the underscore right after the
                    // id.
                    String myId = String.valueOf(mAppPreferences.getUserId());
                    // Removed first, so the map no longer routes messages of a room being left or
                    // destroyed.
                    MultiUserChat muc = mRooms.remove(roomJid);
                    if (StringUtils.parseName(roomJid).startsWith(myId + "_")) {
                        if (muc == null)
                            muc = new MultiUserChat(conn, roomJid);
                        muc.destroy(null, null);
                    } else if (muc != null && muc.isJoined()) {
                        muc.leave();
                    } else {
                        // Without a joined MultiUserChat, an unavailable presence to this user's
                        // room nickname still takes the user out of the room.
                        Presence leave = new Presence(Presence.Type.unavailable);
                        leave.setTo(roomJid + "/" + myId);
                        conn.sendPacket(leave);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "cannot delete " + roomJid + ": " + e);
                }
            }
        });
    }

    private class GroupMessageListener implements PacketListener {
        private final MyXMPPConnection mConn;
        private final String mRoomName;

        GroupMessageListener(MyXMPPConnection conn, String roomName) {
            mConn = conn;
            mRoomName = roomName;
        }

        @Override
        public void processPacket(Packet packet) {
            try {
                Message message = (Message) packet;
                // The sender's nickname is the resource of the room JID, such as "17" at the end
                // of "42_trip@" followed by the group server.
                String nick = StringUtils.parseResource(message.getFrom());
                if (message.getBody() == null || nick == null || nick.length() == 0)
                    return;
                // The creator joined under the room name at creation; room names start with the
                // creator's id.
                String senderId = nick.equals(mRoomName) ? mRoomName.split("_")[0] : nick;
                // This user's own messages echoed by the room are not stored again.
                if (senderId.equals(String.valueOf(mAppPreferences.getUserId())))
                    return;
                String groupId = GroupUtils.getGroupChatId(AppDbHelper.getInstance(mContext), mRoomName);
                // Messages of a room with no local group row are dropped.
                if (groupId == null)
                    return;
                ContentValues contact = lookupContact(senderId);
                // The sender's id is shown when neither contact table knows a name.
                String senderName = contact.getAsString("name") != null ? contact.getAsString("name") : senderId;
                storeIncomingMessage(mConn, message, groupId, mRoomName, senderName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group name for a message: the bean's room, else the group whose local id is the receiver
     * (locked group messages come with only the local id). Null for one-to-one chats.
     */
    private String roomNameFor(BaseXmppMessageBean bean, boolean isGroupChat) {
        // Only a group chat reads the room from the bean; ContactMessageBean supplies it through
        // its getter, other beans through the field.
        String roomName = null;
        if (isGroupChat) {
            roomName = bean instanceof ContactMessageBean ? ((ContactMessageBean) bean).getmGroupmesageid()
                    : bean.mGroupmesageid;
        }
        // The chat_group lookup also runs for one-to-one chats, so a receiver id that belongs to a
        // group still yields its room name; sendWaitingMessage relies on this.
        if (roomName == null) {
            Cursor cursor = null;
            try {
                cursor = AppDbHelper.getInstance(mContext).fetchQuery(
                        "SELECT group_name FROM chat_group WHERE group_or_chat_id = ?",
                        new String[]{String.valueOf(bean.mSenderReceiverId)});
                if (cursor != null && cursor.getCount() > 0)
                    roomName = cursor.getString(0);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        return roomName;
    }

    // ===================== messages =====================

    private static String newMessageId() {
        // Used as both message_id and packet id, so receipts that echo the packet id find the row.
        return UUID.randomUUID().toString();
    }

    private static boolean isFileType(int messageType) {
        // For these four types the body carries the server file URL, not text.
        return messageType == AppConstants.MT_IMAGE || messageType == AppConstants.MT_AUDIO
                || messageType == AppConstants.MT_VIDEO || messageType == AppConstants.MT_IMAGE_AUTO_DEL;
    }

    /**
     * Writes the outgoing row (status 4 when it goes out now, 3 for OfflineMessageSentService
     * otherwise) and sends it.
     */
    public void sendMessageAndSave(BaseXmppMessageBean bean, boolean isGroupChat) {
        if (bean == null || mContext == null)
            return;
        try {
            String roomName = roomNameFor(bean, isGroupChat);
            boolean group = roomName != null;
            // An id the caller already set is kept, so a retry of the same bean updates the same
            // message identity.
            if (bean.mMessageId == null)
                bean.mMessageId = newMessageId();
            bean.mMessageSentTime = System.currentTimeMillis();
            bean.mConversationType = AppConstants.CT_SENT;
            bean.mChatType = group ? AppConstants.TYPE_GROUP_CHAT : AppConstants.TYPE_CHAT;
            MyXMPPConnection conn = mConnection;
            // Online is checked before the insert, so the row is written with the right status in
            // one step.
            boolean online = isOnline(conn);
            bean.mMessageStatus = online ? AppConstants.MS_SENT : AppConstants.MS_WAITING;

            String text = bean.mMessage;
            ContentValues values = new ContentValues();
            values.put("group_or_chat_id", String.valueOf(bean.mSenderReceiverId));
            values.put("message_id", bean.mMessageId);
            values.put("message_status", bean.mMessageStatus);
            values.put("conversation_type", bean.mConversationType);
            values.put("message_type", bean.mMessageType);
            values.put("time_sent_received", bean.mMessageSentTime);
            values.put("time_seen", 0);
            values.put("chat_type", bean.mChatType);
            // For a shared contact the message column holds the contact's name, and file_type
            // holds user id and pin joined by "$", so user 17 with pin p gives "17$p".
            if (bean instanceof ContactMessageBean) {
                ContactMessageBean contact = (ContactMessageBean) bean;
                text = contact.mName;
                values.put("file_type", contact.mUserId + "$" + contact.mPin);
                values.put("server_file_url", contact.mImagePath);
                values.put("attachment_path", contact.mImageBytes);
            }
            values.put("message", text);
            mContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values);
            // The chat list shows the new last message even when the message itself has not gone
            // out yet.
            updateChatList(String.valueOf(bean.mSenderReceiverId), roomName, null, bean.mMessageType, text,
                    AppConstants.CT_SENT, bean.mMessageSentTime);

            // A failed send while online turns the row back to waiting; either way a reconnect is
            // started.
            if (!online || !send(conn, bean, roomName)) {
                if (online)
                    setStatus(bean.mMessageId, AppConstants.MS_WAITING);
                initXMPPConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the row of a file about to be uploaded (status 1, local path, 100x100 thumbnail) and
     * returns its message id for UploadFileAsyncTask.
     */
    public String createMessageForFileSending(long friendId, String localPath, byte[] thumbnail, int fileDuration,
                                              int messageType, int conversationType, boolean isGroupChat,
                                              String showName) {
        // The id is returned even on the context-free instance, though then no row is written.
        String messageId = newMessageId();
        if (mContext == null)
            return messageId;
        long now = System.currentTimeMillis();
        // A caller that passes no thumbnail gets one made from the file itself.
        if (thumbnail == null)
            thumbnail = makeThumbnail(localPath, messageType);
        ContentValues values = new ContentValues();
        values.put("group_or_chat_id", String.valueOf(friendId));
        values.put("message_id", messageId);
        values.put("message", localPath);
        values.put("message_status", AppConstants.MS_FILE_UPLOADING);
        values.put("conversation_type", conversationType);
        values.put("message_type", messageType);
        values.put("time_sent_received", now);
        values.put("time_seen", 0);
        values.put("attachment_path", thumbnail);
        values.put("file_duration", fileDuration);
        values.put("chat_type", isGroupChat ? AppConstants.TYPE_GROUP_CHAT : AppConstants.TYPE_CHAT);
        mContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values);
        // For a group the show name is the room name; for a chat it is only a fallback name, and
        // the null text makes the chat list show the type label.
        updateChatList(String.valueOf(friendId), isGroupChat ? showName : null, showName, messageType, null,
                conversationType, now);
        return messageId;
    }

    private static byte[] makeThumbnail(String localPath, int messageType) {
        try {
            // Images are scaled to the thumbnail size; videos get a frame that is then cut to that
            // size; audio and other types get no thumbnail.
            if (messageType == AppConstants.MT_IMAGE || messageType == AppConstants.MT_IMAGE_AUTO_DEL) {
                return AppUtilMethods.getBitmapByteFromPath(localPath, AppConstants.WIDTH_THUMB_IMAGE,
                        AppConstants.HEIGHT_THUMB_IMAGE);
            } else if (messageType == AppConstants.MT_VIDEO) {
                Bitmap frame = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (frame != null)
                    return AppUtilMethods.getBitmapByteFromBitmap(ThumbnailUtils.extractThumbnail(frame,
                            AppConstants.WIDTH_THUMB_IMAGE, AppConstants.HEIGHT_THUMB_IMAGE));
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, leaves the row without a thumbnail instead
            // of failing the message.
            Log.e(TAG, "no thumbnail for " + localPath + ": " + e);
        }
        return null;
    }

    /**
     * Sends an existing row again (waiting rows, or a file row once uploaded): status 4, or 3
     * while offline. Null, and rows already sent, are ignored.
     */
    public void sendWaitingMessage(BaseXmppMessageBean bean) {
        if (bean == null || bean.mMessageId == null || mContext == null)
            return;
        // Stays -1 when no row has this id, and the check below then returns.
        int status = -1;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                    new String[]{"message_status"}, "message_id = ?", new String[]{bean.mMessageId}, null);
            if (cursor != null && cursor.moveToFirst())
                status = cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        // Only rows waiting or with an uploaded file are sent, so a row already sent is never sent
        // twice.
        if (status != AppConstants.MS_FILE_SENT && status != AppConstants.MS_WAITING)
            return;
        MyXMPPConnection conn = mConnection;
        // false is passed for the group flag, so the room name comes from the chat_group lookup on
        // the receiver id.
        if (isOnline(conn) && send(conn, bean, roomNameFor(bean, false))) {
            setStatus(bean.mMessageId, AppConstants.MS_SENT);
        } else {
            setStatus(bean.mMessageId, AppConstants.MS_WAITING);
            initXMPPConnection();
        }
    }

    private void setStatus(String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put("message_status", status);
        mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values, "message_id = ?",
                new String[]{messageId});
    }

    /**
     * Message format: id = message_id, body, and Smack properties message_type, sent_time, type;
     * files add thumb_image (Base64) and media_duration, contacts contact_name, contact_pin,
     * contact_id, contact_image_url.
     */
    private boolean send(MyXMPPConnection conn, BaseXmppMessageBean bean, String roomName) {
        boolean group = roomName != null;
        // A group goes to the room JID as groupchat, a chat to the user JID as chat.
        Message message = new Message(group ? roomName + AppConstants.GROUP_SUFFIX
                : bean.mSenderReceiverId + AppConstants.XMPP_USER_SUFFIX,
                group ? Message.Type.groupchat : Message.Type.chat);
        // The packet id is the local message id, so the receiver's receipts can be matched to this
        // row.
        message.setPacketID(bean.mMessageId);
        message.setProperty(AppConstants.XMP_MT, bean.mMessageType);
        message.setProperty(AppConstants.XMP_SENT_TIME, System.currentTimeMillis());
        message.setProperty(AppConstants.XMP_GROUP_TYPE, group ? AppConstants.TYPE_GROUP_CHAT : AppConstants.TYPE_CHAT);
        if (bean instanceof FileMessageBean) {
            FileMessageBean file = (FileMessageBean) bean;
            // A file whose upload has not produced a server path is not sent; the false result
            // keeps the row waiting.
            if (file.mFileServerPath == null)
                return false;
            message.setBody(file.mFileServerPath);
            if (file.mFileByteArray != null)
                message.setProperty(AppConstants.XMP_THUMB_IMAGE, Base64.encodeToString(file.mFileByteArray, Base64.NO_WRAP));
            message.setProperty(AppConstants.XMP_MEDIA_DURATION, file.mFileDuration);
        } else if (bean instanceof ContactMessageBean) {
            ContactMessageBean contact = (ContactMessageBean) bean;
            message.setBody(contact.mName);
            message.setProperty(AppConstants.XMP_CONTACT_NAME, contact.mName);
            message.setProperty(AppConstants.XMP_CONTACT_PIN, contact.mPin);
            message.setProperty(AppConstants.XMP_CONTACT_ID, String.valueOf(contact.mUserId));
            if (contact.mImagePath != null)
                message.setProperty(AppConstants.XMP_CONTACT_IMAGE_URL, contact.mImagePath);
            if (contact.mImageBytes != null)
                message.setProperty(AppConstants.XMP_THUMB_IMAGE, Base64.encodeToString(contact.mImageBytes, Base64.NO_WRAP));
        } else {
            // A text bean without text, or one whose type is a file type, is not sent.
            if (bean.mMessage == null || isFileType(bean.mMessageType))
                return false;
            message.setBody(bean.mMessage);
        }
        conn.sendPacket(message);
        // sendPacket only queues the packet, so true means the connection was still up afterwards,
        // not that the message arrived.
        return conn.isConnected();
    }

    private void onChatMessage(MyXMPPConnection conn, Message message) {
        String from = message.getFrom();
        // Messages carrying the room user extension, such as invitations, are left to the room
        // code.
        if (from == null || message.getExtension("x", MUC_USER_NAMESPACE) != null)
            return;
        if (!StringUtils.parseBareAddress(from).endsWith(AppConstants.XMPP_USER_SUFFIX))
            return;
        String friendId = StringUtils.parseName(from);
        // A message with this property is a receipt for a message this user sent, not a new
        // message, and is not stored.
        Object readFor = message.getProperty(AppConstants.XMP_MESSAGE_ID_FOR_READ);
        if (readFor != null) {
            // Parsing through String.valueOf works whether the property came as a boolean or a
            // string; a missing property reads as "null" and counts as delivered.
            onReceipt(readFor.toString(), Boolean.parseBoolean(String.valueOf(message.getProperty(AppConstants.XMP_READ_STATUS))));
            return;
        }
        // Messages without a body carry nothing to store.
        if (message.getBody() == null)
            return;
        storeIncomingMessage(conn, message, friendId, null, null);
    }

    /**
     * A receipt for a message this user sent: read (10, time_seen starts the auto-delete of
     * types 7 and 8) or delivered (5). Statuses never go back.
     */
    private void onReceipt(String messageId, boolean isRead) {
        ContentValues values = new ContentValues();
        if (isRead) {
            // A read receipt applies to any sent row that is not yet read.
            values.put("message_status", AppConstants.MS_READ_AND_SENT);
            values.put("time_seen", System.currentTimeMillis());
            mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values,
                    "message_id = ? AND conversation_type = ? AND message_status <> ?",
                    new String[]{messageId, String.valueOf(AppConstants.CT_SENT), String.valueOf(AppConstants.MS_READ_AND_SENT)});
        } else {
            // A delivered receipt only raises a status that is below delivered, so a row already
            // read is not lowered when a late delivered receipt arrives.
            values.put("message_status", AppConstants.MS_DELIVERED);
            mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values,
                    "message_id = ? AND conversation_type = ? AND message_status < ?",
                    new String[]{messageId, String.valueOf(AppConstants.CT_SENT), String.valueOf(AppConstants.MS_DELIVERED)});
        }
    }

    /**
     * "7" or the integer 7 both give 7; a missing or non-numeric value such as "x" gives the
     * default.
     */
    private static int intProperty(Message message, String name, int defaultValue) {
        Object value = message.getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String stringProperty(Message message, String name) {
        Object value = message.getProperty(name);
        return value == null ? null : value.toString();
    }

    /**
     * Stores an incoming chat (roomName null) or group message; repeats (offline re-delivery,
     * room history, own echoes) hit the unique message_id and are dropped.
     */
    private void storeIncomingMessage(MyXMPPConnection conn, Message message, String chatId, String roomName,
                                      String senderName) {
        boolean group = roomName != null;
        // A message without a type property is stored as plain chat or group chat text.
        int messageType = intProperty(message, AppConstants.XMP_MT, group ? AppConstants.MT_GROUP_CHAT : AppConstants.MT_CHAT);
        String messageId = message.getPacketID();
        // Without a usable packet id a random one keeps the insert unique.
        if (messageId == null || Packet.ID_NOT_AVAILABLE.equals(messageId))
            messageId = newMessageId();
        long now = System.currentTimeMillis();
        String text = message.getBody();

        ContentValues values = new ContentValues();
        values.put("group_or_chat_id", chatId);
        values.put("message_id", messageId);
        values.put("conversation_type", AppConstants.CT_RECEIVED);
        values.put("message_type", messageType);
        values.put("time_sent_received", now);
        values.put("time_seen", 0);
        values.put("chat_type", group ? AppConstants.TYPE_GROUP_CHAT : AppConstants.TYPE_CHAT);
        if (group)
            values.put("group_message_sender", senderName);
        String thumb = stringProperty(message, AppConstants.XMP_THUMB_IMAGE);
        if (thumb != null)
            values.put("attachment_path", Base64.decode(thumb, Base64.DEFAULT));
        // File messages keep the server URL and wait for download; the message column stays empty
        // until then.
        if (isFileType(messageType)) {
            // downloaded later by FileDownloadCustom, which fills message with the local path
            values.put("message", "");
            values.put("message_status", AppConstants.MS_FILE_LINK_RECEIVED);
            values.put("server_file_url", text);
            values.put("file_duration", intProperty(message, AppConstants.XMP_MEDIA_DURATION, 0));
        } else if (messageType == AppConstants.MT_CONTACT) {
            // A shared contact shows the contact's name when the property is present, else the
            // body.
            String contactName = stringProperty(message, AppConstants.XMP_CONTACT_NAME);
            if (contactName != null)
                text = contactName;
            values.put("message", text);
            values.put("message_status", AppConstants.MS_DELIVERED);
            values.put("file_type", stringProperty(message, AppConstants.XMP_CONTACT_ID) + "$"
                    + stringProperty(message, AppConstants.XMP_CONTACT_PIN));
            String imageUrl = stringProperty(message, AppConstants.XMP_CONTACT_IMAGE_URL);
            values.put("server_file_url", imageUrl != null ? imageUrl : "");
        } else {
            values.put("message", text);
            values.put("message_status", AppConstants.MS_DELIVERED);
        }
        // A null uri or a "-1" id is taken as not stored, for example a repeat, so the chat list,
        // receipt and notification are not repeated.
        Uri row = mContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values);
        if (row == null || "-1".equals(row.getLastPathSegment()))
            return;

        // Returns the chat-list name, which is the title of the notification.
        String name = updateChatList(chatId, roomName, null, messageType, text, AppConstants.CT_RECEIVED, now);
        // Delivery receipts go back only in one-to-one chats; group senders get none.
        if (!group)
            sendReceipt(conn, chatId, messageId, false);
        broadcast(new Intent(AppConstants.IF_UNREAD_MESSAGE));
        try {
            // A notification is shown unless this conversation is open, in which case only the
            // receive sound plays; a chat id that is not a number fails in parseLong and is only
            // logged.
            if (!String.valueOf(ChatActivity.sCurrentFriendId).equals(chatId)) {
                // File and location messages show a label instead of a URL or coordinates; group
                // notifications start with the sender's name.
                String notificationText = isFileType(messageType) || messageType == AppConstants.MT_LOCATION
                        ? lastMessageText(messageType, text) : text;
                if (group)
                    notificationText = senderName + ": " + notificationText;
                AppUtilMethods.showNotification(mContext, name, notificationText, now, ChatActivity.class,
                        Long.parseLong(chatId));
            } else {
                AppSoundHelper.getInstance(mContext).playSound(AppSoundHelper.MESSAGE_RECEIVE);
            }
        } catch (Exception e) {
            Log.e(TAG, "notification failed: " + e);
        }
    }

    private String lastMessageText(int messageType, String text) {
        // Maps media and special types to their localized label; any other type keeps its text.
        switch (messageType) {
            case AppConstants.MT_IMAGE:
            case AppConstants.MT_IMAGE_AUTO_DEL:
                return mContext.getString(R.string.txt_image);
            case AppConstants.MT_AUDIO:
                return mContext.getString(R.string.txt_audio);
            case AppConstants.MT_VIDEO:
                return mContext.getString(R.string.txt_video);
            case AppConstants.MT_CONTACT:
                return mContext.getString(R.string.txt_contact);
            case AppConstants.MT_LOCATION:
                return mContext.getString(R.string.txt_location);
            default:
                return text;
        }
    }

    /**
     * Name, contact id, photo and pin of a user from the phone contacts, else the pin contacts
     * (the order ContactBookAsyncTask.updateChatInfoMasterTable uses). Empty when neither knows
     * the user.
     */
    private ContentValues lookupContact(String userId) {
        // Stays empty when neither table has the user, so callers fall back to the id.
        ContentValues values = new ContentValues();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                    new String[]{"name", "contact_id", "image_url", "pin"}, "user_id = ?", new String[]{userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                values.put("name", chatName(cursor.getString(0)));
                // Only phone contacts have a contact id, so a pin contact leaves it unset.
                values.put("contact_id", cursor.getLong(1));
                values.put("image_url", cursor.getString(2));
                values.put("pin", cursor.getString(3));
                return values;
            }
            // The phone cursor is closed before the variable is reused for the pin contact query.
            if (cursor != null)
                cursor.close();
            cursor = resolver.query(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                    new String[]{"name", "image_url", "pin"}, "user_id = ?", new String[]{userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                values.put("name", chatName(cursor.getString(0)));
                values.put("image_url", cursor.getString(1));
                values.put("pin", cursor.getString(2));
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return values;
    }

    /**
     * Updates the chat-list row of a conversation, creating it when missing (the table replaces
     * on conflict, so an insert would reset presence and contact id). Returns the row's name.
     */
    private String updateChatList(final String chatId, String roomName, String showName, int messageType, String text,
                                  int conversationType, long time) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // The last-message text is the label for media types, so the chat list never shows a file
        // URL.
        values.put("last_message", lastMessageText(messageType, text));
        values.put("time_last_modified", time);
        values.put("conversation_type", conversationType);
        int updated = resolver.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values,
                "group_or_chat_id = ?", new String[]{chatId});
        // An existing row keeps its stored name; only a null name falls back to the room name or
        // chat id.
        if (updated > 0) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, new String[]{"name"},
                        "group_or_chat_id = ?", new String[]{chatId}, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return cursor.getString(0);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return roomName != null ? roomName : chatId;
        }
        // No row yet, so a full row is built: groups take their image from chat_group, chats take
        // name, contact id, photo and pin from the contact tables.
        values.put("group_or_chat_id", chatId);
        String name;
        if (roomName != null) {
            name = roomName;
            Cursor cursor = null;
            try {
                cursor = AppDbHelper.getInstance(mContext).fetchQuery(
                        "SELECT image_url FROM chat_group WHERE group_name = ?", new String[]{roomName});
                if (cursor != null && cursor.getCount() > 0)
                    values.put("image_url", cursor.getString(0));
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        } else {
            values.putAll(lookupContact(chatId));
            name = values.getAsString("name");
            // The show name is used only when no contact is known and GroupUtils.isGroupChat does
            // not take it for a group name.
            if (name == null && showName != null && !GroupUtils.isGroupChat(showName))
                name = showName;
        }
        // Without any name the row shows the chat id until the vCard supplies one.
        values.put("name", name != null ? name : chatId);
        resolver.insert(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values);
        // the name from the vCard replaces the id once the row is there to update
        final MyXMPPConnection conn = mConnection;
        // Only chats still unnamed get a vCard lookup, and only while a connection is published.
        if (name == null && conn != null) {
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    nameChatFromVCard(conn, chatId);
                }
            });
        }
        return values.getAsString("name");
    }

    private void nameChatFromVCard(MyXMPPConnection conn, String userId) {
        try {
            VCard vcard = loadVCard(conn, userId);
            ContentValues values = new ContentValues();
            // Without a nickname the row keeps its name; photo and pin are written either way.
            if (vcard.getNickName() != null)
                values.put("name", chatName(vcard.getNickName()));
            values.put("image_url", vcard.getField(ParserConstant.avatar.toString()));
            values.put("pin", vcard.getField(ParserConstant.myPin.toString()));
            mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values,
                    "group_or_chat_id = ?", new String[]{userId});
        } catch (Exception e) {
            Log.e(TAG, "no vCard for " + userId + ": " + e);
        }
    }

    // ===================== read receipts =====================

    private Message buildReceipt(String friendId, String messageId, boolean isRead) {
        // A chat message with only the two receipt properties and no body; onChatMessage on the
        // other side checks the receipt property before it looks at the body.
        Message receipt = new Message(friendId + AppConstants.XMPP_USER_SUFFIX, Message.Type.chat);
        receipt.setProperty(AppConstants.XMP_MESSAGE_ID_FOR_READ, messageId);
        receipt.setProperty(AppConstants.XMP_READ_STATUS, isRead);
        return receipt;
    }

    private void sendReceipt(MyXMPPConnection conn, String friendId, String messageId, boolean isRead) {
        // Offline, the receipt is dropped, not queued.
        if (isOnline(conn))
            conn.sendPacket(buildReceipt(friendId, messageId, isRead));
    }

    /**
     * An incoming message was shown: the sender gets a read receipt and the row becomes read
     * (10), or 9 with the receipt kept in waiting_read_satus while offline. Group rows are only
     * marked read.
     */
    public void sendWaitingReadStatus(String friendId, String messageId, int currentStatus, int readFrom,
                                      int messageType) {
        if (mContext == null || friendId == null || messageId == null)
            return;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            MyXMPPConnection conn = mConnection;
            // A receipt not from the chat view is only a delivery receipt, and the row keeps its
            // status.
            if (readFrom != AppConstants.READ_FROM_VIEW) {
                // only a delivery receipt; the row stays unread
                sendReceipt(conn, friendId, messageId, false);
                return;
            }
            boolean group = false;
            Cursor cursor = null;
            try {
                // The row's chat_type, not the caller, decides whether this is a group message.
                cursor = resolver.query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, new String[]{"chat_type"},
                        "message_id = ?", new String[]{messageId}, null);
                group = cursor != null && cursor.moveToFirst() && AppConstants.TYPE_GROUP_CHAT.equals(cursor.getString(0));
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("time_seen", System.currentTimeMillis());
            if (group) {
                // Group messages send no receipt and are just marked read.
                values.put("message_status", AppConstants.MS_READ_AND_SENT);
            } else if (isOnline(conn)) {
                conn.sendPacket(buildReceipt(friendId, messageId, true));
                values.put("message_status", AppConstants.MS_READ_AND_SENT);
            } else {
                ContentValues waiting = new ContentValues();
                waiting.put("message_id", messageId);
                // Stored as XML with its message id, so sendWaitingXMPPMessage can send it later
                // and find the row it belongs to.
                waiting.put("xmpp_message", buildReceipt(friendId, messageId, true).toXML());
                resolver.insert(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, waiting);
                values.put("message_status", AppConstants.MS_READ_NOT_SENT);
            }
            resolver.update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values, "message_id = ?",
                    new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a receipt kept in waiting_read_satus, removes it there and marks its message read.
     */
    public void sendWaitingXMPPMessage(String stanzaXml) {
        MyXMPPConnection conn = mConnection;
        // Offline, the stored receipt stays in waiting_read_satus for a later call.
        if (stanzaXml == null || !isOnline(conn))
            return;
        // SM3Helper.make_packet turns the stored XML into a packet that is sent as written.
        conn.sendPacket(SM3Helper.make_packet(stanzaXml));
        ContentResolver resolver = mContext.getContentResolver();
        String messageId = null;
        Cursor cursor = null;
        try {
            // The row is found by its exact stored XML, which gives the message id to mark read.
            cursor = resolver.query(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, new String[]{"message_id"},
                    "xmpp_message = ?", new String[]{stanzaXml}, null);
            if (cursor != null && cursor.moveToFirst())
                messageId = cursor.getString(0);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        resolver.delete(AppContentProvider.CONTENT_URI_WAITING_READ_STATUS, "xmpp_message = ?", new String[]{stanzaXml});
        if (messageId != null)
            setStatus(messageId, AppConstants.MS_READ_AND_SENT);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
