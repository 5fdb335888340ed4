/*
 * Converts a jsoup node tree into plain text. TextVisitor is a NodeVisitor, so it gets head when
 * the walk enters a node and tail when it leaves; head appends the text of text nodes, and tail
 * may append separator text or a node's absolute href depending on its name. Every piece goes
 * through appendText, which drops redundant spaces and breaks lines longer than 800 characters,
 * and toString returns the text built so far.
 */
package com.velbevik.tools;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

/**
 * Format an Element to plain-text
 */
public final class HtmlTextExtractor {
    /**
     * Object holding a {@link StringBuilder} for constructing string.
     */
    final class TextVisitor implements NodeVisitor {
        private StringBuilder builder = new StringBuilder();
        /**
         * Characters since the last line break this visitor produced or saw; drives the
         * 800-character wrapping.
         */
        private int lineLength = 0;

        @Override
        public final void head(final Node node, final int depth) {
            final String name = node.nodeName();
            if (node instanceof TextNode) appendText(((TextNode) node).text());
            else if (name.equals("")) appendText("");
        }

        @Override
        public final void tail(final Node node, final int depth) {
            final String name = node.nodeName();
            if (name.equals("")) appendText("");
            else if (StringUtil.in(name, "", "", "", "", "", "")) appendText("");
            else if (name.equals("")) appendText(String.format("", node.absUrl("href")));
        }

        private void appendText(String text) {
            // Reset before the length check, so text that begins with a newline is measured from a
            // fresh line.
            if (text.startsWith("\n")) lineLength = 0;
            // A lone space is dropped at the very start or right after a space or newline, which
            // avoids leading and doubled spaces.
            if (text.equals(" ") && (builder.length() == 0 || StringUtil.in(builder.substring(builder.length() - 1), " ", "\n")))
                return;
            // For example, with lineLength 790 a 20-character text gives 810, so it is split; each
            // piece except the last gets a trailing space, and a piece that would pass 800 starts
            // a new line and sets lineLength to its own length.
            if (text.length() + lineLength > 800) {
                final String[] words = text.split("");
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    boolean last = i == words.length - 1;
                    if (!last) word += " ";
                    if ((word.length() + lineLength) > 800) {
                        builder.append("\n").append(word);
                        lineLength = word.length();
                    } else {
                        builder.append(word);
                        lineLength += word.length();
                    }
                }
            } else {
                // Short enough to fit, so it is appended whole and the line grows by its length.
                builder.append(text);
                lineLength += text.length();
            }
        }

        @Override
        public final String toString() {
            return builder.toString();
        }
    }
}
