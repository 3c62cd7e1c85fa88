package com.welvavex.ag;

public final class R {
    public final static class drawable {
        public final static int maptile_error_nc                                  = 0x7F0200AF;
        public final static int marker_default                                      = 0x7F0200B1;
        public final static int marker_move                                         = 0x7F0200B3;
        public final static int direction_arrow                                     = 0x7F020081;
        public final static int maptile_loading                                     = 0x7F0200B0;
        public final static int icon                                              = 0x7F02009C;
        public final static int person                                            = 0x7F0200B9;
        public final static int maptile_error                                       = 0x7F0200AE;
        public final static int marker_default_focused_base                         = 0x7F0200B2;
    }

    public final static class layout {
        public final static int main                                                = 0x7F03005D;
    }

    public final static class raw {
        public final static int gdata                                               = 0x7F060000;
        public final static int gdata_geo                                           = 0x7F060001;
        public final static int gpsout                                              = 0x7F060003;
        public final static int lap                                                 = 0x7F060004;
        public final static int gpsin                                               = 0x7F060002;
    }
    
    public final static class string {
        public final static int android_location_manager                          = 0x7F0C002C;
        public final static int app_name                                   = 0x7F0C002B;
        public final static int cancel                                            = 0x7F0C002D;
        public final static int cannot_write_to_sdcard                            = 0x7F0C002E;
        public final static int error                                             = 0x7F0C002F;
        public final static int error_generating_signature                        = 0x7F0C0030;
        public final static int error_getting_response                            = 0x7F0C0031;
        public final static int error_msg_sdcard                                  = 0x7F0C0032;
        public final static int error_msg_sdcard_write                            = 0x7F0C0033;
        public final static int error_opening_input_stream                        = 0x7F0C0034;
        public final static int error_title_sdcard                                = 0x7F0C0035;
        public final static int facebook                                          = 0x7F0C0036;
        public final static int facebook_application_id_error                     = 0x7F0C0037;
        public final static int facebook_token_failed                             = 0x7F0C0038;
        public final static int internet_permission_required                      = 0x7F0C0039;
        public final static int invalid_private_key                               = 0x7F0C003A;
        public final static int invalid_request_url                               = 0x7F0C003B;
        public final static int leap_available;
        public final static int leap_not_available;
        public final static int loading                                           = 0x7F0C003C;
        public final static int networkError                              = 0x7F0C003D;
        public final static int no_network_available                                    = 0x7F0C003E;
        public final static int ok                                                = 0x7F0C003F;
        public final static int please_enter                                      = 0x7F0C0040;
        public final static int please_wait                                       = 0x7F0C0041;
        public final static int private_key_cannot_be_empty                       = 0x7F0C0042;
        public final static int private_key_cannot_be_null                        = 0x7F0C0043;
        public final static int processing                                        = 0x7F0C0044;
        public final static int sdcard_not_available                                    = 0x7F0C0045;
        public final static int youtube_upload_failed                             = 0x7F0C0046;

        // Assigned at class initialization, so these are not compile-time constants
        static {
            leap_available = 0x7F0C0048;
            leap_not_available = 0x7F0C0047;
        }
    }
}
