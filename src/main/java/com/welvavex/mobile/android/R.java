package com.welvavex.mobile.android;

public final class  R {
	public static final class drawable {
		public static final int icon=0x7f02009c;
	}
	
	public static final class raw {
		public static final int lap = 0x7f060004;
		public static final int gdata = 0x7f060000;
		public static final int gpsin = 0x7f060002;
		public static final int gpsout = 0x7f060003;
		public static final int gdata_geo = 0x7f060001;
	}

	public static final class string {
		public static final int app_name = 0x7f0c002b;
		public static final int android_location_manager = 0x7f0c002c;
		public static final int cancel = 0x7f0c002d;
		public static final int cannot_write_to_sdcard = 0x7f0c002e;
		public static final int error = 0x7f0c002f;
		public static final int error_generating_signature = 0x7f0c0030;
		public static final int error_getting_response  = 0x7f0c0031;
		public static final int error_msg_sdcard  = 0x7f0c0032;
		public static final int error_msg_sdcard_write  = 0x7f0c0033;
		public static final int error_opening_input_stream  = 0x7f0c0034;
		public static final int error_title_sdcard  = 0x7f0c0035;
		public static final int facebook  = 0x7f0c0036;
		public static final int facebook_application_id_error  = 0x7f0c0037;
		public static final int facebook_token_failed  = 0x7f0c0038;
		public static final int internet_permission_required = 0x7f0c0039;
		public static final int invalid_private_key = 0x7f0c003a;
		public static final int invalid_request_url = 0x7f0c003b;
		public static final int loading = 0x7f0c003c;
		public static final int networkError = 0x7f0c003d;
		public static final int no_network_available = 0x7f0c003e;
		public static final int ok = 0x7f0c003f;
		public static final int please_enter = 0x7f0c0040;
		public static final int please_wait = 0x7f0c0041;
		public static final int private_key_cannot_be_empty = 0x7f0c0042;
		public static final int private_key_cannot_be_null = 0x7f0c0043;
		public static final int processing = 0x7f0c0044;
		public static final int sdcard_not_available = 0x7f0c0045;
		public static final int youtube_upload_failed = 0x7f0c0046;
	}
}
