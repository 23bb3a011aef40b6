package com.solnonia.vtlib.api;

/**
 * The HTTP methods the app's requests use.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
