/*
 * Holds the content provider authority string as one shared constant.
 */
package com.solnonia.vtlib.provider;

public class VtProviderAuthority {

    public static final String CONTENT_AUTHORITY = "com.gpstrackingnetwork.provider.v1";

}
