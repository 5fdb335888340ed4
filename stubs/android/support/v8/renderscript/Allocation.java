// Stand-in for Allocation of the RenderScript support library (android.support.v8.renderscript),
// which ships with the Android build tools and no registry serves: a wrapper over the platform's
// android.renderscript.Allocation (API 17 and up).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final android.renderscript.Allocation platform;

    private Allocation(android.renderscript.Allocation platform) {
        this.platform = platform;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.platform, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        platform.copyTo(bitmap);
    }
}
