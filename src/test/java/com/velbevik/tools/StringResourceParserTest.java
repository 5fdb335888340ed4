/*
 * Parses an in-memory property list with StringResourceParser, pairing each key element's text
 * with the string element after it. The map must hold exactly the two pairs, with the &amp; entity
 * read back as one ampersand inside the full value.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.HashMap;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The key and value pairs that the string parser reads from a property list. */
public class StringResourceParserTest {

    @Test
    public void eachKeyGetsItsWholeValueEscapedCharactersIncluded() {
        String plist = "<plist><dict><key>title</key><string>Tea &amp; cake</string>"
                + "<key>place</key><string>Erbil</string></dict></plist>";
        // The key and value tag names are given to the constructor, not fixed in the parser.
        HashMap<String, String> map = new StringResourceParser(new InputSource(new StringReader(plist)), "key", "string").getMap();
        assertEquals("Tea & cake", map.get("title"));
        assertEquals("Erbil", map.get("place"));
        assertEquals(2, map.size());
    }
}
