/*
 * Produces a PDF for one Dvir on a background AsyncTask and reports the outcome to a PdfListener.
 * Callers create the fragment with newInstance, call setDvir and setListener, then call
 * startGeneration. The task shows a progress dialog, builds the report either on the device or
 * through a server round trip, and maps the result to onPdfGenerated or onPdfFailed. The fragment
 * is retained across configuration changes, so the task and dialog survive recreation.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exceptions.SolnoNiaException;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseUserFragment;
import com.solnonia.vtlib.util.VtFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DvirPdfDialogFragment extends BaseUserFragment {
   private final String tag;
   private DvirPdfDialogFragment.PdfListener listener;
   private Dvir dvir;
   private PdfServerClient pdfUtil;
   private ProgressDialogFragment progressDialog;
   private AssetManager equipmentUtil;
   /**
    * Set false when a task starts and true once its result has been handled; onResume uses it to
    * close a progress dialog that was left open.
    */
   private boolean generated;
   private AccountGeneral accountGeneral;
   private PdfGenerationTask generateTask;
   public static final DvirPdfDialogFragment.Companion Companion = new DvirPdfDialogFragment.Companion();

   public final boolean isTaskRunning() {
      // Without a task the status is null, which never equals RUNNING, so this returns false until
      // startGeneration has run.
      return (this.generateTask != null ? this.generateTask.getStatus() : null) == AsyncTask.Status.RUNNING;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Reuses a progress dialog already registered under the tag ProgressDialog, such as one
      // shown before the activity was recreated, instead of creating a second one.
      ProgressDialogFragment dialog = (ProgressDialogFragment)this.requireFragmentManager().findFragmentByTag("ProgressDialog");
      if (dialog == null) {
         dialog = ProgressDialogFragment.newInstance(null, this.getString(R.string.generating_pdf_ellipsis), false);
      }

      this.progressDialog = dialog;
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Keeps this instance, together with its task and dialog, across configuration changes
      // instead of recreating it.
      this.setRetainInstance(true);
      this.accountGeneral = this.getAppComponent().getAccountGeneral();
      this.equipmentUtil = this.getAppComponent().getEquipmentUtil();
      this.pdfUtil = this.getAppComponent().getPdfUtil();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      this.setTargetFragment(null, -1);
   }

   public final void setListener(DvirPdfDialogFragment.PdfListener listener) {
      this.listener = listener;
   }

   public final DvirPdfDialogFragment setDvir(Dvir dvir) {
      this.dvir = dvir;
      return this;
   }

   /**
    * Requires setDvir first, because doInBackground reads the dvir's start time before its try
    * block, so a null dvir fails outside the error handling. Each call replaces generateTask with
    * a fresh task.
    */
   public final void startGeneration() {
      this.generateTask = this.new PdfGenerationTask();
      this.generateTask.execute(new Void[0]);
   }

   @Override
   public void onResume() {
      super.onResume();
      if (this.generated) {
         // A task that finished may have tried to dismiss the dialog while the fragment was not
         // resumed; this retries the dismissal on return.
         this.progressDialog.dismissIfResumed();
      }
   }

   public DvirPdfDialogFragment() {
      this.tag = DvirPdfDialogFragment.class.getSimpleName();
   }

   private final class PdfGenerationTask extends AsyncTask<Void, Void, Integer> {
      private String pdfFileName;

      public PdfGenerationTask() {
      }

      @Override
      protected void onPreExecute() {
         // Resetting the flag keeps onResume from dismissing the new dialog early.
         generated = false;
         progressDialog.showDialog(DvirPdfDialogFragment.this.getFragmentManager());
      }

      @Override
      protected Integer doInBackground(Void... params) {
         IDriverDaily driverDaily = DvirPdfDialogFragment.this.getHosAlg().getDailyAt(dvir.getStartTime());
         List<Dvir> dvirs = new ArrayList<>();
         dvirs.add(dvir);
         // The file name is fixed before the branch so the legacy path can pass it to the
         // download.
         this.pdfFileName = VtFileUtils.getDvirFileName(DvirPdfDialogFragment.this.getUserSession().getAccountName(), dvir);

         try {
            // API 19+ builds the report on the device; older versions go through the PDF service.
            return Build.VERSION.SDK_INT >= 19 ? this.generateModern(driverDaily, dvirs) : this.generateLegacy(driverDaily, dvirs);
         } catch (SolnoNiaException e) {
            Log.e(tag, "PDF Generation Failed", e);
            Crashlytics.logException(new VtReportErrorException(tag + ": PDF Generation Failed", e));
            AppLogger.ErrorReporter.report(e);
         } catch (IOException e) {
            Log.e(tag, "PDF Generation Failed", e);
            Crashlytics.logException(new VtReportErrorException(tag + ": PDF Generation Failed", e));
            AppLogger.ErrorReporter.report(e);
         } catch (NullPointerException e) {
            Log.e(tag, "PDF Generation Failed", e);
            Crashlytics.logException(new VtReportErrorException(tag + ": PDF Generation Failed", e));
            AppLogger.ErrorReporter.report(e);
         }

         // Reached only after a caught exception; 0 is not -1, so onPostExecute treats it as a
         // failure. Other runtime exceptions are not caught here.
         return 0;
      }

      private final int generateLegacy(IDriverDaily driverDaily, List<Dvir> dvirs) throws IOException {
         String pdfAuthCode = accountGeneral.getAccountToken(DvirPdfDialogFragment.this.getUserSession().getAccount());
         String pdf = new PdfInspXmlSerializer(DvirPdfDialogFragment.this.getAppContext(), DvirPdfDialogFragment.this.getUserSession(), equipmentUtil, dvirs, driverDaily, pdfAuthCode, pdfUtil.getCopyright()).serialize();
         Account account = DvirPdfDialogFragment.this.getUserSession().getAccount();
         // The download's integer result becomes the task result, so only -1 counts as success.
         return pdfUtil.downloadPdf(account, pdf, this.pdfFileName);
      }

      private final int generateModern(IDriverDaily driverDaily, List<Dvir> dvirs) throws FileNotFoundException {
         new DvirPdfReport(DvirPdfDialogFragment.this.getAppContext(), driverDaily, dvirs, new PdfPrinter(DvirPdfDialogFragment.this.getAppContext(), null)).prepare();
         // Reaching this line means prepare returned normally, so success is reported; a
         // FileNotFoundException from prepare propagates to doInBackground, which catches it as an
         // IOException.
         return -1;
      }

      private final void showError() {
         String errorMessage = DvirPdfDialogFragment.this.getString(R.string.error_pdf_generation_failed);
         // Shows a dialog only while the fragment is resumed; otherwise it shows a Toast with
         // duration 1, which is Toast.LENGTH_LONG, on the application context.
         if (DvirPdfDialogFragment.this.isResumed()) {
            ErrorMessageDialog.newInstance(errorMessage).show(DvirPdfDialogFragment.this.requireFragmentManager(), "PdfErrorDialog");
         } else {
            Toast.makeText(DvirPdfDialogFragment.this.getAppContext(), errorMessage, 1).show();
         }
      }

      // A result of -1 marks a successfully generated PDF.
      @Override
      protected void onPostExecute(Integer result) {
         // Null or any value other than -1, including 0 from a caught exception, goes to the
         // failure branch.
         if (result != null && result == -1) {
            PdfListener pdfListener = listener;
            if (pdfListener != null) {
               pdfListener.onPdfGenerated(dvir);
            }
         } else {
            this.showError();
            PdfListener pdfListener = listener;
            if (pdfListener != null) {
               pdfListener.onPdfFailed(dvir);
            }
         }

         // The flag is set before dismissing so that, if the fragment is not resumed now, onResume
         // can still close the dialog.
         generated = true;
         progressDialog.dismissIfResumed();
      }
   }

   public interface PdfListener {
      void onPdfGenerated(Dvir dvir);

      void onPdfFailed(Dvir dvir);
   }

   public static DvirPdfDialogFragment newInstance() {
      return Companion.newInstance();
   }

   public static final class Companion {
      private Companion() {
      }

      public final DvirPdfDialogFragment newInstance() {
         DvirPdfDialogFragment dialog = new DvirPdfDialogFragment();
         // An empty arguments bundle is attached at creation.
         dialog.setArguments(new Bundle());
         return dialog;
      }
   }
}
