/*
 * Holds the result of an FMCSA ping: a status from the nested enum plus a detail text; broadcast
 * is stored but has no getter.
 */
package com.solnonia.hos.model.impl;

public final class FmcsaPingResponseModel {

    public enum FmcsaDiagnosticResponseStatus {
        Success,
        InvalidRegistrationData,
        ELDDecertified,
        UnexpectedError
    }

    private FmcsaDiagnosticResponseStatus status;
    private String detail;
    private String broadcast;

    public FmcsaDiagnosticResponseStatus getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

}
