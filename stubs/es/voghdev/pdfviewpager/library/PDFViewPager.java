// Stand-in for PDFViewPager of the pdfviewpager library (es.voghdev.pdfviewpager), which no
// registry serves: a plain ViewPager. The app renders the pages itself (PdfPagerFragment gives it
// an adapter of PdfPageFragment pages), so the pager only has to page through them.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
