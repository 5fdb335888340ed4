package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Wunderlist sliding-layer widget (not served by a registry): a panel at the
 * bottom of the screen that is either closed, showing only its top edge (the preview), or open,
 * showing all of it. A tap on the closed panel opens it. The shopping SDK uses the library's
 * shrunk names: a() is "is open", b() opens and c() closes.
 */
public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onPreviewShowed();

        void onClose();

        void onClosed();

        void onOpened();
    }

    private OnInteractListener listener;
    private boolean opened = false;
    private final int previewHeight;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        previewHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!opened) {
                    b();
                }
            }
        });
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!opened) {
            setTranslationY(Math.max(0, getHeight() - previewHeight));
        }
    }

    /** Whether the layer is open. */
    public boolean a() {
        return opened;
    }

    /** Opens the layer. */
    public void b() {
        if (listener != null) {
            listener.onOpen();
        }
        opened = true;
        animate().translationY(0).start();
        // onOpened comes at once, while the slide still runs; the library sends it only once the
        // slide has ended.
        if (listener != null) {
            listener.onOpened();
        }
    }

    /** Closes the layer down to its preview. */
    public void c() {
        if (listener != null) {
            listener.onClose();
        }
        opened = false;
        animate().translationY(Math.max(0, getHeight() - previewHeight)).start();
        // The layer stops at its preview yet reports onClose/onClosed; the library sends
        // onShowPreview/onPreviewShowed for that state.
        if (listener != null) {
            listener.onClosed();
        }
    }
}
