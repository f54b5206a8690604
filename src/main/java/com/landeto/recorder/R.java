package com.landeto.recorder;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int bg_player=0x7f020000;
        public static final int forward=0x7f020001;
        public static final int ic_arrow_down=0x7f020002;
        public static final int ic_arrow_right=0x7f020003;
        public static final int ic_blank=0x7f020004;
        public static final int ic_camera_back=0x7f020005;
        public static final int ic_camera_forward=0x7f020006;
        public static final int ic_cancel=0x7f020007;
        public static final int ic_flash_auto=0x7f020008;
        public static final int ic_flash_off=0x7f020009;
        public static final int ic_flash_on=0x7f02000a;
        public static final int ic_play=0x7f02000b;
        public static final int ic_play_circle=0x7f02000c;
        public static final int ic_record=0x7f02000d;
        public static final int ic_stop=0x7f02000e;
        public static final int mgh_logo=0x7f02000f;
        public static final int mhe_logo=0x7f020010;
        public static final int pause=0x7f020011;
        public static final int play=0x7f020012;
        public static final int play_circle=0x7f020013;
        public static final int rewind=0x7f020014;
        public static final int seek_bar_progress=0x7f020015;
    }
    public static final class id {
        public static final int Splash1=0x7f09000c;
        public static final int Splash2=0x7f09000d;
        public static final int Splash3=0x7f09000e;
        public static final int Uploading=0x7f090023;
        public static final int action_bar_done=0x7f090001;
        public static final int action_bar_title=0x7f090000;
        public static final int action_settings=0x7f09002b;
        public static final int audio_container=0x7f090002;
        public static final int bottom_arrow=0x7f090020;
        public static final int camera_type=0x7f090015;
        public static final int cancel1=0x7f090018;
        public static final int cancel2=0x7f09001c;
        public static final int cancel_upload=0x7f090025;
        public static final int chronometer_recorder=0x7f090014;
        public static final int controll_panel1=0x7f090017;
        public static final int controll_panel2=0x7f09001b;
        public static final int controller_wrapper_layout=0x7f090005;
        public static final int flash=0x7f090013;
        public static final int image_title=0x7f09002a;
        public static final int mediacontroller_progress=0x7f090008;
        public static final int mediacontroller_progress_frame=0x7f090007;
        public static final int mgh_logo=0x7f09000b;
        public static final int middle_panel_layout=0x7f09001f;
        public static final int pause=0x7f09000a;
        public static final int play_button=0x7f090016;
        public static final int start_button1=0x7f09001a;
        public static final int start_button2=0x7f09001e;
        public static final int stop_button1=0x7f090019;
        public static final int stop_button2=0x7f09001d;
        public static final int surface=0x7f090029;
        public static final int surface_camera=0x7f09000f;
        public static final int surface_container=0x7f090028;
        public static final int time=0x7f090009;
        public static final int time_current=0x7f090006;
        public static final int top_panel_layout=0x7f090012;
        public static final int uploading_percent=0x7f090021;
        public static final int uploading_progress=0x7f090022;
        public static final int uploading_progress_bar=0x7f090024;
        public static final int video_container=0x7f090027;
        public static final int video_control_layout=0x7f090004;
        public static final int video_player=0x7f090026;
        public static final int video_preview=0x7f090010;
        public static final int visualizer_player_view=0x7f090003;
        public static final int visualizer_view=0x7f090011;
    }
    public static final class layout {
        public static final int action_bar_options_custom=0x7f030000;
        public static final int audio_player=0x7f030001;
        public static final int media_controller=0x7f030002;
        public static final int no_scheme_view=0x7f030003;
        public static final int recorder_view=0x7f030004;
        public static final int uploading_progress_view=0x7f030005;
        public static final int video_player=0x7f030006;
    }
    public static final class menu {
        public static final int splash=0x7f080000;
    }
    public static final class string {
        public static final int Camera=0x7f040017;
        public static final int Cancel=0x7f040014;
        public static final int Cancel_upload=0x7f040009;
        public static final int Cannot_start_to_record=0x7f04001e;
        public static final int Copyright=0x7f040008;
        public static final int Flash=0x7f040016;
        public static final int Logo=0x7f040004;
        public static final int Next=0x7f040011;
        public static final int OK=0x7f04000c;
        public static final int Pause=0x7f040010;
        public static final int Play=0x7f040015;
        public static final int Playback=0x7f04000e;
        public static final int Preview=0x7f04000d;
        public static final int Save=0x7f04000f;
        public static final int Slide=0x7f040018;
        public static final int Splash1=0x7f040005;
        public static final int Splash2=0x7f040006;
        public static final int Splash3=0x7f040007;
        public static final int Stop_button=0x7f04000a;
        public static final int T00_00=0x7f040012;
        public static final int Uploading=0x7f040013;
        public static final int action_settings=0x7f040003;
        public static final int app_name=0x7f040001;
        public static final int cancel_runnable=0x7f04001d;
        public static final int error_activate_camera=0x7f04000b;
        public static final int error_upload=0x7f04001b;
        public static final int ga_trackingId=0x7f040000;
        public static final int hello_world=0x7f040002;
        public static final int press_to_start_recording=0x7f040019;
        public static final int recording_will_be_delete=0x7f04001c;
        public static final int ziro_percent=0x7f04001a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
