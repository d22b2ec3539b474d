/*
 * Holds the stream management (XEP-0198, urn:xmpp:sm:3) strings and builds raw packets whose XML
 * is a fixed string, so that enable and request elements can go out through an ordinary Smack
 * connection. It also registers a generic extension provider that turns any element with a given
 * name and namespace into a StreamHandlingPacket carrying that element's attributes.
 */
package com.cyvevik.xmpp;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class SM3Helper {
    public static final String URN_SM_3 = "urn:xmpp:sm:3";
    public static final boolean FeatureProvided = true;

    /**
     * stream management element
     */
    public static final String SM_ENABLE = "<enable xmlns='urn:xmpp:sm:3'/>";
    public static final String SM_ACK = "<a xmlns='urn:xmpp:sm:3' h=\"\"/>";
    public static final String SM_REQUEST = "<r xmlns='urn:xmpp:sm:3'/>";

    public static int sAcknowledgeMessageCounter = 0;
    public static int sSentMessageCounter = 0;
    public static int sReceivedMessageCounter = 0;
    public static final int MAX_BACK_LOG = 20;

    /**
     * Wraps any string as a packet whose XML is that string, sent verbatim with no escaping or
     * checks, so it must already be well-formed XML.
     */
    public static Packet make_packet(final String data) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return data;
            }
        };
        return packet;
    }

    public static Packet get_enable() {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return SM_ENABLE;
            }
        };
        return packet;
    }

    /**
     * Builds the stream management request element, which asks the peer to answer with an
     * acknowledgement.
     */
    public static Packet get_r() {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return SM_REQUEST;
            }
        };
        return packet;
    }

    /**
     * The provider copies every attribute of the matched element, in parser order, into a new
     * StreamHandlingPacket built from the same name and namespace. It does not read the element's
     * child content.
     */
    public static void addSimplePacketExtension(final String name, final String namespace) {

        ProviderManager.getInstance().addExtensionProvider(name, namespace, new PacketExtensionProvider() {

            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                StreamHandlingPacket packet = new StreamHandlingPacket(name, namespace);
                int attributeCount = parser.getAttributeCount();
                for (int i = 0; i < attributeCount; i++) {
                    String attribute = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    packet.addAttribute(attribute, value);
                }
                return packet;
            }
        });
    }

}
