/*
 * Opens a PDF, downloading it first when the local copy is missing or empty, and pages through it
 * with one PdfPageFragment per page. onAttach reads the folder, file name and URL from the
 * arguments. onActivityCreated then, on a background thread, opens the file with a PdfRenderer,
 * measures page 0 to derive one bitmap size for all pages, and builds a PageAdapter, which the
 * main thread installs on the pager. The fragment is itself the PageProvider that its page
 * fragments call to open pages, and onDestroy closes the shared renderer.
 */
package com.velbevik.view.fragment.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.sync.FileDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.document.DocumentItem;
import com.velbevik.view.fragment.BaseFragment3;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.a.d;

import java.io.File;
import java.net.URI;

/**
 * PdfRenderer is available from Lollipop on; the renderer field is shared by the loading task, the
 * adapter, and each page fragment's render task through openPage.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class PdfPagerFragment extends BaseFragment3 implements PdfPageFragment.PageProvider
{

    private PdfRenderer pdfRenderer;
    private PDFViewPager viewPager;
    private String imageFileName;
    private String filePath;
    private String url;
    private TextView pageIndicator;

    /**
     * Null until the loading task has measured the first page; PageAdapter reports zero pages
     * while either this field or the renderer is missing.
     */
    private d pageSizeInfo;

    /**
     * Multiplier from page size in points to bitmap pixels; at the default of 2, a 600 by 800 page
     * becomes a 1200 by 1600 bitmap.
     */
    protected float zoomFactor = 2f;

    public final class PageAdapter extends FragmentStatePagerAdapter 
    {

        public PageAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            // Every page receives the same size info, taken from page 0, so a page of a different
            // size is scaled into that bitmap size.
            return PdfPageFragment.newInstance(position, pageSizeInfo);
        }

        @Override
        public int getCount() 
        {
            if (pdfRenderer != null && pageSizeInfo != null)
                return pdfRenderer.getPageCount();
            else
                return 0;
        }
    }

    public static PdfPagerFragment newInstance(DocumentItem docItem)
    {
        PdfPagerFragment fragment = new PdfPagerFragment();

        Bundle args = new Bundle();
        args.putString("imageFileName", docItem.fileName);
        args.putString("path", docItem.path);
        args.putString("url", docItem.url);
        args.putString("title", docItem.title);

        fragment.setArguments(args);
        return fragment;
    }
        
    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);

        try 
        {
            Bundle args = getArguments();

            // Without arguments, all three fields become empty strings; a key missing from an
            // existing bundle gives null instead.
            filePath = args != null ? args.getString("path") : "";
            imageFileName = args != null ? args.getString("imageFileName") : "";
            url = args != null ? args.getString("url") : "";
        } 
        catch (Exception e) 
        {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.fragment_pdf_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (PDFViewPager) view.findViewById(R.id.pdfViewPager);
        pageIndicator = (TextView) view.findViewById(R.id.currentPageTV);
        pageIndicator.setVisibility(View.INVISIBLE);

        // Runs before the adapter built in onActivityCreated is installed, and updatePageIndicator
        // returns early while the pager has no adapter.
        updatePageIndicator(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float v, int px) {}
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // Read on the main thread, while viewPager is still set.
        final int renderAheadPages = viewPager.getOffscreenPageLimit();

        new AsyncTask<Void, Void, PagerAdapter>() 
        {
            @Override
            protected PagerAdapter doInBackground(Void... voids)
            {
                PagerAdapter result = null;
                try 
                {
                    // For example, folder /sdcard/guides and name map.pdf give
                    // /sdcard/guides/map.pdf.
                    String destFilePath = filePath + "/" + imageFileName;
                    File destFile = new File(destFilePath);

                    // A missing or zero-length file is downloaded to that path first; a failed
                    // download ends the task with no adapter, so the pager stays empty.
                    if (!destFile.exists() || destFile.length() <= 0) 
                    {
                        if (!FileDownloader.download(url, destFilePath,
                                getContext()))
                            return null;
                    }

                    try {
                        Context context = getContext();
                        File pdfFile = new File(destFilePath);
                        ParcelFileDescriptor pfd;
                        // a relative path that does not exist is looked up in the cache directory
                        if (pdfFile.exists()) {
                            pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        } else if (!destFilePath.startsWith("/")) {
                            File cacheDir = context.getCacheDir();
                            pfd = ParcelFileDescriptor.open(new File(cacheDir, destFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
                        } else {
                            URI uri = URI.create(String.format("file://%s", destFilePath));
                            // An absolute path that still does not exist is handed to the content
                            // resolver as a file URI and opened read-write.
                            pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "rw");
                        }
                        pdfRenderer = new PdfRenderer(pfd);
                        float pageHorizontalBleeding = zoomFactor;

                        // Page 0 is opened only to measure it and is closed below, before any page
                        // fragment opens a page of its own.
                        PdfRenderer.Page samplePage = openPage(0);

                        d screenData = new d();

                        screenData.a(pageHorizontalBleeding);
                        screenData.c(renderAheadPages);
                        // Width and height are multiplied by zoomFactor and truncated to int; for
                        // example, 595 by 842 points at 2 give 1190 by 1684 pixels.
                        screenData.a((int) (samplePage.getWidth() * pageHorizontalBleeding));
                        screenData.b((int) (samplePage.getHeight() * pageHorizontalBleeding));

                        samplePage.close();

                        pageSizeInfo = screenData;
                    }
                    catch (Throwable t) {
                        // a file that cannot be opened as a PDF is discarded
                        new File(destFilePath).delete();
                    }

                    // The adapter is built only when a renderer was opened; after a failed open,
                    // the result stays null and nothing is installed.
                    if (voids != null && pdfRenderer != null)
                        result = new PageAdapter(getChildFragmentManager());
                } 
                catch (Exception e) 
                {
                    AppUtils.logException(e, false);
                }

                return result;
            }

            @Override
            protected void onPostExecute(PagerAdapter adapter) 
            {
                super.onPostExecute(adapter);

                // A renderer opened after onDestroy is no longer used.
                if (viewPager == null && pdfRenderer != null) {
                    pdfRenderer.close();
                    pdfRenderer = null;
                    return;
                }

                if (!isFragmentInactive() && adapter != null)
                    viewPager.setAdapter(adapter);
            }
        }.execute();
    }

    @Override
    public PdfRenderer.Page openPage(int pageIndex) 
    {
        // Called from the page fragments' background tasks; returns null before the renderer is
        // open and after onDestroy has cleared it.
        if (pdfRenderer != null)
            return pdfRenderer.openPage(pageIndex);
        else
            return null;
    }

    private void updatePageIndicator(int position)
    {
        if (!isFragmentInactive() && pageIndicator != null && viewPager != null) 
        {
            PagerAdapter adapter = viewPager.getAdapter();

            if (adapter == null) {
                return;
            }

            int count = adapter.getCount();

            // A document with fewer than two pages shows no indicator; otherwise the zero-based
            // position is shown one-based, so position 2 of 10 pages is shown as 3 and 10.
            if (count < 2) 
            {
                pageIndicator.setVisibility(View.INVISIBLE);
            } 
            else 
            {
                pageIndicator.setVisibility(View.VISIBLE);
                pageIndicator.setText(getString(R.string._1_DECIMAL_of__2_DECIMAL, position + 1, count));
            }
        }
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();

        imageFileName = null;
        url = null;
        filePath = null;
        // The loading task's onPostExecute checks for this null to close a renderer that was
        // opened too late.
        viewPager = null;
        pageIndicator = null;
        pageSizeInfo = null;

        // Once the field is cleared below, openPage returns null, so page fragments that render
        // later get no page.
        if (pdfRenderer != null) {
            try {
                pdfRenderer.close();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

        pdfRenderer = null;
    }
}
