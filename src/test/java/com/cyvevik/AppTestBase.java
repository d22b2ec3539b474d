package com.cyvevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.xmpp.XMPPManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the job tests share: the app opened from its launcher, accounts made on the stand-in
 * server, a second user as a plain Smack client, and waiting for the app's background work.
 * The stand-ins must be running (stubs/run start).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Country code of the made-up numbers. */
    protected static final String COUNTRY_CODE = "91";
    private static final AtomicLong sNumbers = new AtomicLong(new Random().nextInt(900000000));
    /** The app's singletons live in static fields, which outlive a test in Robolectric's sandbox. */
    private static final String[] SINGLETONS = { "com.cyvevik.apppreference.AppPreferences",
            "com.cyvevik.databases.AppDbHelper", "com.cyvevik.databases.ContryListDbHelper",
            "com.cyvevik.xmpp.XMPPManager", "com.cyvevik.network.NetworkCall",
            "com.cyvevik.apputils.AppSoundHelper", "com.cyvevik.apputils.AppLocationClass",
            "com.cyvevik.apputils.AudioRecorder", "com.cyvevik.loader.ImageLoader" };

    protected Application app;
    protected AppPreferences prefs;
    private final List<Peer> mPeers = new CopyOnWriteArrayList<Peer>();
    private final List<ActivityController<?>> mActivities = new CopyOnWriteArrayList<ActivityController<?>>();

    @Before
    public void setUpApp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
    }

    @After
    public void tearDownApp() throws Exception {
        // what an activity started (the launcher's GCM timer, say) ends with it, not in a later test
        for (ActivityController<?> controller : mActivities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        for (Peer peer : mPeers) {
            peer.connection.disconnect();
        }
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        Field managerField = XMPPManager.class.getDeclaredField("sXMPPManager");
        managerField.setAccessible(true);
        XMPPManager manager = (XMPPManager) managerField.get(null);
        if (manager != null && manager.getConnection() != null) {
            manager.getConnection().disconnect();
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** A phone number of ten digits that no earlier run has used. */
    protected static String newNumber() {
        return "7" + String.format("%09d", sNumbers.incrementAndGet() % 1000000000L);
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Signs a number up on the stand-in server with the sign-up request the app sends.
     *
     * @return user id, verification token (the password), PIN
     */
    protected static String[] register(String number) throws Exception {
        AppPreferences fields = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        String oldCode = fields.getCountryCode(), oldNumber = fields.getNumber();
        fields.setCountryCode(COUNTRY_CODE);
        fields.setNumber(number);
        IQ request = XMPPManager.mIQForAccount(COUNTRY_CODE + number, fields);
        fields.setCountryCode(oldCode);
        fields.setNumber(oldNumber);
        XMPPConnection connection = new XMPPConnection(config());
        connection.connect();
        final String[] reply = new String[1];
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                reply[0] = packet.toXML();
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof IQ;
            }
        });
        connection.sendPacket(request);
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        connection.disconnect();
        assertNotNull("no sign-up reply", reply[0]);
        return new String[] { COUNTRY_CODE + number, element(reply[0], "token"), element(reply[0], "pin") };
    }

    /**
     * Stores what a finished sign-up leaves in the preferences, so that the launcher opens the
     * tabs for this account.
     */
    protected String[] signedInUser(String name) throws Exception {
        String[] account = registered(AppConstants.SCREEN_TAB_ACTIVITY);
        prefs.setName(name);
        prefs.setLoginCompleted(true);
        return account;
    }

    /** Stores what the sign-up of a new number leaves, up to the given screen. */
    protected String[] registered(int screen) throws Exception {
        String number = newNumber();
        String[] account = register(number);
        prefs.setCountryCode(COUNTRY_CODE);
        prefs.setNumber(number);
        prefs.setUserId(Long.parseLong(account[0]));
        prefs.setValidationCode(Integer.parseInt(account[1]));
        prefs.setUserPin(account[2]);
        prefs.setCurrentScreen(screen);
        return account;
    }

    /** Opens the app from its launcher, as the home screen does, and returns the shown activity. */
    protected Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent()
                .getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        mActivities.add(controller);
        Activity activity = controller.get();
        // the intro animation, then the stored screen
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }

    /** The tabs the launcher opens for a signed-in user, once the XMPP login is done. */
    protected TabActivity tabs() throws Exception {
        TabActivity tabs = follow(launch(), TabActivity.class);
        waitFor("login", () -> XMPPManager.getInstance(app).getConnection() != null);
        return tabs;
    }

    /** Opens the activity that the given one started last, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        mActivities.add(controller);
        T activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Rows the app's provider holds for a selection. */
    protected int count(Uri uri, String selection, String... args) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A second user, signed up and logged in as a plain Smack client, with a vCard. */
    protected Peer peer(String name) throws Exception {
        Peer peer = new Peer(name, register(newNumber()));
        mPeers.add(peer);
        return peer;
    }

    static ConnectionConfiguration config() {
        ConnectionConfiguration config = new ConnectionConfiguration(AppConstants.XMPP_SERVER_HOST_IP,
                AppConstants.XMPP_SERVER_PORT, AppConstants.XMPP_HOST_NAME);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        return config;
    }

    static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The other side of a conversation: what it receives is kept in packets. */
    protected static class Peer {
        public final String userId, pin, name;
        public final XMPPConnection connection;
        public final List<Packet> packets = new CopyOnWriteArrayList<Packet>();

        Peer(String name, String[] account) throws Exception {
            this.userId = account[0];
            this.pin = account[2];
            this.name = name;
            connection = new XMPPConnection(config());
            connection.connect();
            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    packets.add(packet);
                }
            }, new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    return true;
                }
            });
            connection.login(userId, account[1], "test");
            VCard vCard = new VCard();
            vCard.setNickName(name);
            vCard.setField("myPin", pin);
            vCard.setField("userID", userId);
            vCard.setField("countryCode", COUNTRY_CODE);
            vCard.setField("reg_number", COUNTRY_CODE + "-" + userId.substring(COUNTRY_CODE.length()));
            vCard.save(connection);
            connection.sendPacket(new Presence(Presence.Type.available));
        }

        public String jid() {
            return userId + AppConstants.XMPP_USER_SUFFIX;
        }

        /** Sends a presence of the given type (subscribe, subscribed, ...) to a user id. */
        public void presence(Presence.Type type, String toUserId) {
            Presence presence = new Presence(type);
            presence.setTo(toUserId + AppConstants.XMPP_USER_SUFFIX);
            connection.sendPacket(presence);
        }

        /** The first received message that has the given body, or null. */
        public Message message(String body) {
            for (Packet packet : packets) {
                if (packet instanceof Message && body.equals(((Message) packet).getBody())) {
                    return (Message) packet;
                }
            }
            return null;
        }
    }
}
