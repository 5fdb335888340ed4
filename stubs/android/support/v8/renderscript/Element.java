// Stand-in for Element of the RenderScript support library (android.support.v8.renderscript),
// which ships with the Android build tools and no registry serves: a wrapper over the platform's
// android.renderscript.Element (API 17 and up).
package android.support.v8.renderscript;

public class Element {

    final android.renderscript.Element platform;

    private Element(android.renderscript.Element platform) {
        this.platform = platform;
    }

    /** Four unsigned 8-bit channels, the pixel of an ARGB_8888 bitmap. */
    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.platform));
    }
}
