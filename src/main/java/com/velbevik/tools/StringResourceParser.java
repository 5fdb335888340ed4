/*
 * Parses XML during construction into an insertion-ordered map, pairing the text of each keyTag
 * element with the text of the next valueTag element. Parsing runs synchronously in the
 * constructor through SAX callbacks; parser errors are logged, so the map keeps whatever was read
 * before the failure. getMap returns the live map rather than a copy.
 */
package com.velbevik.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class StringResourceParser extends BaseXmlHandler {

    final String keyTag;
    final String valueTag;
    /**
     * Keeps keys in the order they were first stored.
     */
    private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    private boolean readingKey, readingValue, readingChunks;
    private String currentKey;

    public StringResourceParser(final InputSource inputSource, String keyTag, String valueTag) {
        this.keyTag = keyTag;
        this.valueTag = valueTag;

        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // startElement matches the tags by their local name, which only a namespace-aware parser
        // gives.
        factory.setNamespaceAware(true);
        try {
            final SAXParser saxParser = factory.newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            try {
                // Turns off loading of external entities where the parser supports it.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final SAXException ignored) {
                // not every parser supports these features
            }
            xmlReader.setContentHandler(this);
            // Callbacks run before the constructor returns; keyTag, valueTag and the map are
            // already set, since field initializers and the two assignments come first.
            xmlReader.parse(inputSource);
        } catch (ParserConfigurationException e) {
            AppUtils.logException(e, false);
        } catch (final SAXException e) {
            AppUtils.logException(e, false);
        } catch (final IOException e) {
            AppUtils.logException(e, false);
        }
    }

    public final HashMap<String, String> getMap() {
        return map;
    }

    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public final void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
        // A new key clears the previous key text, so keys never carry over between pairs.
        if (localName.equals(keyTag)) {
            readingKey = true;
            readingValue = false;
            currentKey = "";
        } else if (localName.equals(valueTag) || "integer".equalsIgnoreCase(valueTag) && "real".equalsIgnoreCase(localName)) {
            readingKey = false;
            readingValue = true;
        } else readingKey = readingValue = false;
    }

    /**
     * The parser may deliver a text in several chunks (an escaped character starts a new one), so
     * each chunk is added to the key or value read so far, until the element ends.
     */
    @Override
    public final void characters(final char[] ch, final int start, final int length) {
        if (readingKey) {
            currentKey += String.valueOf(ch, start, length);
        } else if (readingValue) {
            // The first chunk replaces any earlier value for the key and later chunks append, so
            // chunks "a", "&", "b" store "a&b"; an empty value element sends no characters and
            // stores nothing.
            map.put(currentKey, (readingChunks ? map.get(currentKey) : "") + String.valueOf(ch, start, length));
            readingChunks = true;
        }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String name) {
        if (readingValue) {
            // Clearing after a value means a second value element with no new key in between is
            // stored under the empty key.
            currentKey = "";
        }
        readingKey = readingValue = readingChunks = false;
    }
}
