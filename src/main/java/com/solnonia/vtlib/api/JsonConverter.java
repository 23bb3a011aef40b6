package com.solnonia.vtlib.api;

import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Turns a value into a JSON request body and a response body back into a value.
 */
public interface JsonConverter<T> {

    RequestBody toRequestBody(T value);

    T fromResponse(Response response);

    T fromResponseList(Response response);
}
