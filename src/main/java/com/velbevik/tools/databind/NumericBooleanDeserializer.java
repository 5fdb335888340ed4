/*
 * Turns a JSON flag into a Boolean for Jackson, whatever form it arrives in. JSON booleans map
 * directly and numbers are true when non-zero. Strings are trimmed, matched against true or false
 * ignoring case, then parsed as a number. Blank text gives null, and anything else goes to the
 * context's weird-string or unexpected-token handlers, which decide whether to fail or supply a
 * value.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a flag that the server sends as a number (0 / 1), a boolean, or their text ("0", "1",
 * "true", "false"). Any non-zero number is true; JSON null stays null.
 */
public final class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // The current token is read without advancing the parser; e.g. 2 gives true, 0.0 false, "
        // 1 " true after trimming, and "abc" goes to the handler.
        JsonToken token = parser.getCurrentToken();
        switch (token) {
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NUMBER_INT:
                // The long comparison keeps values beyond int range meaningful, e.g. 4294967296 is
                // true.
                return parser.getLongValue() != 0;
            case VALUE_NUMBER_FLOAT:
                // Any zero, including -0.0, is false, and 0.5 is true.
                return parser.getDoubleValue() != 0;
            case VALUE_STRING:
                String text = parser.getText().trim();
                // Empty or whitespace-only text yields null rather than false.
                if (text.length() == 0) return null;
                if ("true".equalsIgnoreCase(text)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(text)) return Boolean.FALSE;
                try {
                    // Handles numeric text such as "0", "1" or "2.5", which is already trimmed at
                    // this point.
                    return Double.parseDouble(text) != 0;
                } catch (NumberFormatException e) {
                    // The context reports the value, or returns a replacement, according to its
                    // configuration.
                    return (Boolean) context.handleWeirdStringValue(Boolean.class, text, "not a boolean flag");
                }
            default:
                // Arrays, objects and other token kinds go to the context, which by default
                // reports a mismatch.
                return (Boolean) context.handleUnexpectedToken(Boolean.class, parser);
        }
    }
}
