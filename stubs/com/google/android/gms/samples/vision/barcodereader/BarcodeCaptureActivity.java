// Stand-in for the Play services vision sample's barcode scanner screen, not served: there is no
// camera here, so it closes at once with RESULT_CANCELED and no barcode.
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.os.Bundle;

public class BarcodeCaptureActivity extends Activity {

    // extras: in, whether to focus automatically and whether to light the flash; out, the Barcode
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels at once with no Barcode extra; the sample opens a camera scanner.
        setResult(RESULT_CANCELED);
        finish();
    }
}
