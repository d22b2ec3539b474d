/*
 * Wraps Smack's connection so that each outgoing presence is adjusted or mirrored into local
 * preferences before it is sent. An available presence without a status gets the stored status
 * post. Subscribed and unsubscribed presences addressed to a user with the app's suffix add or
 * remove that user's name in the stored friends list. All other packets pass through unchanged.
 */
package com.cyvevik.xmpp;

import android.content.Context;

import com.cyvevik.apppreference.AppPreferences;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class MyXMPPConnection extends XMPPConnection {
    private final static int MAX_SIZE = 5;

    private static LinkedBlockingQueue<String> sentPackets;
    private Context mContext;

    /**
     * The context is kept only to reach AppPreferences during sends.
     */
    public MyXMPPConnection(final ConnectionConfiguration config,
                            Context context) {
        super(config);
        mContext = context;
    }

    @Override
    public void sendPacket(final Packet packet) {
        try {
            packet.toXML();
            if (packet instanceof Presence) {
                Presence pkt = (Presence) packet;
                AppPreferences appPreferences = AppPreferences.getInstance(mContext);
                switch (pkt.getType()) {
                    case available:
                        String status = pkt.getStatus();
                        if (status == null)
                            pkt.setStatus(appPreferences.getStatusPost());
                        break;

                    case subscribed:
                        if (pkt.getTo() != null && pkt.getTo().contains(com.cyvevik.appconstants.AppConstants.XMPP_USER_SUFFIX))
                            appPreferences.addFriend(pkt.getTo().split("@")[0].trim());
                        break;
                    case unsubscribed:
                        if (pkt.getTo() != null && pkt.getTo().contains(com.cyvevik.appconstants.AppConstants.XMPP_USER_SUFFIX))
                            appPreferences.removeFriend(pkt.getTo().split("@")[0].trim());
                        break;
                    default:
                        break;
                }
            }

            super.sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
