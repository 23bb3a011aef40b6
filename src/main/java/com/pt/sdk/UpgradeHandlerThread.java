/*
 * Runs a firmware upgrade of a connected tracker as a state machine on its own looper thread.
 * init() posts EV_START, and the handler then asks the device for its status, posts it as
 * telemetry, asks a web service which firmware files to install, downloads each one and streams it
 * to the device in 20-byte frames over the UART binary characteristic. After the last frame of a
 * file it waits for the device's FT_END request; a FILE_OK result moves on to the next file, and
 * any other result, a timeout or an event arriving in the wrong state ends the run through
 * failed(). Progress, completion and errors are reported both as a system notification and as
 * local broadcasts. Every ending path calls quit(), so an instance serves a single run.
 */
package com.pt.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.request.FileTransferStart;
import com.pt.sdk.request.FileUpdateEventHandler;
import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.AwsClient;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.FtpClient;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;
import com.pt.ws.VersionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeHandlerThread extends HandlerThread {
    /**
     * Events posted to mHandler; handleMessage checks mState for each one except EV_FILE_PUSH and
     * EV_CANCEL, which are acted on in any state.
     */
    public static final int
            EV_START = 0,
            EV_DS_RCVD = 1,
            EV_FW_RCVD = 2,
            EV_FILE_RCVD = 3,
            EV_FILE_PUSH = 4,
            EV_FILE_PUSHED = 5,
            EV_CANCEL = 6,
            EV_EOU = 7,
            EV_TIMEOUT = 10,
            EV_UPGRADE_NOT_REQUIRED = 11;

    /**
     * ST_DS_RX is set before the status request, ST_FW_RX before the firmware lookup, ST_FILE_RX
     * before a download and ST_FILE_PUSH before a file is sent; every ending path returns to
     * ST_IDLE.
     */
    public static final int
            ST_IDLE = 100,
            ST_DS_RX = 101,
            ST_FW_RX = 102,
            ST_FILE_RX = 103,
            ST_FILE_PUSH = 104;

    /**
     * Milliseconds to wait after the last frame of a file for the device's FT_END answer before
     * EV_TIMEOUT fails the run.
     */
    private static final long RFE_WAIT_TO = 15000L;

    public static final int NOTI_ID = 1;
    public static final String TAG = "PT";

    public Handler mHandler = null;
    public int mProgress = 0;
    protected int mState = ST_IDLE;

    VersionInfo mMainVI = null;          // Main firmware version
    VersionInfo mBLEVI = null;           // BLE firmware version

    ArrayList<Firmware> mFileList = new ArrayList<>(); // List of files to be updated
    /**
     * Index in mFileList of the file being downloaded or pushed; it only advances on
     * EV_FILE_PUSHED after a FILE_OK answer.
     */
    int mFilePos = 0;

    /**
     * Bytes of the current file, set by download() or init(name, type, content) and read frame by
     * frame by pushContent().
     */
    byte[] mFileContent = null;

    /**
     * mIsCanceled is set by cancel() and mIsAborted by a non-OK FT_END status; either one stops
     * pushContent from sending more frames, and mIsCanceled also suppresses the completed and
     * not-required broadcasts.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted  = false;

    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    /**
     * Status returned by GetDeviceStatus, or null when that request failed; it is handed to the
     * telemetry post.
     */
    BaseStatus mLastStatus = null;

    /**
     * Milliseconds slept once every four frames in pushContent; 0 disables the pause; set by
     * initThrottle().
     */
    Integer mThrottleValue = 0;

    /**
     * start() runs before getLooper() because the handler must be bound to this thread's looper;
     * all events are then handled one at a time, in order, on that thread.
     */
    UpgradeHandlerThread(TrackerService svc) {
        super("UpgradeHandlerThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        start();
        Log.i(TAG, "UHT: Starting ...");

        Context context = TrackerService.getInstance().mUartService.getApplicationContext();

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mProgress = 0;

        // Process requests
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case EV_START:
                        // A second EV_START during a run is rejected with failed(-8), which also
                        // stops the run in progress.
                        if(mState == ST_IDLE) getDeviceStatus();
                        else failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        break;
                    case EV_DS_RCVD:
                        if (mState == ST_DS_RX) {
                            // Telemetry is posted even when mLastStatus is null, because the
                            // status request's error path also sends EV_DS_RCVD.
                            TelemeteryMgt.post(TrackerService.getInstance().mUart.mBluetoothDeviceAddress, mLastStatus, TrackerService.getInstance().mModel.mDevInfo);
                            getFirmware();
                        }
                        else failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        break;
                    case EV_UPGRADE_NOT_REQUIRED:
                        if (mState == ST_FW_RX) notRequired();
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                            failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        }
                        break;
                    case EV_FW_RCVD:
                        if(mState == ST_FW_RX) {
                            mState = ST_FILE_RX;
                            if(mFilePos < mFileList.size()) {
                                Firmware f = mFileList.get(mFilePos);
                                download(f);
                            }
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                            failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        }
                        break;
                    case EV_FILE_RCVD:
                        if(mState == ST_FILE_RX) {
                            mState = ST_FILE_PUSH;
                            Firmware f = mFileList.get(mFilePos);
                            push(f, mFileContent);
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                            failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        }
                        break;
                    // Each EV_FILE_PUSH sends exactly one frame and pushContent re-posts it, so
                    // cancel, timeout and FT_END messages queued meanwhile are handled between
                    // frames.
                    case EV_FILE_PUSH: pushContent(mFileContent); break;
                    case EV_FILE_PUSHED:
                        if(mState == ST_FILE_PUSH) {
                            // With two files: after the first file's FILE_OK, mFilePos becomes 1,
                            // the state goes back to ST_FILE_RX and EV_FILE_PUSHED is re-posted,
                            // and the ST_FILE_RX branch below then downloads the second file;
                            // after the second file, mFilePos is 2 and EV_EOU completes the run.
                            ++mFilePos;
                            if(mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            }
                            else mHandler.sendEmptyMessage(EV_EOU);
                        }
                        else if(mState == ST_FILE_RX) {
                            if(mFilePos < mFileList.size()) {
                                Firmware f = mFileList.get(mFilePos);
                                download(f);
                            }
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                            failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        }
                        break;
                    case EV_TIMEOUT:
                        // EV_TIMEOUT only arrives when FT_END did not come within RFE_WAIT_TO,
                        // because mFileCompletionHandler removes it when the answer arrives.
                        if(mState == ST_FILE_PUSH) failed(8, "No file ack from device");
                        break;
                    case EV_CANCEL:
                        Log.i(TAG, "UHT: Cancel, State:"+mState);
                        // When the event comes from cancel(), mIsCanceled is already set, so
                        // complete() skips the completed broadcast.
                        complete();
                        break;
                    case EV_EOU:
                        if(mState == ST_FILE_PUSH) {
                            Log.i(TAG, "UHT: EOU");
                            complete();
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                            failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
                        }
                        break;
                    default:
                        Log.w(TAG, "UHT: Unhandled: State: "+mState+", Event: "+msg.what);
                        break;
                }
            }
        };
    }

    void getDeviceStatus() {
        Log.i(TAG, "UHT: Get Device Status ");
        mState = ST_DS_RX;
        // Both callbacks post EV_DS_RCVD, so a failed or unanswered status request (500 ms wait)
        // still lets the run go on to the firmware lookup.
        TrackerService.getInstance().sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus s) {
                mLastStatus = s;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }

            @Override
            public void onError(Context context) {
                mLastStatus = null;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }
        }, 500);
    }

    void getFirmware() {
        Log.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;

        // Each required device-info field is checked in turn; the first one missing ends the run
        // with code 3 before any lookup is made.
        if( TrackerService.getInstance().getDeviceInfo() == null) {
            failed(3, "Device information is not available.");
            return;
        }

        if( TrackerService.getInstance().getDeviceInfo().product == null ) {
            failed(3, "Device information: missing product name");
            return;
        }

        if( TrackerService.getInstance().getDeviceInfo().SN == null ) {
            failed(3, "Device information: missing serial");
            return;
        }

        if( TrackerService.getInstance().getDeviceInfo().mvi == null ) {
            failed(3, "Device information: missing mvi");
            return;
        }

        if( TrackerService.getInstance().getDeviceInfo().bvi == null ) {
            failed(3, "Device information: missing bvi");
            return;
        }

        mMainVI = TrackerService.getInstance().getDeviceInfo().mvi;
        mBLEVI = TrackerService.getInstance().getDeviceInfo().bvi;

        Log.i(TAG,"Main Version Info:"+mMainVI.text+","+mMainVI.level);
        Log.i(TAG,"BLE Version Info:"+mBLEVI.text+","+mBLEVI.level);

        PtError err = new PtError();
        List<Firmware> vil = null;

        // Devices whose Bluetooth name starts with "HOS" are looked up through CHFirmwareMgt, and
        // all others through FirmwareMgt, which also takes the Bluetooth address. A null list
        // means a service error described in err, and an empty list means there is nothing to
        // install.
        if(TrackerService.getInstance().getDevice().getName().startsWith("HOS"))
             vil = CHFirmwareMgt.get(TrackerService.getInstance().getDeviceInfo(), err);
        else vil = FirmwareMgt.get(TrackerService.getInstance().mUart.mBluetoothDeviceAddress, TrackerService.getInstance().getDeviceInfo(), err);

        if(vil == null) {
            failed(6, err.toString());
            Log.w(TAG, "PT WS Error: "+err.toString());
        }
        else if(vil.isEmpty())
            mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
        else {
            for (Firmware f : vil) {
                Log.d(TAG, "Model:" + f.model + "," + f.versionLabel + "," + f.versionLevel + "," + f.url);
                // Files are appended in the service's order, and mFilePos, 0 in a new instance,
                // walks them in that order.
                mFileList.add(f);
            }
            mHandler.sendEmptyMessage(EV_FW_RCVD);
        }
    }

    void download(Firmware f) {
        Log.i(TAG, "UHT: download: " + f.url);

        String fn = null;
        byte[] buf = null;
        Uri uri = null;
        PtError err = new PtError();

        if( f.url.startsWith("ftp") ) {
            uri = Uri.parse(f.url);
            fn = uri.getLastPathSegment();
            FtpClient fc = new FtpClient();
            buf = fc.getFile(f.url, err);       // get firmware file
        }
        else {
            uri = Uri.parse("http://" + f.url);
            if(!uri.isAbsolute()) {
                failed(6, "Firmware downloaded failed:malformed url");
                return;
            }
            fn = uri.getLastPathSegment();
            AwsClient c = new AwsClient();
            buf = c.getFile(f.url, err);        // get firmware file
        }

        // A null or empty buffer counts as a failure and is reported with err's text; the
        // EV_FILE_RCVD message is posted only while the thread is still running.
        if ((buf != null) && (buf.length > 0)) {
            mFileContent = buf;
            if (isAlive()) mHandler.sendEmptyMessage(EV_FILE_RCVD);
        }
        else {
            failed(6, "Downloaded failed:" + err.toString());
            return;
        }

        mBuilder.setContentTitle("Update")
                .setContentText("Download " + fn + "...")
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());
    }

    /**
     * Resets the frame counters so the file is sent from byte 0, then sends FileTransferStart with
     * the file type, name and size. A zero status from the device starts pushContent; any other
     * status, or no answer within 2 s, fails the run.
     */
    public void push(Firmware f, final byte[] data) {
        Log.i(TAG, "UHT: push: " + f.url + " of size: " + data.length);
        Log.d(TAG, "UHT: push: Thread:" + Thread.currentThread().getName());

        final Uri uri = Uri.parse("http://" + f.url);
        final String fn = uri.getLastPathSegment();
        mBuilder.setContentTitle("Update")
                .setContentText("Copying "+fn+"...")
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());

        // Each file is sent from its beginning
        mSendleft = 0;
        mIndex= 0;
        mSeq = 0;
        mNseq = 0;

        int sz = data.length;
        FileTransferStart req = new FileTransferStart(Long.toString(f.type), fn, sz);

        TrackerService.getInstance().sendRequest(req, new StatusHandler(){
            @Override public void onRecv(Context c, BaseStatus s) {
                Log.d(TAG, "UHT: onRecv: SFS");
                if(s.getCode() == 0)
                    pushContent(data);
                else
                    failed(6, "SFS status:" + s.getCode());
            }
            @Override public void onError(Context c) { failed(8, "SFS timeout!"); }
        }, 2 * 1000);
    }
    public byte[] pull(int id) { return null; }

    int mSendleft = 0;
    int mIndex= 0;
    int mSeq = 0;
    int mNseq = 0;

    /**
     * Sends the frame at mIndex and re-posts EV_FILE_PUSH for the next one, so a file of n bytes
     * takes ceil(n/19) messages. For 50 bytes the frames carry bytes 0–18, 19–37 and 38–49, the
     * last with the end flag and 12 data bytes; mIndex then reaches 57, which takes the second
     * branch and starts the acknowledgement timeout.
     */
    void pushContent(final byte[] content) {
        int tot = content.length;

        if ((mIndex < tot)&&(!mIsCanceled)&&(!mIsAborted)) {

            if(isInterrupted()) {
                Log.w(TAG, "UHT: interupted");
                return;
            }

            boolean eou = true;

            // A frame holds one header byte and at most 19 data bytes; the end flag is set only on
            // the frame that carries the remaining bytes.
            mSendleft = tot - mIndex;
            if (mSendleft > 19) {
                mSendleft = 19;
                eou = false;
            }

            // The sequence number cycles through 0–3 to fit two header bits, and mNseq cycles
            // through 0–9 so that progress is reported every tenth frame.
            mSeq %= 4;
            mNseq %= 10;

            // The frame is always 20 bytes; on the last frame the bytes after the data stay zero,
            // and the header's size field tells how many are valid.
            byte[] fr = new byte[20];
            // Header layout is bit 7 for the end flag, bits 5–6 for the sequence and bits 0–4 for
            // the size. A middle frame with sequence 2 and 19 bytes gives 0x40|0x13 = 0x53, and a
            // last frame with sequence 1 and 12 bytes gives 0x80|0x20|0x0C = 0xAC.
            fr[0] = getFrameHdr(eou, mSeq++, mSendleft);
            System.arraycopy(Arrays.copyOfRange(content, mIndex, mIndex+mSendleft), 0, fr, 1, mSendleft);
            if(!TrackerService.getInstance().mUart.writeRXBinCharacteristicSync(fr)) {
                failed(6, "Write error");
                return;
            }

            if(mNseq == 0) {
                mBuilder.setProgress(tot, mIndex, false);
                mNotifyManager.notify(NOTI_ID, mBuilder.build());
                // The percentage uses float math, so mIndex 190 of 1000 bytes reports 19.
                emitProgressNotifications((int) (mIndex * 100.0F / tot));
            }
            ++mNseq;

            if(mThrottleValue > 0) {
                try {
                    // mSeq is 1 here right after a frame with sequence 0, so the pause happens
                    // once every four frames.
                    if(mSeq == 1) Thread.sleep(mThrottleValue);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            // mIndex advances by 19 even on the last frame, so it can pass tot, which is why the
            // check below uses >=.
            mIndex += 19;

            if((!mIsCanceled) && (!mIsAborted))
                mHandler.sendEmptyMessage(EV_FILE_PUSH);
        }

        else if ((mIndex >= tot)&&(!mIsCanceled)&&(!mIsAborted)) {
            mBuilder.setProgress(tot, tot, false);
            mNotifyManager.notify(NOTI_ID, mBuilder.build());
            emitProgressNotifications(100);

            Log.i(TAG, "UHT: File pushed. wait for acknowledgement ...");
            // The pending EV_TIMEOUT is removed by mFileCompletionHandler when the device's FT_END
            // arrives.
            mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RFE_WAIT_TO); // Wait for acknowledgement
        }

        else  Log.e(TAG, "UHT: >>>>>>");
    }

    /**
     * Starts a full run by registering mFileCompletionHandler for the device's FT_END request,
     * posting EV_START and setting the throttle. The thread must still be in ST_IDLE, or EV_START
     * fails the run.
     */
    public void init() {
        mIsAborted  = false;
        mIsCanceled = false;

        mProgress = 0;
        mSendleft = 0;
        mIndex= 0;
        mSeq = 0;
        mNseq = 0;

        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, mFileCompletionHandler);
        mHandler.sendEmptyMessage(EV_START);

        mBuilder.setContentTitle("Update")
                .setContentText("Download in progress ...")
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());
        emitNotifications("com.pt.FUP.ACTION_UPLOAD_PROGRESS");

        initThrottle();
    }

    /**
     * Pushes a given file directly and skips the status and firmware lookup. It queues one
     * Firmware entry whose URL is "/"+name so that push() can take the file name from it, and it
     * sets ST_FILE_RX before posting EV_FILE_RCVD.
     */
    public void init(String name, Long type, byte[] content) {
        mIsAborted  = false;
        mIsCanceled = false;

        mProgress = 0;
        mSendleft = 0;
        mIndex= 0;
        mSeq = 0;
        mNseq = 0;

        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, mFileCompletionHandler);

        mFileContent = content;
        Firmware f = new Firmware();
        f.type = type;
        f.url = "/"+name;

        mFileList.add(f);
        mState = UpgradeHandlerThread.ST_FILE_RX;
        mHandler.sendEmptyMessage(UpgradeHandlerThread.EV_FILE_RCVD);

        mBuilder.setContentTitle("Update")
                .setContentText("Recieved "+name+".")
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());

        initThrottle();
    }

    /**
     * Unregisters the FT_END handler, sets mIsCanceled so pushContent stops sending, interrupts
     * the thread, and posts EV_CANCEL if the thread is still running.
     */
    public void cancel() {
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);

        mIsCanceled = true;
        interrupt();
        if(this.isAlive()) mHandler.sendEmptyMessage(UpgradeHandlerThread.EV_CANCEL);
        Log.d(TAG, "UHT: canceled.");
    }

    /**
     * Handles the device's FT_END request after a file. It removes the pending EV_TIMEOUT, then
     * either moves on with EV_FILE_PUSHED on FILE_OK or fails the run and sets mIsAborted.
     */
    RequestHandler mFileCompletionHandler = new RequestHandler() {
        @Override
        public void onRecv(Context c, BaseRequest r) {
            FileUpdateEventHandler h = new FileUpdateEventHandler(r);
            FileUpdateEventHandler.FUP_STATUS s = h.getUpdateStatus();

            Log.i(TAG, "UHT: $RFE, status=" + r.getValue(BaseRequest.Key.fus));

            mHandler.removeMessages(EV_TIMEOUT);
            if (s == FileUpdateEventHandler.FUP_STATUS.FILE_OK) mHandler.sendEmptyMessage(EV_FILE_PUSHED);
            else {
                failed(6, "Device upgrade status: " + s);
                mIsAborted = true;
            }
        }
    };

    /**
     * Common end on error: it unregisters the FT_END handler, broadcasts ACTION_UPLOAD_FAILED with
     * the code and cause, removes the notification, quits the looper so later events are not
     * handled, and clears the file list and content.
     */
    void failed(Integer aEv, String aMsg) {
        Log.w(TAG, "UHT: Failed, Error:" + aEv + ", cause:" + aMsg);

        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);

        emitErrorNotification(aEv, aMsg);

        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
    }

    /**
     * Ends a finished or canceled run; the completed broadcast goes out only if cancel() was not
     * called.
     */
    void complete() {
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);

        if(!mIsCanceled) emitNotifications("com.pt.FUP.ACTION_UPLOAD_COMPLETED");
        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
        Log.i(TAG, "UHT: completed.");
    }

    /**
     * Ends a run whose lookup returned no files, broadcasting ACTION_UPGRADE_NOT_REQUIRED unless
     * the run was canceled.
     */
    void notRequired() {
        if(!mIsCanceled) emitNotifications("com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED");
        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
        Log.i(TAG, "UHT: Update not required.");
    }

    private void emitNotifications(String aEvent) {
        Intent i = new Intent(aEvent);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Sent every tenth frame and once with 100 at the end of each file, with the percentage in the
     * "progress" extra.
     */
    private void emitProgressNotifications(Integer aProgress) {
        Intent i = new Intent("com.pt.FUP.ACTION_UPLOAD_PROGRESS");
        i.putExtra("progress", aProgress);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i);
    }

    private void emitErrorNotification(Integer aEv, String aMsg) {
        Intent i = new Intent("com.pt.FUP.ACTION_UPLOAD_FAILED");
        i.putExtra("errorCode", aEv);
        i.putExtra("errorCause", aMsg);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Reads a pause from Configuration only on API 19 and lower or on API 21 and 22; on other
     * versions mThrottleValue keeps its current value, which is 0 in a new instance.
     */
    void initThrottle() {
        if(Build.VERSION.SDK_INT<=19)
            mThrottleValue = Configuration.mIntProps.get("uart.kk.throttle");
        else if(Build.VERSION.SDK_INT==21||Build.VERSION.SDK_INT==22)
            mThrottleValue = Configuration.mIntProps.get("uart.lp.throttle");
        Log.i(TAG, "UHT: Throttle set for:" + mThrottleValue);
    }

    // ************** helpers methods *****************
    byte getFrameHdr(boolean eou, int seq, int sz) { return (byte)((eou ? 0x80 : 0x00) | (seq << 5) | sz);}


}
