/*
 * Lets an object supply display text: a title as a CharSequence, plus three deprecated String
 * accessors.
 */
package com.velbevik.view;

public interface LabelProvider {

    CharSequence getTitle();

    @Deprecated
    String getSubtitle();

    @Deprecated
    String getDisplayName();

    @Deprecated
    String getDescriptionText();

}
