package com.startapp.startappsdk;

public final class R {
    private R() {
	}
	
	public static final class id {
		private id() {
		}
		
		public static int io_start_navigation_bar = 0x7f0a01ae;
		public static int io_start_navigation_bar_title = 0x7f0a01b4;
		public static int io_start_navigation_bar_title_url = 0x7f0a01b5;
		public static int io_start_navigation_bar_back = 0x7f0a01af;
		public static int io_start_navigation_bar_forward = 0x7f0a01b2;
		public static int io_start_navigation_bar_external = 0x7f0a01b1;
		public static int io_start_navigation_bar_progress = 0x7f0a01b3;
		public static int io_start_navigation_bar_close = 0x7f0a01b0;

		public static int io_start_banner_photo = 0x7f0a01a3;
		public static int io_start_banner_title = 0x7f0a01a5;
		public static int io_start_banner_download = 0x7f0a01a2;
		public static int io_start_banner_rating = 0x7f0a01a4;
		public static int io_start_banner_description = 0x7f0a01a1;

		public static int io_start_list3d_rating = 0x7f0a01ac;
		public static int io_start_list3d_title = 0x7f0a01ad;
		public static int io_start_list3d_close = 0x7f0a01a8;
		public static int io_start_list3d_photo = 0x7f0a01ab;
		public static int io_start_list3d_description = 0x7f0a01a9;
		public static int io_start_list3d_download = 0x7f0a01aa;
		
		public static int io_start_video_view = 0x7f0a01b7;
		public static int io_start_video_main = 0x7f0a01b6;
		public static int io_start_fullscreen_main = 0x7f0a01a7;
		public static int io_start_fullscreen_info = 0x7f0a01a6;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int io_start_info = 0x7f08011f;
	}
}
