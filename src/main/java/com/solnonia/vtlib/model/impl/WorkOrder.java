/*
 * Holds one work order's data and works out its status from which times are set: completion comes
 * before start, and start comes before viewing. Pairs of accessors under other names read and
 * write the same fields, so a value set through one name is seen through all of them. The
 * signature is kept both as a file path and as a bitmap decoded on demand. setSignature writes the
 * PNG and records its path, and getSignature decodes it back when only the path is known.
 */
package com.solnonia.vtlib.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.solnonia.hos.model.IFields;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.media.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A job to be done at a job site. Times that are not set hold the epoch. The screens use other
 * names for some fields: startTime/endTime are actualStartTime/actualStopTime, timeWorked is
 * totalTimeWorked, userId and assignedUserId are userServerId, jobsiteId is jobSiteId,
 * title/taskDescription are description and closeReport is comment.
 */
public final class WorkOrder extends Model implements IFields {
    /**
     * Unset times hold the epoch rather than null, so getStatus and isUnviewed compare millis
     * without null checks.
     */
    private DateTime actualStartTime = new DateTime(0L);
    private DateTime actualStopTime = new DateTime(0L);
    private String comment;
    private DateTime completeTime = new DateTime(0L);
    private String description;
    private long jobSiteId;
    private DateTime requestedStartTime = new DateTime(0L);
    private String signatureFilename;
    /**
     * Starts at zero rather than null, so readers can add to it directly.
     */
    private Duration totalTimeWorked = Duration.ZERO;
    private Long userServerId;
    private DateTime viewTimestamp = new DateTime(0L);
    private boolean signatureRequired;
    /**
     * The setter keeps the given list itself, so later changes the caller makes show here too.
     */
    private List<Media> media = new ArrayList<>();
    private Map<String, String> fields = new HashMap<>();
    /**
     * Transient, so it is not serialized with the rest; getSignature rebuilds it from
     * signatureFilename.
     */
    private transient Bitmap signature;

    public enum WorkOrderStatus {
        /**
         * NEW and NOT_STARTED show the same words; NEW only separates orders not yet opened, by
         * way of isUnviewed.
         */
        NEW(R.string.not_started),
        NOT_STARTED(R.string.not_started),
        IN_PROGRESS(R.string.in_progress),
        CLOSED(R.string.workorders_display_closed);

        private final int label;

        WorkOrderStatus(int label) {
            this.label = label;
        }

        /** The words the screens show, e.g. "Not started". */
        @Override
        public String toString() {
            // Looks the label up on every call, so the text follows the app's current language.
            return VtApplication.Companion.getString(label);
        }
    }

    /**
     * CLOSED once completed, IN_PROGRESS once work started, NEW while not yet viewed, else
     * NOT_STARTED.
     */
    public WorkOrderStatus getStatus() {
        // Checked first, so a completed order reads CLOSED even though its start time is also set;
        // e.g. completeTime 1000 and actualStartTime 500 give CLOSED.
        if (completeTime.getMillis() > 0) {
            return WorkOrderStatus.CLOSED;
        }
        if (actualStartTime.getMillis() > 0) {
            return WorkOrderStatus.IN_PROGRESS;
        }
        // Reached only when neither time is set: viewTimestamp 0 gives NEW, and after markViewed
        // it gives NOT_STARTED.
        return isUnviewed() ? WorkOrderStatus.NEW : WorkOrderStatus.NOT_STARTED;
    }

    /**
     * A closed work order can no longer be checked into or edited.
     */
    public boolean isLocked() {
        // Follows completeTime alone, so setting completeTime back to the epoch unlocks the order
        // again.
        return getStatus() == WorkOrderStatus.CLOSED;
    }

    public boolean isUnviewed() {
        return viewTimestamp.getMillis() == 0;
    }

    /**
     * Any time whose millis are not 0 makes isUnviewed false; passing the epoch leaves the order
     * unviewed.
     */
    public void markViewed(DateTime time) {
        viewTimestamp = time;
    }

    public DateTime getActualStartTime() {
        return actualStartTime;
    }

    public void setActualStartTime(DateTime actualStartTime) {
        this.actualStartTime = actualStartTime;
    }

    public DateTime getStartTime() {
        return actualStartTime;
    }

    public void setStartTime(DateTime startTime) {
        this.actualStartTime = startTime;
    }

    public DateTime getActualStopTime() {
        return actualStopTime;
    }

    public void setActualStopTime(DateTime actualStopTime) {
        this.actualStopTime = actualStopTime;
    }

    public void setEndTime(DateTime endTime) {
        this.actualStopTime = endTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCloseReport(String closeReport) {
        this.comment = closeReport;
    }

    public DateTime getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(DateTime completeTime) {
        this.completeTime = completeTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return description;
    }

    public String getTaskDescription() {
        return description;
    }

    public long getJobSiteId() {
        return jobSiteId;
    }

    public void setJobSiteId(long jobSiteId) {
        this.jobSiteId = jobSiteId;
    }

    public long getJobsiteId() {
        return jobSiteId;
    }

    public void setJobsiteId(long jobsiteId) {
        this.jobSiteId = jobsiteId;
    }

    public DateTime getRequestedStartTime() {
        return requestedStartTime;
    }

    public void setRequestedStartTime(DateTime requestedStartTime) {
        this.requestedStartTime = requestedStartTime;
    }

    public String getSignatureFilename() {
        return signatureFilename;
    }

    public void setSignatureFilename(String signatureFilename) {
        this.signatureFilename = signatureFilename;
    }

    public Duration getTotalTimeWorked() {
        return totalTimeWorked;
    }

    public void setTotalTimeWorked(Duration totalTimeWorked) {
        this.totalTimeWorked = totalTimeWorked;
    }

    public Duration getTimeWorked() {
        return totalTimeWorked;
    }

    public void setTimeWorked(Duration timeWorked) {
        this.totalTimeWorked = timeWorked;
    }

    public Long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(Long userServerId) {
        this.userServerId = userServerId;
    }

    public Long getUserId() {
        return userServerId;
    }

    public void setUserId(Long userId) {
        this.userServerId = userId;
    }

    /**
     * Read-only alias; setUserId and setUserServerId write this same field.
     */
    public Long getAssignedUserId() {
        return userServerId;
    }

    public DateTime getViewTimestamp() {
        return viewTimestamp;
    }

    public void setViewTimestamp(DateTime viewTimestamp) {
        this.viewTimestamp = viewTimestamp;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    @Override
    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so putField and withField then write into
     * that map; setFieldValues does the same.
     */
    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setFieldValues(Map<String, String> fields) {
        this.fields = fields;
    }

    public void putField(String name, String value) {
        fields.put(name, value);
    }

    @Override
    public WorkOrder withField(String name, String value) {
        fields.put(name, value);
        return this;
    }

    /**
     * The bitmap if one was set, else the one stored in signatureFilename, else null.
     */
    public Bitmap getSignature() {
        // Decoded once and then cached; if decodeFile gives null for a missing or unreadable file,
        // the next call tries again.
        if (signature == null && signatureFilename != null) {
            signature = BitmapFactory.decodeFile(signatureFilename);
        }
        return signature;
    }

    public Bitmap getSignatureBitmap() {
        return getSignature();
    }

    /**
     * Keeps the bitmap and stores it as a PNG in the work order signature folder (the one
     * VtFileUtils.workOrderSignatureDir names), in the file this work order already names or in
     * a new one.
     */
    public void setSignature(Bitmap bitmap) {
        // Passing null clears only the bitmap in memory; signatureFilename stays, so the next
        // getSignature reloads the stored file.
        this.signature = bitmap;
        if (bitmap == null) {
            return;
        }
        // Overwrites the file already named; otherwise picks a new file in the pictures folder,
        // named with the current millis.
        File file = signatureFilename != null ? new File(signatureFilename)
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SolnoNia" + File.separator + "WorkOrderSignatures" + File.separator + "workorder_" + System.currentTimeMillis() + ".png");
        // The result is ignored; if the folders cannot be made, the FileOutputStream below fails
        // and the error is logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A failed encode is turned into an IOException, so the path below is not recorded for
            // an empty or partial file.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Signature could not be encoded");
            }
            // Recorded only after a successful write, so signatureFilename always names a file
            // this method finished.
            signatureFilename = file.getAbsolutePath();
        } catch (IOException e) {
            // The error is logged, not thrown: the bitmap stays in memory and signatureFilename
            // keeps its earlier value.
            Log.e("WorkOrder", "Error writing signature", e);
        }
    }

    public void setSignatureBitmap(Bitmap bitmap) {
        setSignature(bitmap);
    }
}
