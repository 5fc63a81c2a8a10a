/*
 * Turns XML responses into results. convert wraps the data's reader in a buffer, lets subclasses
 * configure a fresh pull parser before input is attached, moves to the first start tag, and hands
 * the parser to convertXmlFeed, closing the reader afterwards.
 */
package com.lanvenix.http.converter;

import android.util.Xml;

import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlPullParserConverter<Result> implements IDataConverter<Result> {

    @Override
    public Result convert(Data data) throws Exception {
        Reader in = null;
        try {
            in = new BufferedReader(data.getInputStreamReader());
            final XmlPullParser parser = Xml.newPullParser();
            configureParser(parser);
            parser.setInput(in);
            // Skips the prolog and whitespace, so convertXmlFeed begins on the root start tag.
            parser.nextTag();
            return convertXmlFeed(parser);
        } finally {
            DataUtils.closeStream(in);
        }
    }

    protected void configureParser(XmlPullParser parser) throws Exception {
    }

    protected abstract Result convertXmlFeed(XmlPullParser parser) throws Exception;

    public static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("XmlPullParser must currently be on a start tag");
        }
        final int startDepth = parser.getDepth();
        // Starting on <a> in <a><b/></a>, the count goes start+1, then start+2 at <b>, start+1 at
        // </b> and start at </a>, which leaves the parser on the matching end tag.
        int currentDepth = startDepth + 1;
        while (currentDepth != startDepth) {
            parser.next();
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
                currentDepth--;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentDepth++;
            }
        }
    }

    public static String getXmlString(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        return getXmlString(parser, "");
    }

    public static String getXmlString(XmlPullParser parser, String defaultValue) throws IOException,
            XmlPullParserException {
        final int next = parser.next();
        // Anything but text, such as the end tag of an empty element, returns the default and
        // leaves the parser on that event.
        if (next == XmlPullParser.TEXT) {
            final String result = parser.getText();
            parser.nextTag(); // advance past the text to the closing tag
            return result != null ? result.trim() : result;
        } else {
            return defaultValue;
        }
    }

    public static boolean isTagNameEqual(String tagName1, String tagName2) {
        // Comparing hash codes first rejects most unequal names cheaply; neither argument may be
        // null.
        return tagName1.hashCode() == tagName2.hashCode() && tagName1.equals(tagName2);
    }

}
