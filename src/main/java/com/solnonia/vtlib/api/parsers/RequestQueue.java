package com.solnonia.vtlib.api.parsers;

/**
 * The queue the HTTP stack shares between its interceptor and OkHttpHelper. Nothing in the tree
 * calls a member of it.
 */
public final class RequestQueue {
}
