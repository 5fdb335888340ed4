package com.velbevik.view.document;

/**
 * A travel document to show: its name, its kind (1 picture, 2 or 4 text, 3 pdf, 5 other, from
 * the end of its url), the url it is downloaded from, and the folder and file name of its local
 * copy.
 */
public class DocumentItem {

    public String title;

    public int type;

    public String url;

    public String path;

    public String fileName;
}
