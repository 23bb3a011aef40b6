/*
 * Holds the result of an FMCSA file validation: an overall status plus a list of Error entries,
 * each with its own status, message, detail and position (line, start, end).
 */
package com.solnonia.hos.model.impl;

import java.util.ArrayList;
import java.util.List;

public final class FmcsaResponseModel {

    public enum FmcsaValidationStatus {
        Valid,
        Error,
        Warning,
        Information,
    }

    private FmcsaValidationStatus status;
    private String broadcast;
    private String submissionId;
    private int errorCount;

    /**
     * Final and created empty, so getErrors never returns null; it returns this live list, so
     * anything added through it changes this object.
     */
    private final List<Error> errors = new ArrayList<>();

    public List<Error> getErrors() {
        return errors;
    }

    public FmcsaValidationStatus getStatus() {
        return status;
    }

    public static final class Error {
        private FmcsaValidationStatus errorType;
        private String message;
        private int line;
        private int start;
        private int end;
        private String detail;

        public String getDetail() {
            return detail;
        }

        public FmcsaValidationStatus getErrorType() {
            return errorType;
        }

        public String getMessage() {
            return message;
        }

        public int getLine() {
            return line;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

    }
}
