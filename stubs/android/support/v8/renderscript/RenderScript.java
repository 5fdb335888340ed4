// Stand-in for RenderScript of the RenderScript support library (android.support.v8.renderscript),
// which ships with the Android build tools and no registry serves: a wrapper over the platform's
// android.renderscript.RenderScript (API 17 and up).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    final android.renderscript.RenderScript platform;

    private RenderScript(android.renderscript.RenderScript platform) {
        this.platform = platform;
    }

    /**
     * This always uses the platform's runtime, whereas the support library can fall back to its
     * own bundled runtime where the platform's is missing.
     */
    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }

    public void destroy() {
        platform.destroy();
    }
}
