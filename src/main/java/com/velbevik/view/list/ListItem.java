/*
 * Value holder for one row of a choice list. The icon, title and id are fixed at construction,
 * while the colours and the selection state can be changed later. toString returns the title, so
 * list code that shows items through toString shows the label.
 */
package com.velbevik.view.list;

/**
 * A row of a choice list: an icon glyph (icon font), its label, and the id given back when the
 * row is chosen; colours and the selected state for lists that show them.
 */
public class ListItem {

    public final String icon;

    public final String title;

    public final long itemId;

    public int iconColor;

    public int color;

    /**
     * False until set, and nothing in this class changes it.
     */
    public boolean selected;

    public ListItem(String icon, String title, long itemId) {
        this.icon = icon;
        this.title = title;
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        return title;
    }
}
