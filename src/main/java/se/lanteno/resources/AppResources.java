/*
 * Holds fixed int constants in nested holder classes, one for each kind of resource as the holder
 * names label them. Every constant is a static final int set to a literal, so Java inlines its
 * value into each class that reads it; code compiled against an old value keeps that value until
 * it is recompiled. Nothing here looks values up or checks them, so each must match whatever reads
 * it elsewhere.
 */
package se.lanteno.resources;

public final class AppResources {

	/**
	 * Holds only static constants; reading them never needs the implicit public constructor, and
	 * the same holds for each holder below.
	 */
	public static final class RawResources {
		
		public static final int default_messages_en = 2131165184;
		public static final int default_messages_sv = 2131165185;
	}
	
	/**
	 * A renamed constant breaks every reference to it at compile time, while a changed value goes
	 * unnoticed by the compiler.
	 */
	public static final class DrawableResources {
		public static final int ic_stat_install = 2130837663;
		
		public static final int notification_action_background = 2130837668;
		public static final int notification_icon_background = 2130837675;
		public static final int notification_template_icon_bg = 2130837721;
		public static final int notification_template_icon_low_bg = 2130837722;
		public static final int notification_bg = 2130837669;
		public static final int notification_bg_low = 2130837670;
		public static final int notification_bg_low_normal = 2130837671;
		public static final int notification_bg_low_pressed = 2130837672;
		public static final int notification_bg_normal = 2130837673;
		public static final int notification_bg_normal_pressed = 2130837674;
		public static final int notification_tile_bg = 2130837676;
		public static final int notify_panel_notification_icon_bg = 2130837677;
	}

	/**
	 * These and the other holders' constants are plain ints, so the compiler cannot stop a value
	 * from one holder being passed where another kind is expected.
	 */
	public static final class LayoutResources {
		public static final int force_upgrade_activity = 2130903139;

		public static final int notification_action = 2130903193;
		public static final int notification_action_tombstone = 2130903194;
		public static final int notification_template_custom_big = 2130903201;
		public static final int notification_template_icon_group = 2130903202;
		public static final int notification_template_part_chronometer = 2130903206;
		public static final int notification_template_part_time = 2130903207;
	}

	/**
	 * Blank lines only group the names; they have no effect on the values, and no two constants in
	 * this holder share a value.
	 */
	public static final class IdResources {
		public static final int message = 2131689638;
		public static final int button = 2131689845;
		public static final int title = 2131689506;
		public static final int progress = 2131689844;
		public static final int progress_label = 2131689843;
		public static final int appName = 2131689842;

		public static final int async = 2131689556;
		public static final int blocking = 2131689557;
		public static final int forever = 2131689558;
		public static final int info = 2131689666;
		public static final int italic = 2131689559;
		public static final int normal = 2131689515;
		public static final int text = 2131689502;

		public static final int chronometer = 2131689902;
	    public static final int line3 = 2131689488;
		public static final int time = 2131689789;
		public static final int line1 = 2131689487;
		public static final int text2 = 2131689503;
		public static final int right_icon = 2131689904;
		public static final int notification_main_column = 2131689900;
		public static final int notification_main_column_container = 2131689899;
		public static final int right_side = 2131689901;
		public static final int actions = 2131689905;
		public static final int icon = 2131689597;
		public static final int action_divider = 2131689898;
		public static final int notification_background = 2131689903;
		public static final int action_image = 2131689892;
		public static final int action_text = 2131689893;
		public static final int action_container = 2131689891;
		public static final int icon_group = 2131689906;
		public static final int tag_transition_group = 2131689501;
	}

	/**
	 * Neighbouring names need not have neighbouring values; for example force_upgrade_message is
	 * one below force_upgrade_title, so no constant may be derived from another by arithmetic.
	 */
	public static final class StringResources {
		
		public static final int app_name = 2131230792;
		public static final int file_provider_suffix = 2131230833;
		public static final int force_upgrade_title = 2131230835;
		public static final int force_upgrade_message = 2131230834;
		public static final int button_download = 2131230802;

		public static final int button_later = 2131230803;
		public static final int button_retry = 2131230806;
		public static final int upgrade_available_title = 2131230872;
		public static final int upgrade_available_message = 2131230871;
		public static final int upgrade_download_ready_message = 2131230873;
		public static final int upgrade_install_title = 2131230878;
		public static final int upgrade_install_ready_message = 2131230877;
		public static final int upgrade_fail_title = 2131230876;
		public static final int upgrade_fail_message = 2131230875;
		public static final int upgrade_fail_button = 2131230874;
		
		
		public static final int loading_content = 2131230848;

		public static final int loading_content_format = 2131230849;

		public static final int status_bar_notification_info_overflow = 2131230757;
	}
	
	/**
	 * An explicit public constructor, so the outer class can be instantiated even though it is
	 * final and holds no instance state; an instance gives no access that the static members do
	 * not.
	 */
	public AppResources() {
	}
}
