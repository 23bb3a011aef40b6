/*
 * Writes one XML element holding a single text value through an XmlSerializer. A boolean variant
 * writes "true" or "false" as that text.
 */
package com.solnonia.vtlib.parsers;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

@Deprecated
public final class XmlUtils {

    public static void writeElement(XmlSerializer xmlSerializer, String tag, String val, String ns) throws IOException {
        // The start and end tags use the same namespace and name, so the element is always closed.
        xmlSerializer.startTag(ns, tag);
        xmlSerializer.text(val);
        xmlSerializer.endTag(ns, tag);
    }

    public static void writeBooleanElement(XmlSerializer xmlSerializer, String tag, boolean value, String ns) throws IOException {
        writeElement(xmlSerializer, tag, String.valueOf(value), ns);
    }
}
