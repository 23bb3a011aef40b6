/*
 * Loads each stored page URL in an off-screen WebView so the WebView cache holds a copy, then
 * records the new cache time and expiry through the provider. execute starts one WebView per row
 * on the main thread through RxJava. It then blocks on a CountDownLatch that is counted down once
 * per page, either from PageLoadClient when loading finishes or from the error handler.
 * failedPages starts with every URL and shrinks as pages finish cleanly. Anything left in it, or a
 * latch timeout, makes execute ask for a retry.
 */
package com.solnonia.vtlib.services.jobs;

import android.content.Context;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solnonia.vtlib.model.impl.WebPageCacheInfo;
import com.solnonia.vtlib.provider.asset.WebPageCacheInfoProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

/**
 *
 * Caches all pages in the {@link WebPageCacheInfo} table.
 *
 */
public final class CacheWebPagesJob implements Task {

    private final Context appContext;
    private final WebPageCacheInfoProvider cacheInfoDbHelper;
    /**
     * Returned through Companion for scheduling; TaskFactory compares against the same strings.
     */
    private static final String immediateTag = "TASK_CACHE_WEB_PAGES_IMMEDIATE";
    private static final String intervalTag = "TASK_CACHE_WEB_PAGES_INTERVAL";
    private static final String logTag = "a";
    public static final CacheWebPagesJob.Companion companion = new CacheWebPagesJob.Companion((DefaultConstructorMarker) null);

    @Override
    public int execute(Bundle jobData) {
        try {
            List<WebPageCacheInfo> cacheInfos = this.cacheInfoDbHelper.queryAll();
            if (cacheInfos.isEmpty()) {
                // No rows means nothing to cache, so the job reports 0 without creating any
                // WebView.
                return 0;
            }
            Iterable<WebPageCacheInfo> cacheInfoIterable = (Iterable)cacheInfos;
            Collection urls =(Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(cacheInfoIterable, 10)));
            for (WebPageCacheInfo info: cacheInfoIterable) {
                urls.add(info.getUrl());
            }
            // Every URL starts as failed, and onPageFinished removes a URL only after a clean
            // load. Pages whose load never finishes therefore still count as failures.
            List<String> failedPages = CollectionsKt.toMutableList((Collection)((List)urls));

            // One count per row, so await returns true only once every page has finished or
            // errored.
            CountDownLatch latch = new CountDownLatch(cacheInfos.size());
            for (WebPageCacheInfo info : cacheInfos) {
                loadPage(latch, info, failedPages);
            }
            // Retry when a page timed out or failed to load
            return (!latch.await((long)cacheInfos.size() * 30L, TimeUnit.SECONDS) || !((Collection) failedPages).isEmpty()) ? 1 : 0;
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, since execute cannot declare
            // InterruptedException.
            throw sneakyThrow(e);
        }
    }

    /**
     * Load a single web page.
     * @param latch the latch to countdown.
     * @param cacheInfo the WebPageCacheInfo instance.
     * @param failedPages the list to remove the page from if successful.
     */
    private final void loadPage(final CountDownLatch latch, final WebPageCacheInfo cacheInfo, final List<String> failedPages) {
        try {
            // fromCallable with subscribeOn(mainThread) builds the WebView on the main thread,
            // which WebView needs. subscribe returns at once, so the loop in execute starts all
            // pages before it waits.
            io.reactivex.Observable.fromCallable((Callable)new Callable<WebView>() {
                @Override
                public WebView call() {
                    WebView view = new WebView(appContext);
                    // Settings are applied before loadUrl below, as the load starts with them in
                    // effect.
                    view.getSettings().setAppCacheEnabled(true);
                    WebSettings settings = view.getSettings();
                    Intrinsics.checkExpressionValueIsNotNull(settings, "this.settings");
                    settings.setJavaScriptEnabled(true);
                    // The client must be set before loadUrl so its callbacks see this page's
                    // errors and its finish.
                    view.setWebViewClient((WebViewClient) new PageLoadClient(latch, cacheInfo, failedPages));
                    view.loadUrl(cacheInfo.getUrl());
                    return view;
                }
            }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(view -> { }, error -> {
                // The WebView is built on the main thread, so its failure arrives here, not in the
                // catch below. The page counts as failed and stays in failedPages.
                Log.e(logTag, "Error Loading WebView", (Throwable) error);
                // Counting down here keeps await from waiting the full timeout for a page whose
                // WebView could not be built.
                latch.countDown();
            });

        } catch (AndroidRuntimeException e) {

            // Only errors thrown while subscribing land here. The message, when present, is also
            // shown as a toast.
            String msg = e.getMessage();
            if (msg != null) {
                Toast.makeText(this.appContext, (CharSequence)e.getMessage(), 0).show();
            }

            Log.e(logTag, "Error Loading WebView", (Throwable)e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public CacheWebPagesJob(Context appContext, WebPageCacheInfoProvider
            webPageCacheInfoDbHelper) {
        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(webPageCacheInfoDbHelper, "webPageCacheInfoDbHelper");

        this.appContext = appContext;
        this.cacheInfoDbHelper = webPageCacheInfoDbHelper;
    }

    /**
     * Exposes the two tags so VtJobService can schedule either job without repeating the strings.
     */
    public static final class Companion {
        public final String getImmediateTag() {
            return CacheWebPagesJob.immediateTag;
        }

        public final String getIntervalTag() {
            return CacheWebPagesJob.intervalTag;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * WebView client tied to one page. It tracks whether that page failed and, when loading
     * finishes, saves the new cache time and counts the latch down.
     */
    private final class PageLoadClient extends WebViewClient {
        /**
         * Set by either error callback for the page itself; a failed favicon, image or script
         * leaves it unset. A failed page keeps its old timestamps and stays in failedPages.
         */
        private boolean failed;
        private final CountDownLatch latch;
        private final WebPageCacheInfo cacheInfo;
        private final List<String> failedPages;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {

            super.onReceivedError(view, request, error);

            if (request.isForMainFrame()) this.failed = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {

            super.onReceivedHttpError(view, request, errorResponse);

            if (request.isForMainFrame()) this.failed = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(url, "url");

            // Example: a page that finishes cleanly at 10:00 gets cacheTimestamp 10:00 and an
            // expiry of 10:00 the next day. It is then written back and dropped from failedPages.
            if (!this.failed) {
                WebPageCacheInfo info = this.cacheInfo;
                DateTime timestamp = DateTime.now();
                Intrinsics.checkExpressionValueIsNotNull(timestamp, "DateTime.now()");
                info.setCacheTimestamp(timestamp);
                info = this.cacheInfo;
                timestamp = this.cacheInfo.getCacheTimestamp().plusDays(1);
                Intrinsics.checkExpressionValueIsNotNull(timestamp, "cacheInfo.cacheTimestamp.plusDays(1)");
                info.setExpiry(timestamp);
                CacheWebPagesJob.this.cacheInfoDbHelper.update2(this.cacheInfo);
                this.failedPages.remove(this.cacheInfo.getUrl());
            }

            // Counted down for failed and successful pages alike, so the latch tracks finished
            // loads, not successes.
            this.latch.countDown();
        }

        public PageLoadClient(CountDownLatch countDownLatch, WebPageCacheInfo cacheInfo, List<String> failedPages) {
            Intrinsics.checkParameterIsNotNull(countDownLatch, "countDownLatch");
            Intrinsics.checkParameterIsNotNull(cacheInfo, "cacheInfo");
            Intrinsics.checkParameterIsNotNull(failedPages, "failedPages");

            this.latch = countDownLatch;
            this.cacheInfo = cacheInfo;
            this.failedPages = failedPages;
        }
    }

}
