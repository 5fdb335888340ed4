/*
 * A click listener that does nothing, shared through a single static instance.
 */
package com.velbevik.view.fragment.map.cruise;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View v) {
        // NO-OP
    }
}
