package com.pt.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class string {
		public static final int app_name = 2131689874;
		public static final int tracker_running = 2131691560;
	}
	public static final class mipmap {
		public static final int ic_launcher = 2131558400;
		public static final int ic_push = 2131558401;
	}
}
