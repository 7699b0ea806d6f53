package android.support.transition;

public final class R {

    public static final class id {
        public static final int action_container = 2131689891;
        public static final int action_divider = 2131689898;
        public static final int action_image = 2131689892;
        public static final int action_text = 2131689893;
        public static final int actions = 2131689905;
        public static final int async = 2131689556;
        public static final int blocking = 2131689557;
        public static final int chronometer = 2131689902;
        public static final int forever = 2131689558;
        public static final int ghost_view = 2131689479;
        public static final int icon = 2131689597;
        public static final int icon_group = 2131689906;
        public static final int info = 2131689666;
        public static final int italic = 2131689559;
        public static final int line1 = 2131689487;
        public static final int line3 = 2131689488;
        public static final int normal = 2131689515;
        public static final int notification_background = 2131689903;
        public static final int notification_main_column = 2131689900;
        public static final int notification_main_column_container = 2131689899;
        public static final int parent_matrix = 2131689493;
        public static final int right_icon = 2131689904;
        public static final int right_side = 2131689901;
        public static final int save_image_matrix = 2131689496;
        public static final int save_non_transition_alpha = 2131689497;
        public static final int save_scale_type = 2131689498;
        public static final int tag_transition_group = 2131689501;
        public static final int text = 2131689502;
        public static final int text2 = 2131689503;
        public static final int time = 2131689789;
        public static final int title = 2131689506;
        public static final int transition_current_scene = 2131689507;
        public static final int transition_layout_save = 2131689508;
        public static final int transition_position = 2131689509;
        public static final int transition_scene_layoutid_cache = 2131689510;
        public static final int transition_transform = 2131689511;
    }
}
