/*
 * Sends the added and deleted contact numbers to the server as a set query in the pins namespace,
 * and parses the friends element of the reply. As in the pin flow, parseIQ builds a separate
 * instance, copies the friends text onto the request stored in
 * ContactBookAsyncTask.updateContactIqinstance, then notifies on it to wake the thread waiting for
 * the answer.
 */
package com.cyvevik.xmpp.iqs;

import android.util.Log;

import com.cyvevik.network.asynctask.ContactBookAsyncTask;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class UpdateContactIQ extends IQ implements IQProvider {

    private static final String TAG = "UpdateContactIQ";
    private ArrayList<String> added;
    private ArrayList<String> deleted;

    private String friends;


    /**
     * Used as the provider instance and for parsed replies. Added and deleted stay null here, so
     * such an instance serializes an empty contacts element.
     */
    public UpdateContactIQ() {
        super();
    }

    public UpdateContactIQ(ArrayList<String> added, ArrayList<String> deleted) {
        super();
        this.setType(Type.SET);
        this.added = added;
        this.deleted = deleted;
    }

    @Override
    public IQ parseIQ(XmlPullParser myparser) throws Exception {
        UpdateContactIQ iq = new UpdateContactIQ();
        int eventType = myparser.getEventType();
        String name = null;
        String text = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            Log.e(TAG, "got event type : " + eventType);
            if (myparser.getName() != null)
                name = myparser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    break;

                case XmlPullParser.START_TAG:
                    if (name.equals("iq")) {
                        int count = myparser.getAttributeCount();

                        for (int i = 0; i < count; i++) {
                            if (myparser.getAttributeName(i).equals("id"))
                                iq.setPacketID(myparser.getAttributeValue(i));
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (myparser.getText() != null) {
                        text = myparser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:

                    if (name.equals("friends")) {
                        Log.e(TAG, "setting friends to : " + text);
                        if (text == null) {
                            // An empty friends element gives no text event, so text may still be
                            // null here. Mapping it to "" makes getFriends non-null, which stops
                            // the loop below and gives the copied result a non-null value.
                            text = "";
                        }
                        iq.setFriends(text);
                    }
                    break;
            }
            eventType = myparser.next();

            // Stops after the first friends element, or at the end of the query element when the
            // reply has none.
            if (iq.getFriends() != null
                    || (eventType == XmlPullParser.END_TAG && "query".equals(myparser.getName())))
                break;
        }

        // If no friends element matched, null is copied over, but the waiting thread is still
        // woken.
        UpdateContactIQ sentPacket = ContactBookAsyncTask.updateContactIqinstance;
        if (sentPacket != null) {
            sentPacket.setFriends(iq.getFriends());
            Log.e(TAG, "Setting sentPacket Friends" + sentPacket.getFriends());
            synchronized (sentPacket) {
                sentPacket.notify();
            }
        }
        return iq;
    }

    public void setFriends(String friends) {
        this.friends = friends;
    }


    public String getFriends() {
        return this.friends;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns='").append(AddPinIQ.NAMESPACE).append("'>");
        buf.append("<action opcode='update_contacts'/>");
        buf.append("<contacts>");
        if (added != null)
            for (String number : added) {
                buf.append("<added>").append(StringUtils.escapeForXML(number)).append("</added>");
            }
        if (deleted != null)
            for (String number : deleted) {
                buf.append("<deleted>").append(StringUtils.escapeForXML(number)).append("</deleted>");
            }
        buf.append("</contacts>");
        buf.append("</query>");
        return buf.toString();
    }

}
