/*
 * Returns the PDF of a certified daily log for the date in the request's CL_DATE extra. handle
 * parses the date, then rejects future dates (code 80) and uncertified dailies (code 81). It
 * either broadcasts an existing file at once or hands the request to
 * CertifiedLogPdfGeneratorActivity. The success reply is built by broadcastCertifiedLogPdf on the
 * public Companion field.
 */
package com.solnonia.hos_integration.receivers;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos_integration.driverlogs.CertifiedLogPdfGeneratorActivity;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.File;

import org.joda.time.LocalDate;
import org.joda.time.ReadablePartial;

public final class CertifiedLogPdfReceiver extends AbstractReceiver {

    public static final CertifiedLogPdfReceiver.Companion Companion = new CertifiedLogPdfReceiver.Companion();
    private final String TAG = CertifiedLogPdfReceiver.class.getSimpleName();

    public void handle() {
        LocalDate certifiedLogDate = parseCertifiedLogDate();
        // A null date means parsing has already sent its failure, so nothing more is broadcast
        // here.
        if (!isAuthenticated() || certifiedLogDate == null) {
            return;
        }

        // A date after today fails; today's date itself passes.
        if (certifiedLogDate.compareTo((ReadablePartial) LocalDate.now()) > 0) {
            sendFailure(80, "Log with date ['" + certifiedLogDate.toString() + "'] was not yet exists");
            return;
        }

        IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(certifiedLogDate);
        if (!driverDaily.isCertified()) {
            sendFailure(81, "Log was not yet certified, cannot retrieve its pdf report");
            return;
        }

        File logFile = new File(VtFileUtils.getStorageDir(getContext()), VtFileUtils.getDotLogFileName(driverDaily));
        // When no file exists yet, the generator activity receives the request's action and all
        // its extras, so it has the same CL_DATE and REQUEST_CODE to work from.
        if (logFile.exists()) {
            Companion.broadcastCertifiedLogPdf(getContext(), getIntent(), logFile, certifiedLogDate);
        } else {
            Intent intent = new Intent(getContext(), CertifiedLogPdfGeneratorActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
            // The new-task flag lets the activity start from a context that is not itself an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            getContext().startActivity(intent);
        }

    }

    public CertifiedLogPdfReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    private final LocalDate parseCertifiedLogDate() {
        LocalDate date;
        try {
            // Any parse failure is reported with code 80 and the exception message, or with an
            // empty description when the message is null.
            date = LocalDate.parse(getIntent().getStringExtra("CL_DATE"));
        } catch (Exception e) {
            String message = e.getMessage();
            sendFailure(80, message != null ? message : "");
            date = null;
        }
        return date;
    }

    public static final class Companion {
        private Companion() {
        }

        public final void broadcastCertifiedLogPdf(Context context, Intent request, File certifiedLogPdf, LocalDate certifiedLogDate) {
            Uri fileUri = VtFileUtils.getFileUri(context, certifiedLogPdf);
            Intent broadcastIntent = new Intent(request.getAction() + "_RESULT");
            broadcastIntent.putExtra("REQUEST_CODE", request.getIntExtra("REQUEST_CODE", -1));
            broadcastIntent.putExtra("RESULT_CODE", -1);
            // The URI is placed in ClipData so that FLAG_GRANT_READ_URI_PERMISSION grants read
            // access to it; the same URI is also sent as the HOS_EXTRA_CL_PDF_FILE extra.
            broadcastIntent.setClipData(ClipData.newRawUri("", fileUri));
            broadcastIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            broadcastIntent.putExtra("CL_DATE", certifiedLogDate.toString());
            broadcastIntent.putExtra("HOS_EXTRA_CL_PDF_FILE", (Parcelable) fileUri);

            context.sendBroadcast(broadcastIntent);
        }

    }
}
