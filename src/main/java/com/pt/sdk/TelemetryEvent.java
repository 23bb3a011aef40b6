package com.pt.sdk;

import java.math.BigDecimal;

/**
 * Telemetry Event.
 * <p/>
 * This class represents an Telemetry status message sent
 * when an event occurs on the TrakTurtle device.
 * The event message indicates what event has occurred and
 * contains the parameters associated with that event.
 */
public class TelemetryEvent {

    /**
     * Sequence
     */
    public final Integer mSeq;

    /**
     * Event ID
     */
    public final EventParam mEvent;

    /**
     * Date/timestamp associated with the event
     */
    public final DateTimeParam mDateTime;

    /**
     * GPS location data associated with the event
     */
    public final GeolocParam mGeoloc;

    /**
     * Device accumulated distance
     */
    public final BigDecimal mOdometer;

    /**
     * Device velocity
     */
    public final BigDecimal mVelocity;

    /**
     * Device engine hours
     */
    public final BigDecimal mEngineHours;

    /**
     * Vehicle RPM
     */
    public final Integer mRpm;

    /**
     * Is the gps fix real-time
     */
    public final Boolean mIsLive;

    /**
     * OBD2 value, 0 if not reported
     */
    public final Integer mObd2;

    /**
     * Engine age, 0 if not reported
     */
    public final Integer mEngineAge;

    /**
     * Constructor for Request Frame
     */
    public TelemetryEvent(BaseRequest request){
        // SEQ, EVENT, ODO, VELO, ENG_HOURS, RPM and LIVE_EVENT are read without a presence check.
        // Non-numeric text throws NumberFormatException from Integer.valueOf or BigDecimal.
        mSeq = Integer.valueOf(request.getValue(BaseRequest.Key.SEQ));
        mEvent = EventParam.fromString(request.getValue(BaseRequest.Key.EVENT));
        mDateTime = new DateTimeParam(request);
        mGeoloc = new GeolocParam(request);
        // BigDecimal keeps the decimal text exactly, so "1234.5" stays 1234.5 with no rounding.
        mOdometer = new BigDecimal(request.getValue(BaseRequest.Key.ODO));
        mVelocity = new BigDecimal(request.getValue(BaseRequest.Key.VELO));
        mEngineHours = new BigDecimal(request.getValue(BaseRequest.Key.ENG_HOURS));
        mRpm = Integer.valueOf(request.getValue(BaseRequest.Key.RPM));
        // Only the exact text "1" means live, so "true" or " 1" give false.
        mIsLive = request.getValue(BaseRequest.Key.LIVE_EVENT).equals("1");
        // OBD2 and ENGINE_AGE are optional. A missing key gives 0, which cannot be told apart from
        // a reported 0.
        if (request.containsKey(BaseRequest.Key.OBD2)) {
            mObd2 = Integer.valueOf( request.getValue(BaseRequest.Key.OBD2));
        }
        else {
            mObd2 = 0;
        }
        if (request.containsKey(BaseRequest.Key.ENGINE_AGE)) {
            mEngineAge = Integer.valueOf( request.getValue(BaseRequest.Key.ENGINE_AGE));
        }
        else {
            mEngineAge = 0;
        }
    }

    /**
     * Constructor for Status Frame
     */
    public TelemetryEvent(BaseStatus status){
        // Same parsing as the request constructor, using the BaseStatus keys.
        mSeq = Integer.valueOf(status.getValue(BaseStatus.Key.SEQ));
        mEvent = EventParam.fromString(status.getValue(BaseStatus.Key.EVENT));
        mDateTime = new DateTimeParam(status);
        mGeoloc = new GeolocParam(status);
        mOdometer = new BigDecimal(status.getValue(BaseStatus.Key.ODO));
        mVelocity = new BigDecimal(status.getValue(BaseStatus.Key.VELO));
        mEngineHours = new BigDecimal(status.getValue(BaseStatus.Key.ENG_HOURS));
        mRpm = Integer.valueOf(status.getValue(BaseStatus.Key.RPM));
        mIsLive = status.getValue(BaseStatus.Key.LIVE_EVENT).equals("1");
        if (status.containsKey(BaseStatus.Key.OBD2)) {
            mObd2 = Integer.valueOf( status.getValue(BaseStatus.Key.OBD2));
        }
        else {
            mObd2 = 0;
        }
        if (status.containsKey(BaseStatus.Key.ENGINE_AGE)) {
            mEngineAge = Integer.valueOf( status.getValue(BaseStatus.Key.ENGINE_AGE));
        }
        else {
            mEngineAge = 0;
        }
    }
}
