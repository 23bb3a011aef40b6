/*
 * Carries the settings for reaching an ELD device: endpoint, credentials, host and port, serial
 * number, firmware, protocol and status. Endpoint, device id, token and session id have getters
 * only here.
 */
package com.solnonia.hos.model;

public interface IEldConn {

    String getEldEndpoint();

    void setEldUsername(String username);

    void setEldPassword(String password);

    void setEldHost(String host);

    void setEldPort(String port);

    void setEldSerialNumber(String serialNumber);

    void setEldFirmware(String firmware);

    void setEldProtocol(String protocol);

    void setEldStatus(String status);

    String getEldUsername();

    String getEldPassword();

    String getEldHost();

    String getEldPort();

    String getEldSerialNumber();

    Long getEldDeviceId();

    String getEldFirmware();

    String getEldProtocol();

    String getEldStatus();

    String getEldToken();

    String getEldSessionId();

}
