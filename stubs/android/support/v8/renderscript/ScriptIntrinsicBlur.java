// Stand-in for ScriptIntrinsicBlur of the RenderScript support library
// (android.support.v8.renderscript), which ships with the Android build tools and no registry
// serves: a wrapper over the platform's android.renderscript.ScriptIntrinsicBlur (API 17 and up).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private final android.renderscript.ScriptIntrinsicBlur platform;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur platform) {
        this.platform = platform;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(
                android.renderscript.ScriptIntrinsicBlur.create(rs.platform, element.platform));
    }

    public void setInput(Allocation input) {
        platform.setInput(input.platform);
    }

    /** The blur radius, above 0 and at most 25. */
    public void setRadius(float radius) {
        platform.setRadius(radius);
    }

    public void forEach(Allocation output) {
        platform.forEach(output.platform);
    }
}
