package com.cyvevik.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Empty element with attributes only, as parsed by the provider SM3Helper registers, e.g.
 * <a xmlns='urn:xmpp:sm:3' h='5'/>.
 */
public class StreamHandlingPacket implements PacketExtension {

    private final String mName;
    private final String mNamespace;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    public StreamHandlingPacket(String name, String namespace) {
        mName = name;
        mNamespace = namespace;
    }

    /**
     * A later value for the same name replaces the earlier one.
     */
    public void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    @Override
    public String getElementName() {
        return mName;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(mName).append(" xmlns='").append(mNamespace).append("'");
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            // The parser hands over xmlns like any other attribute; it is already written.
            if ("xmlns".equals(attribute.getKey()))
                continue;
            buf.append(" ").append(attribute.getKey()).append("='")
                    .append(StringUtils.escapeForXML(attribute.getValue())).append("'");
        }
        buf.append("/>");
        return buf.toString();
    }
}
