/*
 * Pairs the raw OkHttp response with the value decoded from it, so callers keep the status and
 * headers next to the parsed result. Equality, hash code and text form all combine both fields.
 */
package com.solnonia.vtlib.api;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Response;

public final class ApiResponse<T> {
    @NotNull
    private final Response rawResponse;
    private final T body;

    public ApiResponse(@NotNull Response rawResponse, T body) {
        this.rawResponse = rawResponse;
        this.body = body;
    }

    @NotNull public final Response getRawResponse() {
        return rawResponse;
    }

    public final T getBody() {
        return body;
    }

    /**
     * Same value as getBody, since both accessors read the one body field.
     */
    public final T getData() {
        return body;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ApiResponse && Intrinsics.areEqual(this.rawResponse, ((ApiResponse) other).rawResponse) && Intrinsics.areEqual(this.body, ((ApiResponse) other).body);
    }

    @Override
    public int hashCode() {
        Response response = this.rawResponse;
        // A null field adds 0 to the hash, and the response hash is scaled by 31 before the body
        // hash is added.
        int result = (response != null ? response.hashCode() : 0) * 31;
        Object value = this.body;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "VtResponseBody(rawResponse=" + this.rawResponse + ", body=" + this.body + ")";
    }
}
