// Stand-in for the page zoom settings of the pdfviewpager library (es.voghdev.pdfviewpager),
// which no registry serves, under the name the app's code uses: the scale a page opens at and
// the point it is scaled about; a new page opens unzoomed, scaled about its top left corner.
package es.voghdev.pdfviewpager.library.a;

public class e {

    private final float scale = 1f;
    private final float centerX = 0f;
    private final float centerY = 0f;

    /** The scale a page opens at. */
    public float a() {
        return scale;
    }

    /** The x of the point the page is scaled about. */
    public float b() {
        return centerX;
    }

    /** The y of the point the page is scaled about. */
    public float c() {
        return centerY;
    }
}
