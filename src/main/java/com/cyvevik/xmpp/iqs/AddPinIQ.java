/*
 * Builds the pin-match query sent to the server, parses the server's reply, and hands that reply
 * to the request waiting for it. A request is created with a pin and serialized by
 * getChildElementXML. When the reply arrives, parseIQ fills a fresh instance with the username or
 * error, copies both onto the packet held in AddPinAsyncTask.instance, and notifies on that
 * packet's monitor. That static field is the only link between reply and request, so a thread
 * waiting for the answer must wait on that same object.
 */
package com.cyvevik.xmpp.iqs;

import android.util.Log;

import com.cyvevik.network.asynctask.AddPinAsyncTask;

import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class AddPinIQ extends IQ implements IQProvider {

    public static final String NAMESPACE = "urn:xmpp:pins:1";
    private static final String TAG = "AddPinIQ";
    private String username;
    private String error;
    private String pin;

    public AddPinIQ() {
        this("");
    }

    public AddPinIQ(String pin) {
        super();
        // The ID is the first 10 characters of a random UUID string: its 8-digit first hex group,
        // a hyphen and one more hex digit.
        this.setPacketID(UUID.randomUUID().toString().substring(0, 10));
        this.pin = pin;
        this.setType(Type.GET);
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // With pin 1234 the child is <query xmlns='urn:xmpp:pins:1'><action
        // opcode='pin_match'/><pin>1234</pin></query>, with the pin XML-escaped.
        buf.append("<query xmlns='").append(NAMESPACE).append("'>");
        buf.append("<action opcode='pin_match'/>");
        buf.append("<pin>").append(StringUtils.escapeForXML(pin)).append("</pin>");
        buf.append("</query>");
        return buf.toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public IQ parseIQ(XmlPullParser myparser) throws Exception {
        AddPinIQ iq = new AddPinIQ();
        int eventType = myparser.getEventType();
        String name = null;
        String text = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            Log.e(TAG, "got event type : " + eventType);
            // name keeps the last non-null element name, so during TEXT events it still names the
            // enclosing element, and END_TAG compares against it.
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

                    if (name.equals("username")) {
                        Log.e(TAG, "setting username to : " + text);
                        iq.setUsername(text);
                    } else if (name.equals("error"))
                        iq.setErrorServer(text);
                    break;
            }
            eventType = myparser.next();

            // Parsing stops at the first username or error, and later elements are not read. It
            // stops at the end of the query element in any case, which ends the reply.
            if (iq.getErrorServer() != null || iq.getUsername() != null
                    || (eventType == XmlPullParser.END_TAG && "query".equals(myparser.getName())))
                break;
        }

        // Copies the outcome onto the waiting request even when both values are null, then wakes
        // one thread waiting on it. notify must run inside synchronized on the same object, or it
        // throws IllegalMonitorStateException.
        AddPinIQ sentPacket = AddPinAsyncTask.instance;
        if (sentPacket != null) {
            sentPacket.setUsername(iq.getUsername());
            sentPacket.setErrorServer(iq.getErrorServer());
            Log.e(TAG, "Setting sentPacket username" + sentPacket.getPin());
            Log.e(TAG, "Setting sentPacket username" + iq.getUsername());
            synchronized (sentPacket) {
                sentPacket.notify();
            }
        }
        return iq;
    }

    public String getErrorServer() {
        return this.error;
    }

    public void setErrorServer(String error) {
        this.error = error;
    }

}
