/*
 * Checks the Nearby screen against peers stored at a random place shared by one test run: each
 * peer writes its position into its vCard and into the Solr location index, and the device reports
 * a fix at that place. The first test reads the list, the map markers and the tile overlay, then
 * sends a friend request and follows it to an accepted friend and an open chat. The second test
 * turns GPS off and leaves the app logged out, then follows the settings prompt and the
 * network-error toast. Several steps poll with waitFor, because the screen loads and sends its
 * requests off the main thread.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevik.apputils.MapBoxOnlineTileProvider;
import com.cyvevik.network.asynctask.Solr;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11: nearby users on the map.
 */
public class NearbyTest extends AppTestBase {

    /** A made-up place of this run, so that users stored by other runs are out of range. */
    private final double mLat = -50 + new Random().nextDouble() * 100;
    /**
     * The latitude falls in [-50, 50) and the longitude in [-170, 170), so the place plus at most
     * 2 degrees north is still a valid latitude, and the fixed longitude stays well inside its
     * range.
     */
    private final double mLng = -170 + new Random().nextDouble() * 340;

    @Test
    public void nearbyUsersAreListedAndMarkedAndGetARequest() throws Exception {
        signedInUser("Asha");
        // about 13.8, 1.4 and 138 miles away (0.01 degree of latitude is 0.69 miles)
        Peer carol = locatedPeer("Carol", 0.2);
        // 0.02 degree times 69 miles is 1.38, which the list rounds to 1.4.
        Peer bob = locatedPeer("Bob", 0.02);
        locatedPeer("Dave", 2);
        // a profile whose longitude another client wrote with a decimal comma is left out
        Peer eve = locatedPeer("Eve", 0.1);
        VCard card = new VCard();
        card.load(eve.connection);
        // The Solr entry from locatedPeer keeps the dotted longitude, so the search still finds
        // this peer; only the vCard value changes.
        card.setField("longitude", String.valueOf(mLng).replace('.', ','));
        card.save(eve.connection);
        deviceAt(LocationManager.GPS_PROVIDER, true);

        TabActivity tabs = tabs();
        NearbyActivity nearby = openNearby(tabs);
        ListView list = (ListView) nearby.findViewById(R.id.lv_request);
        waitFor("nearby users", () -> list.getAdapter().getCount() > 0);
        // nearest first
        Map<String, String> rows = new LinkedHashMap<String, String>();
        // getView with a null convertView builds a fresh row, so its text shows the adapter's
        // current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.tv_name), text(row, R.id.tv_disatance));
        }
        String miles = app.getString(R.string.txt_miles);
        // The LinkedHashMap keeps adapter order, so this one string compare checks the order, both
        // distances, and that the 2-degree and comma-longitude peers are absent.
        assertEquals("{Bob=1.4" + miles + ", Carol=13.8" + miles + "}", rows.toString());
        // the user's own marker and theirs, on the MapBox tiles
        GoogleMap map = ((SupportMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap();
        Set<String> markers = new TreeSet<String>();
        for (Marker marker : map.getMarkers()) {
            // Each marker is reduced to its latitude offset from the place: 0.00 for the user's
            // own marker, then 0.02 and 0.20 for the two listed peers.
            markers.add(String.format(Locale.ROOT, "%.2f", marker.getPosition().latitude - mLat));
        }
        assertEquals("[0.00, 0.02, 0.20]", markers.toString());
        // The TreeSet drops duplicate offsets, so the marker count is checked separately.
        assertEquals(3, map.getMarkers().size());
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof MapBoxOnlineTileProvider);

        // The row is found by name instead of by index, so the test does not depend on where the
        // adapter puts it.
        int bobRow = rowOf(list, "Bob");
        list.getAdapter().getView(bobRow, null, list).findViewById(R.id.tv_send_request).performClick();
        waitFor("request at Bob", () -> received(bob, Presence.Type.subscribe, prefs.getUserId()));
        // The row is rebuilt on every poll, because the view clicked above is not updated in
        // place.
        waitFor("row pending", () -> app.getString(R.string.txt_pending).equals(
                text(list.getAdapter().getView(bobRow, null, list), R.id.tv_send_request)));
        assertEquals(bob.userId, prefs.getPendinglist());
        // Only the tapped row sends a request; the other listed peer gets none.
        assertFalse(received(carol, Presence.Type.subscribe, prefs.getUserId()));

        // Bob accepts: opened again, Nearby shows him as a friend whose row opens his chat
        bob.presence(Presence.Type.subscribed, String.valueOf(prefs.getUserId()));
        // The friend list can be null before the first friend arrives, hence the null check.
        waitFor("Bob a friend", () -> prefs.getUserFriends() != null && prefs.getUserFriends().contains(bob.userId));
        nearby.findViewById(R.id.iv_back).performClick();
        NearbyActivity again = openNearby(tabs);
        ListView friends = (ListView) again.findViewById(R.id.lv_request);
        // Exactly the two peers in range, so the reopened screen has finished loading.
        waitFor("nearby users again", () -> friends.getAdapter().getCount() == 2);
        int row = rowOf(friends, "Bob");
        View bobFriend = friends.getAdapter().getView(row, null, friends);
        assertEquals(app.getString(R.string.txt_friend), text(bobFriend, R.id.tv_send_request));
        friends.performItemClick(bobFriend, row, 0);
        ChatActivity chat = follow(again, ChatActivity.class);
        // A missing extra reads as 0, which no peer id matches.
        assertEquals(Long.parseLong(bob.userId), chat.getIntent().getLongExtra("friendId", 0));
    }

    @Test
    public void gpsOffAsksToTurnItOnAndNoLoginShowsTheNetworkError() throws Exception {
        signedInUser("Asha");
        // a stale verification code: the app stays logged out
        prefs.setValidationCode(prefs.getValidationCode() == 9999 ? 1000 : prefs.getValidationCode() + 1);
        locatedPeer("Bob", 0.02);
        // GPS off, but the network provider has a fix
        LocationManager manager = deviceAt(LocationManager.NETWORK_PROVIDER, false);

        // The app starts from launch() instead of tabs(), because login is expected to fail.
        NearbyActivity nearby = openNearby(follow(launch(), TabActivity.class));
        waitFor("GPS dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_turn_on_gps), shadowOf(dialog).getMessage().toString());
        // The neutral button is the one that opens the location settings.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(nearby).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // back from the settings with GPS on, but not logged in
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Settings sends no result, so RESULT_CANCELED stands for the user coming back.
        shadowOf(nearby).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor("network error", () -> app.getString(R.string.err_network_connection).equals(
                ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) nearby.findViewById(R.id.lv_request)).getAdapter().getCount());
    }

    /**
     * Throws an AssertionError naming the missing user, so a failing test says which row was
     * absent.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.tv_name)))
                return i;
        }
        throw new AssertionError("no row for " + name);
    }

    /** A user whose profile stored a position this many degrees of latitude north of the place. */
    private Peer locatedPeer(String name, double north) throws Exception {
        Peer peer = peer(name);
        // the user answers requests himself
        peer.connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        String lat = String.valueOf(mLat + north), lng = String.valueOf(mLng);
        VCard vCard = new VCard();
        vCard.load(peer.connection);
        vCard.setField("latitude", lat);
        vCard.setField("longitude", lng);
        vCard.save(peer.connection);
        // The Solr index takes "lat,lng" in one string; the update must succeed, or the search
        // would not list this peer.
        assertTrue(new Solr(Long.parseLong(peer.userId), lat + "," + lng).update_location());
        return peer;
    }

    /** The device has a fix at the place from that provider, with GPS on or off. */
    private LocationManager deviceAt(String provider, boolean gpsOn) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This sets only the GPS provider's state, whatever provider the fix comes from; the
        // network-provider case relies on that.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location location = new Location(provider);
        location.setLatitude(mLat);
        location.setLongitude(mLng);
        // The time and elapsed-realtime stamps are both set to now, so the fix reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        return manager;
    }

    /** Opens Nearby from More. */
    private NearbyActivity openNearby(TabActivity tabs) throws Exception {
        tabs.findViewById(R.id.tv_tab_more).performClick();
        // More's items appear only after the tab switch has been handled, so the test waits for
        // them before tapping.
        waitFor("More", () -> tabs.findViewById(R.id.tv_nearby) != null);
        tabs.findViewById(R.id.tv_nearby).performClick();
        return follow(tabs, NearbyActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean received(Peer peer, Presence.Type type, long fromUserId) {
        for (Packet packet : peer.packets) {
            // The "@" after the id stops id 12 from matching a sender such as "123@...".
            if (packet instanceof Presence && ((Presence) packet).getType() == type
                    && packet.getFrom() != null && packet.getFrom().startsWith(fromUserId + "@"))
                return true;
        }
        return false;
    }
}
