/*
 * Runs a background looper thread that serializes all traffic with the tracker: callers on any
 * thread post inbound requests and statuses, or outbound frames, as Messages, and the Handler
 * built in the constructor handles them one at a time. Outbound requests are wrapped in ReqTuple
 * and kept in mXmitQueue until a status of the expected type arrives or their timeout message
 * fires. While a write is in progress (mBusy), new frames wait in mPendingXmitQueue, and each
 * finished or dropped write drains one of them. The same thread also steps through the device
 * information characteristic reads and then turns on notifications.
 */
package com.pt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class MsgHandlerThread extends HandlerThread {

    public static final String TAG = "PT";

    /**
     * Message.what codes dispatched by the Handler created in the constructor.
     */
    public static final int MSG_RX_REQ = 1;
    public static final int MSG_RX_STATUS = 2;
    public static final int MSG_TX_REQ = 3;
    public static final int MSG_TX_STATUS = 4;
    public static final int MSG_READ_DIS = 5;
    public static final int MSG_RX_DIS = 6;
    public static final int MSG_ENABLE_NOTI = 7;
    public static final int MSG_DISABLE_NOTI = 8;
    public static final int MSG_XMIT_REQ_TIMEOUT = 10;
    public static final int MSG_XMIT_STATUS_TIMEOUT = 11;
    public static final int MSG_RESET = 12;

    /**
     * Stored as mTimeout of every status tuple built in sendStatus; only the MSG_TX_REQ path
     * schedules a timeout from mTimeout.
     */
    public static final int STATUS_TIME_OUT = 20;

    final Context mContext;

    /**
     * Bound to this thread's looper, so every handleMessage call runs serially on it, and fields
     * touched only there (dis_pos, mLastEvent) are never read or written concurrently.
     */
    Handler mHandler = null;

    // Set while a frame is being written to the tracker
    AtomicBoolean mBusy = new AtomicBoolean();

    // handling inbound requests from Tracker:
    protected BaseRequest mLastEvent = null;
    /**
     * Keyed by request type string; a type with no entry is still processed for events below, just
     * without a callback.
     */
    protected HashMap<String, RequestHandler> mInboundRequests;

    // handling inbound status and its corresponding request:
    protected HashMap<String, StatusHandler> mPendingOutboundRequests;

    /**
     * Index into sDIS_CHARS of the characteristic to read next; advanced by MSG_RX_DIS and set
     * back to 0 once all have been read.
     */
    int dis_pos = 0;
    /**
     * Read in list order: manufacturer name, then model, then firmware revision.
     */
    static protected ArrayList<UUID> sDIS_CHARS = new ArrayList<UUID>();
    static {
        sDIS_CHARS.add(Uart.MAUNF_NAME_CHAR_UUID);
        sDIS_CHARS.add(Uart.MODEL_CHAR_UUID);
        sDIS_CHARS.add(Uart.FW_REV_CHAR_UUID);
    }

    // for request
    static int sHANDLES;
    /**
     * One outbound frame with the status type it expects back, the handler for that status, a
     * timeout in ms and a handle from sHANDLES; mTxTS is set only after a successful write and
     * feeds the elapsed-time logs.
     */
    class ReqTuple {
        public final ControlFrame mFrame;
        public long mTxTS;
        public final String mStatus;
        public final StatusHandler mStatusHandler;
        public final int mTimeout;
        public final Integer handle;

        ReqTuple(ControlFrame frame, String status, StatusHandler handler, int timeout) {
            mStatus = status;
            mFrame = frame;
            mStatusHandler = handler;
            mTimeout = timeout;
            // Class lock because sHANDLES is static and tuples are built on caller threads, so two
            // concurrent constructors must not read the same counter value.
            synchronized (MsgHandlerThread.class) {
                handle = sHANDLES++;
            }
        }

        /**
         * Means same handle
         */
        @Override
        public boolean equals(Object o) {
            // Casting throws ClassCastException for any non-ReqTuple argument; ArrayList.remove on
            // both queues relies on this method to find the tuple.
            ReqTuple other = (ReqTuple)o;
            return this.handle == other.handle;
        }
    }

    /**
     * mXmitQueue holds requests awaiting their status; mPendingXmitQueue holds frames deferred
     * while mBusy was set. Each list is guarded by its own monitor because senders touch them from
     * other threads.
     */
    ArrayList<ReqTuple> mXmitQueue = new ArrayList<>();
    ArrayList<ReqTuple> mPendingXmitQueue = new ArrayList<>();

    public MsgHandlerThread(Context context, TrackerService svc) {
        super("MsgHandlerThread");
        sHANDLES = 0;
        mInboundRequests   = new HashMap<>();
        mPendingOutboundRequests = new HashMap<>();
        mContext = context;
        mBusy.set(false);
        // start() has to come before getLooper(), which returns null for an unstarted thread and
        // otherwise waits until the looper exists.
        start();

        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "MH: Msg:" + msg.what + (mBusy.get() ? ", BUSY" : ", IDLE"));
                switch(msg.what) {
                    case MSG_RX_REQ:
                        // finds the valid handler given the message type
                        // and invoke onRecv
                        final BaseRequest req = (BaseRequest)msg.obj;
                        // Callback first, so a handler sees the event before mLastEvent is
                        // replaced and before any sync is issued.
                        RequestHandler handler = mInboundRequests.get(req.mType);
                        if (handler != null) {
                            handler.onRecv(mContext, req);
                        }
                        // retains the last event for future inquiry.
                        if (req.mType.equals(BaseRequest.Type.EVENT.value())) {
                            mLastEvent = req;

                            //Ignore event if Tracker is disconnected
                            if(!TrackerService.getInstance().isConnected()) {
                                Log.w(TAG, "MH: Ignore event, Tracker is disconnected!");
                                break;
                            }
                            // For power on event or ble on event, issue a sync command
                            // to Tracker
                            EventParam eventIndex = EventParam.fromString(req.getValue(BaseRequest.Key.EVENT));
                            // Only power-on and BLE-on events trigger a sync; every other event id
                            // is just recorded.
                            if(eventIndex == EventParam.EV_POWER_ON || eventIndex == EventParam.EV_BLE_ON) {
                                TrackerService.getInstance().mUart.sync();
                            }
                        }
                        break;

                    case MSG_RX_STATUS:
                        final BaseStatus sts = (BaseStatus)msg.obj;
                        ReqTuple rt = null;
                        synchronized (mXmitQueue) {
                            // Matching is by status type alone and takes the first hit in
                            // insertion order, so with two outstanding requests expecting the same
                            // status, the older one receives the first reply.
                            for (ReqTuple candidate : mXmitQueue) {
                                if (candidate.mStatus.equals(sts.mType)) {
                                    rt = candidate;
                                    break;
                                }
                            }
                        }
                        if (rt != null) {
                            Log.i(TAG, "MH: --- Rx status:" + sts.mType + ", " + (System.currentTimeMillis() - rt.mTxTS) + "ms");

                            synchronized (mXmitQueue) {
                                mXmitQueue.remove(rt);
                            }
                            Log.d(TAG, "MH: Remove RT w/handle " + rt.handle);
                            // Cancels this tuple's pending timeout so that onError is not called
                            // after onRecv has already been delivered.
                            mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT, rt);

                            if (rt.mStatusHandler != null) {
                                rt.mStatusHandler.onRecv(mContext, sts);
                            }
                        } else {
                            // In the case of timeout, a Request can be thrown out
                            // of the window, and could arised unexpected status.
                            Log.w(TAG, "MH: -?- Rx stale status:" + sts.mType);
                        }
                        break;

                    case MSG_TX_REQ:
                        ReqTuple rt2 = (ReqTuple)msg.obj;
                        String sending = rt2.mFrame.mType;
                        // On a disconnected link the frame is not written; the queue still
                        // advances, and an immediate timeout message removes the tuple from
                        // mXmitQueue and calls the status handler's onError.
                        if (!TrackerService.getInstance().mUart.isConnected()) {
                            Log.i(TAG, "MH: *** " + sending + " dropped!.");
                            Log.d(TAG, "MH: after sending" + sending + ", TX Q ="+ mPendingXmitQueue.size());
                            if (mPendingXmitQueue.size() > 0) {
                                _sendNext(mPendingXmitQueue.remove(0));
                            }

                            Message xts = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt2);
                            mHandler.sendMessage(xts);
                        } else {
                            // mBusy is raised for the length of the write so that senders on other
                            // threads defer into mPendingXmitQueue instead of posting.
                            mBusy.set(true);
                            boolean ret = TrackerService.getInstance().writeControlData(rt2.mFrame.toBytes());
                            // Clearing busy under the pending-queue lock means any sender that saw
                            // busy has finished adding its frame, so the size check below sees it.
                            synchronized (mPendingXmitQueue) {
                                mBusy.set(false);
                            }
                            if (ret) {
                                Log.i(TAG, "MH: +++ " + sending + " req xmitted.");
                                rt2.mTxTS = System.currentTimeMillis();
                                // A timeout of 0 or less schedules nothing, and the tuple stays in
                                // mXmitQueue until its status arrives or cancelAllRequests runs.
                                if (rt2.mTimeout > 0) {
                                    Message xts = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt2);
                                    mHandler.sendMessageDelayed(xts, rt2.mTimeout);
                                }
                                // send the remaining:
                                Log.d(TAG, "MH: after sending " + sending + ", Q =" + mPendingXmitQueue.size());
                                if (mPendingXmitQueue.size() > 0) {
                                    // Only one deferred frame is released per successful write;
                                    // its own write then releases the next, so the queue empties
                                    // one frame at a time.
                                    _sendNext(mPendingXmitQueue.remove(0));
                                }
                            }
                            else {
                                // Retry
                                Log.i(TAG, "MH: *** retry " + sending);
                                Message retry = mHandler.obtainMessage(MSG_TX_REQ, rt2);
                                // A failed write is reposted after 40 ms with no retry limit while
                                // the link stays connected; deferred frames wait behind it.
                                mHandler.sendMessageDelayed(retry, 40);
                            }
                        }
                        break;

                    case MSG_TX_STATUS:
                        ReqTuple rt3 = (ReqTuple)msg.obj;
                        sending = rt3.mFrame.mType;
                        // A dropped status schedules no timeout, since no reply is tracked for
                        // statuses.
                        if (!TrackerService.getInstance().mUart.isConnected()) {
                            Log.i(TAG, "MH: *** " + sending + " dropped!.");
                            Log.d(TAG, "MH: after sending" + sending + ", TX Q ="+ mPendingXmitQueue.size());
                            if (mPendingXmitQueue.size() > 0) {
                                _sendNext(mPendingXmitQueue.remove(0));
                            }
                        } else {
                            mBusy.set(true);
                            boolean ret = TrackerService.getInstance().writeControlData(rt3.mFrame.toBytes());
                            synchronized (mPendingXmitQueue) {
                                mBusy.set(false);
                            }
                            if (ret) {
                                Log.i(TAG, "MH: +++ " + sending + " status xmitted.");
                                Log.d(TAG, "MH: after sending" + sending + ", TX Q ="+ mPendingXmitQueue.size());
                                // send the remaining:
                                if (mPendingXmitQueue.size() > 0) {
                                    _sendNext(mPendingXmitQueue.remove(0));
                                }
                            }
                            else {
                                // Retry
                                Log.i(TAG, "MH: *** retry " + sending);
                                Message retry = mHandler.obtainMessage(MSG_TX_STATUS, rt3);
                                mHandler.sendMessageDelayed(retry, 40);
                            }
                        }
                        break;

                    case MSG_READ_DIS:
                        if(!TrackerService.getInstance().isConnected()) {
                            Log.w(TAG, "MH: Ignore READ_DIS, Tracker is disconnected!");
                            break;
                        }
                        // With three entries: dis_pos 0 reads the manufacturer name, each
                        // MSG_RX_DIS advances to 1 and then 2, and at 3 the index resets and
                        // notifications are enabled.
                        if (dis_pos < sDIS_CHARS.size()) {
                            TrackerService.getInstance().readCharacteristics(Uart.DIS_UUID, sDIS_CHARS.get(dis_pos));
                        } else {
                            dis_pos = 0;
                            this.sendEmptyMessage(MSG_ENABLE_NOTI);
                        }
                        break;

                    case MSG_RX_DIS:
                        // Posted by onRxChar after each characteristic result; advances and
                        // requests the next read.
                        dis_pos++;
                        this.sendEmptyMessage(MSG_READ_DIS);
                        break;

                    case MSG_ENABLE_NOTI:
                        if(TrackerService.getInstance().isConnected()) {
                            TrackerService.getInstance().setTXNotification(true);
                        }
                        break;

                    case MSG_DISABLE_NOTI:
                        if(TrackerService.getInstance().isConnected()) {
                            TrackerService.getInstance().setTXNotification(false);
                        }
                        break;

                    case MSG_XMIT_REQ_TIMEOUT:
                        // After a timeout the tuple is gone from mXmitQueue, so a late status for
                        // it is logged as stale.
                        final ReqTuple rt4 = (ReqTuple)msg.obj;
                        Log.w(TAG, "MH: ??? Timeout for :" + rt4.handle + "," + rt4.mFrame.mType + ", " + (System.currentTimeMillis() - rt4.mTxTS) + "ms");
                        synchronized (mXmitQueue) {
                            mXmitQueue.remove(rt4);
                        }
                        if (null != rt4.mStatusHandler) {
                            rt4.mStatusHandler.onError(mContext);
                        }
                        break;

                    case MSG_XMIT_STATUS_TIMEOUT:
                        break;

                    case MSG_RESET:
                        // Clears mPendingOutboundRequests and the busy flag only; both transmit
                        // queues and the registered request handlers are left as they are.
                        mPendingOutboundRequests.clear();
                        mBusy.set(false);
                        Log.i(TAG, "MH: Reseted.");
                        break;
                }
            }
        };
    }

    void reset() {
        // Asynchronous: the reset runs on the handler thread after any messages already queued.
        mHandler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Pass the inbound request to the msg thread
     * @param req
     */
    protected void onRxRequest(BaseRequest req) {
        // Hands the request to the handler thread so that callbacks run there, in arrival order.
        Log.d(TAG, "MH: Rx Request: " + req.mType);
        Message msg = mHandler.obtainMessage(MSG_RX_REQ, req);
        mHandler.sendMessage(msg);
    }

    private void _sendNext(final ReqTuple rt) {
        String sending = rt.mFrame.mType;
        // The frame type prefix chooses the path: "R" is tracked for a status and timeout, "S" is
        // sent untracked, and anything else is logged and not sent.
        if (sending.startsWith("R")) {
            _sendRequest(rt);
        }
        else if (sending.startsWith("S")) {
            _sendStatus(rt);
        }
        else {
            Log.w(TAG, "MH: Unexpected control frame: " + sending);
        }
    }

    private void _sendRequest(final ReqTuple rt) {
        synchronized (mPendingXmitQueue) {
            // The busy check and the deferral happen under the same lock used when busy is
            // cleared, so a frame cannot be deferred after the drain check has passed.
            if (!mBusy.get()) {
                // track the request until its status or timeout arrives
                synchronized (mXmitQueue) {
                    // Added before MSG_TX_REQ is posted so that even a fast reply finds the tuple;
                    // deferred requests are added only when drained back through _sendNext.
                    mXmitQueue.add(rt);
                }

                Log.d(TAG, "MH: sendRequest:RT w/handle " + rt.handle + ",from:" + Thread.currentThread().getName());
                Message msg = mHandler.obtainMessage(MSG_TX_REQ, rt);
                mHandler.sendMessage(msg);
            }
            else {
                Log.e(TAG, "MH: Busy " + rt.mFrame.mType);
                mPendingXmitQueue.add(rt);
            }
        }
    }

    /**
     * Sends the request and tracks its expected status.
     * @param request the request to send
     * @param statusHandler handler for the matching status, may be null
     * @param timeout time in ms to wait for the status
     */
    protected void sendRequest(BaseRequest request, StatusHandler statusHandler, int timeout) {
        Log.d(TAG, "MH: Tx Request: " + request.mType);
        // The status type to wait for comes from the request type; an unmapped type throws before
        // any tuple is built or queued.
        String expectedSts = RequestStatusMap.REQ_STATUS_MAP.get(request.mType);
        if (TextUtils.isEmpty(expectedSts)) {
            // we have to define the response map
            throw new IllegalArgumentException("Request has no matching status defined!");
        }
        ReqTuple rt = new ReqTuple(request, expectedSts, statusHandler, timeout);
        // sends it:
        _sendRequest(rt);
    }

    /**
     * Drops tracking for every outstanding request and removes every pending timeout, so no
     * onError follows and later statuses log as stale; frames already posted or deferred are still
     * written.
     */
    protected void cancelAllRequests() {
        synchronized (mXmitQueue) {
            mXmitQueue.clear();
        }
        mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT);
    }

    /**
     * Pass the inbound status to the msg thread
     * @param status
     */
    protected void onRxStatus(BaseStatus status) {
        Log.d(TAG, "MH: Rx Status:  " + status.mType +
                ",S=" + status.getValue(BaseStatus.Key.STATUS) + "," + status.getKV().size());
        Message msg = mHandler.obtainMessage(MSG_RX_STATUS, status);
        mHandler.sendMessage(msg);
    }

    private void _sendStatus(final ReqTuple rt) {
        synchronized (mPendingXmitQueue) {
            if (!mBusy.get()) {
                Message msg = mHandler.obtainMessage(MSG_TX_STATUS, rt);
                mHandler.sendMessage(msg);
            }
            else {
                Log.w(TAG, "MH: Busy " + rt.mFrame.mType);
                mPendingXmitQueue.add(rt);
            }
        }
    }

    /**
     * Responds to a Request with the given status and data.
     * @param status the status represents the responding message
     */
    protected void sendStatus(BaseStatus status) {
        Log.d(TAG, "MH: Tx Status: " + status.mType);
        // A status tuple expects its own type, has no handler and never enters mXmitQueue.
        ReqTuple rt = new ReqTuple(status, status.mType, null, STATUS_TIME_OUT);
        _sendStatus(rt);
    }

    /**
     * Set a handler for request with the given type. It replaces previous handler, if any.
     * @param type the message type to be handled.
     * @param handler an instance of RequestHandler
     */
    protected void setReqHandler(final String type, RequestHandler handler) {
        // A later call with the same type replaces the earlier handler.
        mInboundRequests.put(type, handler);
    }

    protected void setNotification(boolean on) {
        // Posted rather than run inline, so the notification change happens on the handler thread
        // and only if the tracker is connected at that moment.
        mHandler.sendEmptyMessage(on ? MSG_ENABLE_NOTI : MSG_DISABLE_NOTI);
    }

    protected void onRxChar() {
        // Called for each characteristic read result; drives the next step of the MSG_READ_DIS
        // sequence.
        mHandler.sendEmptyMessage(MSG_RX_DIS);
    }

    protected void initDeviceModel() {
    }
}
