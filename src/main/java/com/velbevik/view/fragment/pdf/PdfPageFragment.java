/*
 * Shows one PDF page as a zoomable bitmap inside a pager. newInstance packs the page index and the
 * values read from pageSizeInfo into the arguments, and onCreate unpacks them into fields.
 * onViewCreated attaches a PhotoViewAttacher to the image view and starts a RenderTask. The task
 * asks a PageProvider for the page on a background thread, draws it into a new bitmap, and hands
 * the bitmap to the image view on the main thread. onDestroy cancels a pending task and drops the
 * bitmap and the attacher.
 */
package com.velbevik.view.fragment.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ConstructorOverloads;
import com.velbevik.view.fragment.BaseFragment3;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class PdfPageFragment extends BaseFragment3
        implements PhotoViewAttacher.OnPhotoTapListener {

    private es.voghdev.pdfviewpager.library.a.e scaleSettings;

    private ImageView imageView;

    private int pageWidth;
    private int pageHeight;
    private Bitmap.Config bitmapConfig;
    private AsyncTask<Void, Void, Bitmap> renderTask;

    private PhotoViewAttacher photoViewAttacher;

    private int pageIndex;

    public interface PageProvider {
        PdfRenderer.Page openPage(int pageIndex);
    }

    public static PdfPageFragment newInstance(int pageIndex, es.voghdev.pdfviewpager.library.a.d pageSizeInfo) {
        PdfPageFragment result = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", pageIndex);
        args.putInt("width", pageSizeInfo.a());
        args.putInt("height", pageSizeInfo.b());
        // The config is stored by its enum name so that onCreate can restore it with
        // Bitmap.Config.valueOf, which throws if the string is not the name of a Bitmap.Config
        // constant.
        args.putString("config", pageSizeInfo.c().name());
        result.setArguments(args);
        return result;
    }

    public PdfPageFragment() {
        this.scaleSettings = new es.voghdev.pdfviewpager.library.a.e();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the bundle written by newInstance; the width, height and config read here fix
        // the size and format of every bitmap this page renders.
        Bundle args = getArguments();
        pageWidth = args.getInt("width");
        pageHeight = args.getInt("height");
        bitmapConfig = Bitmap.Config.valueOf(args.getString("config"));
        pageIndex = args.getInt("position");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task does not deliver its bitmap to this fragment, and clearing the field
        // lets a later onViewCreated start a fresh task.
        if (renderTask != null) {
            renderTask.cancel(true);
            renderTask = null;
        }

        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }

        if (photoViewAttacher != null)
            photoViewAttacher.cleanup();
        photoViewAttacher = null;

        scaleSettings = null;
        bitmapConfig = null;
        photoViewAttacher = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(com.welsanix.sky.grabsdk.R.id.imageView);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setScale(scaleSettings.a(), scaleSettings.b(),
                scaleSettings.c(), false);
        photoViewAttacher.setOnPhotoTapListener(this);
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });

        PdfPageFragment.PageProvider provider = null;


        // The parent fragment is checked first and the hosting activity second; if neither
        // implements PageProvider, no task starts and the page stays blank.
        if (getParentFragment() instanceof PageProvider) {
            provider = (PageProvider) getParentFragment();
        } else if (getActivity() instanceof PageProvider) {
            provider = (PageProvider) getActivity();
        }

        if (provider == null)
            return;

        // A task left from an earlier view of this fragment is cancelled, so only the newest
        // render can reach the current image view.
        if (renderTask != null)
            renderTask.cancel(true);
        renderTask = new RenderTask(provider, this.pageIndex, this);
        renderTask.execute();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
    }

    private static final class RenderTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Weak references keep the task from holding the provider and the fragment reachable while
         * it runs; either may be gone by the time doInBackground or onPostExecute reads it.
         */
        private final WeakReference<PdfPageFragment.PageProvider> activityRef;
        private final WeakReference<PdfPageFragment> pageRef;
        private final int pageIndex;

        private final ConstructorOverloads toolsHelper;

        private RenderTask(PdfPageFragment.PageProvider activityRef, int pageIndex, PdfPageFragment pageRef) {
            this.toolsHelper = new ConstructorOverloads();
            this.activityRef = new WeakReference<>(activityRef);
            this.pageRef = new WeakReference<>(pageRef);
            this.pageIndex = pageIndex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return renderPage();
        }

        private Bitmap renderPage() {
            try {
                PageProvider activity = activityRef.get();
                PdfPageFragment pageFrag = pageRef.get();
                Bitmap bmp = null;

                if (pageFrag != null && activity != null) {
                    // Runs on the background thread; a null page ends the task with a null bitmap.
                    PdfRenderer.Page page = activity.openPage(pageIndex);

                    if (page == null)
                        return null;

                    // The bitmap is sized from the arguments rather than from this page, so with a
                    // null transform, render scales the whole page to fill it. The page is closed
                    // afterwards because a PdfRenderer keeps only one page open at a time.
                    bmp = Bitmap.createBitmap(pageFrag.pageWidth, pageFrag.pageHeight, pageFrag.bitmapConfig);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                }

                return bmp;
            } catch (Exception e) {
                // Any exception while opening or rendering is logged and yields a null bitmap,
                // which onPostExecute still passes to setImageBitmap if the fragment is active.
                AppUtils.logException(e, false);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            PdfPageFragment pageFrag = pageRef.get();

            // The bitmap is dropped if the fragment has been collected, if the task was cancelled,
            // or if isFragmentInactive reports true.
            if (pageFrag == null)
                return;

            if (isCancelled() || pageFrag.isFragmentInactive())
                return;

            // onDestroy nulls both fields, so this check also covers a destroyed view; update() is
            // called after the drawable changes so the attacher picks up the new image.
            if (pageFrag.imageView != null && pageFrag.photoViewAttacher != null) {
                pageFrag.imageView.setImageBitmap(bitmap);
                pageFrag.photoViewAttacher.update();
            }
        }
    }
}
