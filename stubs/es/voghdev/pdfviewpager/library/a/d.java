// Stand-in for the page rendering settings of the pdfviewpager library (es.voghdev.pdfviewpager),
// which no registry serves, under the name the app's code uses: the render quality, how many
// pages are kept off screen, and the size and pixel format of a page's bitmap.
package es.voghdev.pdfviewpager.library.a;

import android.graphics.Bitmap;

public class d {

    private float renderQuality;
    private int offScreenSize;
    private int width;
    private int height;
    // PdfRenderer renders only into ARGB_8888 bitmaps
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;

    /** The render quality (a zoom factor). */
    public void a(float renderQuality) {
        this.renderQuality = renderQuality;
    }

    /** The number of pages kept off screen. */
    public void c(int offScreenSize) {
        this.offScreenSize = offScreenSize;
    }

    /** The width of a page's bitmap, in pixels. */
    public void a(int width) {
        this.width = width;
    }

    /** The height of a page's bitmap, in pixels. */
    public void b(int height) {
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }

    public Bitmap.Config c() {
        return config;
    }
}
