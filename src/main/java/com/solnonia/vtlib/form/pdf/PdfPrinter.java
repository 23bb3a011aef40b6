/*
 * Packs views into PDF pages, letter-sized by default, and saves the document to a file in app
 * storage. Callers add views in order through addView, which stacks them in a vertical page layout
 * and opens a new page when the next view would not fit above the footer; startNewPage forces a
 * break. writeToFile queues the last page, renders each queued page with a "Page n of N" footer,
 * writes the document and closes it.
 */
package com.solnonia.vtlib.form.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class PdfPrinter {
    
    public static final class Companion {
        
        private Companion() {
        }
    }
    
    public static final Companion companion = new Companion();

    private static final PrintAttributes DEFAULT_ATTRIBUTES = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
            .build();
    
    private final Context appContext;
    
    private LinearLayout currentPage;
    
    /**
     * Starts at 30, but the constructor replaces it with the measured footer height; it is
     * subtracted from the page height to get the content area and the footer's offset.
     */
    private int footerHeight;
    
    private final LayoutInflater layoutInflater;
    
    /**
     * Filled pages in print order; only pages with at least one child are queued, and its size is
     * the total shown in each footer.
     */
    private final ArrayList<View> pages;
    
    private final PrintedPdfDocument pdfDocument;

    public PdfPrinter(Context context, PrintAttributes printAttrs) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        LayoutInflater from = LayoutInflater.from(context);
        this.layoutInflater = from;
        this.pages = new ArrayList<>();
        this.footerHeight = 30;
        this.pdfDocument = new PrintedPdfDocument(context, printAttrs == null ? DEFAULT_ATTRIBUTES : printAttrs);
        measureFooter();
    }
    
    private final int pageWidthSpec() {
        return View.MeasureSpec.makeMeasureSpec(this.pdfDocument.getPageWidth(), 1073741824);
    }
    
    private final int contentHeightSpec() {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so content is offered at most the page height
        // minus the footer.
        return View.MeasureSpec.makeMeasureSpec(contentHeight(), Integer.MIN_VALUE);
    }
    
    private final int contentHeight() {
        return this.pdfDocument.getPageHeight() - this.footerHeight;
    }

    public final void addView(View view) {
        if (this.currentPage == null) {
            this.currentPage = createPageLayout();
        }
        // Both the new view and the page with its current children are measured, and their heights
        // are summed. With a 762-unit content area, a page at 700 plus a 70-unit view gives 770,
        // so the view moves to a new page. Reaching the limit exactly also breaks.
        view.measure(pageWidthSpec(), contentHeightSpec());
        LinearLayout linearLayout = this.currentPage;
        linearLayout.measure(pageWidthSpec(), contentHeightSpec());
        int measuredHeight = view.getMeasuredHeight();
        LinearLayout linearLayout2 = this.currentPage;
        if (measuredHeight + linearLayout2.getMeasuredHeight() >= contentHeight()) {
            startNewPage();
        }
        LinearLayout linearLayout3 = this.currentPage;
        linearLayout3.addView(view);
    }
    
    public final void startNewPage() {
        LinearLayout linearLayout = this.currentPage;
        // An empty page is dropped, so a break before any view, or two breaks in a row, adds no
        // blank page.
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            this.pages.add(linearLayout);
        }
        this.currentPage = createPageLayout();
    }
    
    private final LinearLayout createPageLayout() {
        LinearLayout linearLayout = new LinearLayout(this.appContext);
        // Padding covers the left, top and right only, since the footer sits at the bottom;
        // orientation 1 is vertical.
        linearLayout.setPadding(10, 10, 10, 0);
        linearLayout.setOrientation(1);
        return linearLayout;
    }
    
    private final void drawPage(View view) {
        int i;
        int i2;
        view.measure(pageWidthSpec(), contentHeightSpec());
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        int pageWidth = this.pdfDocument.getPageWidth();
        int pageHeight = this.pdfDocument.getPageHeight();
        // The page number is one more than the count of finished pages, so it runs 1, 2, 3 as
        // pages are drawn in queue order.
        int size = this.pdfDocument.getPages().size() + 1;
        // Pages after the first reuse the first page's size.
        if (size > 1) {
            PdfDocument.PageInfo pageInfo = this.pdfDocument.getPages().get(0);
            i = pageInfo.getPageHeight();
            PdfDocument.PageInfo pageInfo2 = this.pdfDocument.getPages().get(0);
            i2 = pageInfo2.getPageWidth();
        } else {
            i = pageHeight;
            i2 = pageWidth;
        }
        PdfDocument.PageInfo pageInfo1 = new PdfDocument.PageInfo.Builder(i2, i, size).create();
        PdfDocument.Page startPage = this.pdfDocument.startPage(pageInfo1);
        // Content is drawn before the translate because the translate shifts all later drawing;
        // the footer then lands at page height minus footer height.
        view.draw(startPage.getCanvas());
        startPage.getCanvas().translate(0.0f, (float) (i - this.footerHeight));
        createFooter(size).draw(startPage.getCanvas());
        this.pdfDocument.finishPage(startPage);
    }

    public final void writeToFile(String fileName) throws FileNotFoundException {
        try {
            LinearLayout linearLayout = this.currentPage;
            if (linearLayout != null && linearLayout.getChildCount() > 0) {
                this.pages.add(linearLayout);
            }
            // With no content nothing is drawn, no file is created and the document is not closed.
            if (this.pages.isEmpty()) {
                return;
            }
            for (View view : this.pages) {
                // All pages are queued before drawing, because each footer reads the queue size as
                // the total page count.
                drawPage(view);
            }
            File storageDir = VtFileUtils.getStorageDir(this.appContext);
            File file = new File(storageDir.getPath(), fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                this.pdfDocument.writeTo(fileOutputStream);
            } finally {
                this.pdfDocument.close();
                fileOutputStream.close();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    
    private final void measureFooter() {
        // This single measured height is used for every page's footer, whatever its text.
        View createFooter = createFooter(0);
        this.footerHeight = createFooter.getMeasuredHeight();
    }
    
    private final View createFooter(int i) {
        View inflate = this.layoutInflater.inflate(R.layout.hos_pdf_footer,
                (ViewGroup) null);
        TextView textView = (TextView) inflate.findViewById(R.id.pageCounter);
        // At draw time pages holds every page, so this reads, for example, "Page 2 of 3".
        textView.setText((CharSequence) ("Page " + i + " of " + this.pages.size()));
        // Exact page width and an unspecified height (mode 0) let the footer take its natural
        // height. Laying it out at the origin lets it be drawn without a parent.
        inflate.measure(View.MeasureSpec.makeMeasureSpec(this.pdfDocument.getPageWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
        inflate.layout(0, 0, inflate.getMeasuredWidth(), inflate.getMeasuredHeight());
        return inflate;
    }

    // Rethrows the given exception without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
