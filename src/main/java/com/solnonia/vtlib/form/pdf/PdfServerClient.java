/*
 * Posts a request string to a PDF server over HTTPS and either returns the trimmed reply as text
 * or streams the reply into a file under the storage directory. Both request methods build the
 * same address from pdfServer and pdfApiPath and send the account name, that account's cookie and
 * a client identifier. They return early without any network call when the request is empty.
 * Companion holds bitmap helpers: Base64 PNG encoding with an optional center-crop to 250 by 250,
 * and capturing a view's drawing cache.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.exceptions.SolnoNiaException;
import com.solnonia.vtlib.exceptions.VtErrorCode;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class PdfServerClient {
    
    public static final class Companion {
        
        private Companion() {
        }
        
        /**
         * A null bitmap gives an empty string; with z set, the bitmap is first center-cropped and
         * scaled to 250 by 250. Quality 100 has no effect on lossless PNG, and flag 0 is
         * Base64.DEFAULT, which inserts line breaks.
         */
        public final String encodeBitmapBase64(Bitmap bitmap, boolean z) {
            String str;
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (z) {
                    bitmap = scaleBitmap(bitmap, 250, 250);
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                str = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
            } else {
                str = "";
            }
            return str;
        }
        
        /**
         * Returns the largest centered region of an i by i2 source that has the i3 by i4 aspect
         * ratio. A 400x200 source for a 250x250 target (ratio 2 against 1) keeps width 200 at
         * offset 100, giving (100,0,300,200). A 200x400 source gives (0,100,200,300).
         */
        private final Rect centerCropRect(int i, int i2, int i3, int i4) {
            Rect rect;
            float f = ((float) i) / ((float) i2);
            float f2 = (float) i3 / i4;
            if (f > f2) {
                int i5 = (int) (i2 * f2);
                int i6 = (i - i5) / 2;
                rect = new Rect(i6, 0, i5 + i6, i2);
            } else {
                int i7 = (int) (i / f2);
                int i8 = (i2 - i7) / 2;
                rect = new Rect(0, i8, i, i7 + i8);
            }
            return rect;
        }

        /**
         * Throws SolnoNiaException, unchecked, when the view yields no drawing cache.
         */
        public final Bitmap captureViewBitmap(View view) {
            view.setDrawingCacheEnabled(true);
            // The bitmap is made from the cache before destroyDrawingCache releases it.
            Bitmap drawingCache = view.getDrawingCache();
            if (drawingCache != null) {
                Bitmap createBitmap = Bitmap.createBitmap(drawingCache);
                createBitmap.compress(Bitmap.CompressFormat.PNG, 100, new ByteArrayOutputStream());
                view.destroyDrawingCache();
                return createBitmap;
            }
            throw sneakyThrow(new SolnoNiaException(VtErrorCode.IoError, "Error creating bitmap from view. Likely caused by an out of memory error."));
        }
        
        private final Bitmap scaleBitmap(Bitmap bitmap, int i, int i2) {
            Rect centerCropRect = centerCropRect(bitmap.getWidth(), bitmap.getHeight(), i, i2);
            Rect rect = new Rect(0, 0, i, i2);
            Bitmap createBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            // Stretches the cropped source region over the whole i by i2 bitmap; Paint flag 2 is
            // FILTER_BITMAP_FLAG, which smooths the scaled pixels.
            new Canvas(createBitmap).drawBitmap(bitmap, centerCropRect, rect, new Paint(2));
            return createBitmap;
        }

        // Rethrows the given exception without requiring it to be declared
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public final String getUrl() {
        return this.url;
    }
    private static final String TAG = "i";
    private final String pdfApiPath;
    
    private final String pdfServer;
    private final String copyright;
    private final String storageDir;
    private final String url;
    private final OkHttpHelper httpClient;
    public static final Companion companion = new Companion();

    public PdfServerClient(OkHttpHelper okHttpHelper, String pdfServer,
        String pdfApiPath, String copyright, String storageDir) {

        this.httpClient = okHttpHelper;
        this.pdfServer = pdfServer;
        this.pdfApiPath = pdfApiPath;
        this.copyright = copyright;
        this.storageDir = storageDir;
        // This address is built once and only exposed through getUrl; the request methods rebuild
        // it with HttpUrl.Builder instead.
        this.url = "https://" + this.pdfServer + "/" + this.pdfApiPath;
    }

    public final String getCopyright() {
        return this.copyright;
    }

    public final String requestText(Account account, String htmlRequest) throws IOException {
        // TextUtils.isEmpty is true for both null and "", so no request is sent and null is
        // returned.
        if (TextUtils.isEmpty(htmlRequest)) {
            return null;
        }
        // addPathSegments splits pdfApiPath on slashes, so a path such as "api/pdf" becomes two
        // segments.
        HttpUrl httpUrl = new HttpUrl.Builder()
            .scheme("https")
            .host(this.pdfServer)
            .addPathSegments(this.pdfApiPath)
            .build();
        Request request = new Request.Builder().url(httpUrl).post(RequestBody.create(OkHttpHelper.MediaTypeFactory.getMediaType(), htmlRequest))
            .addHeader("vt-account", account.name)
            .addHeader("Cookie", httpClient.getCookie(account))
            .addHeader("X-Client-Identifier", OkHttpHelper.MediaTypeFactory.getClientIdentifier())
            .build();
        OkHttpHelper okHttpHelper = httpClient;
        ResponseBody body = okHttpHelper.execute(request).body();
        String responseText = body.string();
        // Trim leading and trailing whitespace and control characters
        CharSequence text = responseText;
        // Characters at or below ' ' (space and control codes) are cut from both ends. The loop
        // first advances start to the first visible character, then moves end back. For "  ok\n",
        // start stops at 2 and end moves from 4 to 3, returning "ok". An all-blank or empty reply
        // leaves start past end and returns "".
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean isBlank = text.charAt(!startFound ? start : end) <= ' ';
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!isBlank) {
                    break;
                }
                end--;
            }
        }
        return text.subSequence(start, end + 1).toString();
    }

    public final int downloadPdf(Account account, String htmlRequest, String pdfFileName)
            throws IOException {
        // An empty request returns 0 without contacting the server; a saved download returns -1.
        if (TextUtils.isEmpty(htmlRequest)) {
            return 0;
        }
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(this.pdfServer)
                .addPathSegments(this.pdfApiPath)
                .build();
        Request request = new Request.Builder().url(httpUrl).post(RequestBody.create(OkHttpHelper.MediaTypeFactory.getMediaType(), htmlRequest))
                .addHeader("vt-account", account.name)
                .addHeader("Cookie", httpClient.getCookie(account))
                .addHeader("X-Client-Identifier", OkHttpHelper.MediaTypeFactory.getClientIdentifier())
                .build();
        Response response = null;
        try {
            OkHttpHelper okHttpHelper = httpClient;
            response = okHttpHelper.execute(request);
            ResponseBody body = response.body();
            InputStream byteStream = body.byteStream();
            saveStream(byteStream, pdfFileName);
            return -1;
        } finally {
            // The response is closed whether or not saving the body succeeds.
            VtFileUtils.closeQuietly((Closeable) response);
        }
    }

    private final void saveStream(InputStream stream, String fileName) throws IOException {
        File file = new File(storageDir, fileName);
        // A directory that cannot be created is only logged; the write below still runs, and
        // FileOutputStream then fails with FileNotFoundException.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            Log.e(TAG, "failed to create storage directory");
            AppLogger appLogger = AppLogger.INSTANCE;
            String str = TAG;
            appLogger.logError(str, "failed to create storage directory");
        }
        OutputStream outputStream = new FileOutputStream(file);
        try {
            // Copies in 8 KiB chunks until the input ends. The output file is closed even if
            // copying fails, but the input stream is not closed here.
            ByteStreamsKt.copyTo(stream, outputStream, 8 * 1024);
        } finally {
            outputStream.close();
        }
    }
}
