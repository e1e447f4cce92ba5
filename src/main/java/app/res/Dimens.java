/*
 * Maps names to fixed int values in a holder class with no methods. Most fields are compile-time
 * constants set in their declarations. Twelve are blank finals that get their values in the static
 * initializer at the end. That block runs once, when the class is initialized, so the blank finals
 * hold their values from the first read onward. Values rise in declaration order and are all
 * distinct, so each name maps to its own number.
 */
package app.res;

public final class Dimens {
	/**
	 * This field is initialized with a constant expression, as is every field set in its
	 * declaration. That makes each one a compile-time constant that javac copies into the code of
	 * classes that read it. A changed value therefore reaches those classes only after they are
	 * recompiled.
	 */
	public static final int abc_action_bar_content_inset_material = 2131099649;
	public static final int abc_action_bar_content_inset_with_nav = 2131099650;
	public static final int abc_action_bar_default_height_material = 2131099651;
	public static final int abc_action_bar_default_padding_end_material = 2131099652;
	public static final int abc_action_bar_default_padding_start_material = 2131099653;
	public static final int abc_action_bar_elevation_material = 2131099654;
	public static final int abc_action_bar_icon_vertical_padding_material = 2131099655;
	public static final int abc_action_bar_overflow_padding_end_material = 2131099656;
	public static final int abc_action_bar_overflow_padding_start_material = 2131099657;
	/**
	 * Declared without a value, so this field is not a compile-time constant. Other classes read
	 * it at run time instead of copying the number, and it cannot be a switch case label. The
	 * static block below supplies 2131099658 here and 2131099659 for the next field, filling the
	 * gap between 2131099657 above and 2131099660 below. Leaving either unassigned there, or
	 * assigning it twice, fails compilation.
	 */
	public static final int abc_action_bar_stacked_max_height;
	public static final int abc_action_bar_stacked_tab_max_width;
	public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099660;
	public static final int abc_action_bar_subtitle_top_margin_material = 2131099661;
	public static final int abc_action_button_min_height_material = 2131099662;
	public static final int abc_action_button_min_width_material = 2131099663;
	public static final int abc_action_button_min_width_overflow_material = 2131099664;
	public static final int abc_alert_dialog_button_bar_height = 2131099665;
	public static final int abc_alert_dialog_button_dimen = 2131099666;
	public static final int abc_button_inset_horizontal_material = 2131099667;
	public static final int abc_button_inset_vertical_material = 2131099668;
	public static final int abc_button_padding_horizontal_material = 2131099669;
	public static final int abc_button_padding_vertical_material = 2131099670;
	/**
	 * Another blank pair. The static block gives them 2131099671 and 2131099672, keeping the run
	 * from 2131099670 above to 2131099673 below unbroken.
	 */
	public static final int abc_cascading_menus_min_smallest_width;
	public static final int abc_config_prefDialogWidth;
	public static final int abc_control_corner_material = 2131099673;
	public static final int abc_control_inset_material = 2131099674;
	public static final int abc_control_padding_material = 2131099675;
	public static final int abc_dialog_corner_radius_material = 2131099676;
	public static final int abc_dialog_fixed_height_major = 2131099677;
	public static final int abc_dialog_fixed_height_minor = 2131099678;
	public static final int abc_dialog_fixed_width_major = 2131099679;
	public static final int abc_dialog_fixed_width_minor = 2131099680;
	public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099681;
	public static final int abc_dialog_list_padding_top_no_title = 2131099682;
	public static final int abc_dialog_min_width_major = 2131099683;
	public static final int abc_dialog_min_width_minor = 2131099684;
	public static final int abc_dialog_padding_material = 2131099685;
	public static final int abc_dialog_padding_top_material = 2131099686;
	public static final int abc_dialog_title_divider_material = 2131099687;
	public static final int abc_disabled_alpha_material_dark = 2131099688;
	public static final int abc_disabled_alpha_material_light = 2131099689;
	/**
	 * Blank pair filled by the static block with 2131099690 and 2131099691, between 2131099689 and
	 * 2131099692.
	 */
	public static final int abc_dropdownitem_icon_width;
	public static final int abc_dropdownitem_text_padding_left;
	public static final int abc_dropdownitem_text_padding_right = 2131099692;
	public static final int abc_edit_text_inset_bottom_material = 2131099693;
	public static final int abc_edit_text_inset_horizontal_material = 2131099694;
	public static final int abc_edit_text_inset_top_material = 2131099695;
	public static final int abc_floating_window_z = 2131099696;
	public static final int abc_list_item_height_large_material = 2131099697;
	public static final int abc_list_item_height_material = 2131099698;
	public static final int abc_list_item_height_small_material = 2131099699;
	public static final int abc_list_item_padding_horizontal_material = 2131099700;
	public static final int abc_panel_menu_list_width = 2131099701;
	public static final int abc_progress_bar_height_material = 2131099702;
	/**
	 * Blank pair filled by the static block with 2131099703 and 2131099704, between 2131099702 and
	 * 2131099705.
	 */
	public static final int abc_search_view_preferred_height;
	public static final int abc_search_view_preferred_width;
	public static final int abc_seekbar_track_background_height_material = 2131099705;
	public static final int abc_seekbar_track_progress_height_material = 2131099706;
	public static final int abc_select_dialog_padding_start_material = 2131099707;
	public static final int abc_switch_padding = 2131099708;
	public static final int abc_text_size_body_1_material = 2131099709;
	public static final int abc_text_size_body_2_material = 2131099710;
	public static final int abc_text_size_button_material = 2131099711;
	public static final int abc_text_size_caption_material = 2131099712;
	public static final int abc_text_size_display_1_material = 2131099713;
	public static final int abc_text_size_display_2_material = 2131099714;
	public static final int abc_text_size_display_3_material = 2131099715;
	public static final int abc_text_size_display_4_material = 2131099716;
	public static final int abc_text_size_headline_material = 2131099717;
	public static final int abc_text_size_large_material = 2131099718;
	public static final int abc_text_size_medium_material = 2131099719;
	public static final int abc_text_size_menu_header_material = 2131099720;
	public static final int abc_text_size_menu_material = 2131099721;
	public static final int abc_text_size_small_material = 2131099722;
	public static final int abc_text_size_subhead_material = 2131099723;
	public static final int abc_text_size_subtitle_material_toolbar = 2131099724;
	public static final int abc_text_size_title_material = 2131099725;
	/**
	 * Ends the consecutive run that started at 2131099649. The next field, under the AndroidX
	 * comment, starts at 2131099735, so no field in this class uses 2131099727 to 2131099734.
	 */
	public static final int abc_text_size_title_material_toolbar = 2131099726;

	// AndroidX
	public static final int compat_button_inset_horizontal_material = 2131099735;
	public static final int compat_button_inset_vertical_material = 2131099736;
	public static final int compat_button_padding_horizontal_material = 2131099737;
	public static final int compat_button_padding_vertical_material = 2131099738;
	public static final int compat_control_corner_material = 2131099739;
	public static final int compat_notification_large_icon_max_height = 2131099740;
	public static final int compat_notification_large_icon_max_width = 2131099741;

	/**
	 * Values resume at 2131099791. The two fields after this pair jump to 2131099799, leaving
	 * 2131099793 to 2131099798 unused here.
	 */
	public static final int disabled_alpha_material_dark = 2131099791;
	public static final int disabled_alpha_material_light = 2131099792;
	public static final int highlight_alpha_material_colored = 2131099799;
	public static final int highlight_alpha_material_dark = 2131099800;
	public static final int highlight_alpha_material_light = 2131099801;
	public static final int hint_alpha_material_dark = 2131099802;
	public static final int hint_alpha_material_light = 2131099803;
	public static final int hint_pressed_alpha_material_dark = 2131099804;
	public static final int hint_pressed_alpha_material_light = 2131099805;
	/**
	 * Fifteen consecutive values, 2131100022 to 2131100036, follow a gap after 2131099805.
	 */
	public static final int notification_action_icon_size = 2131100022;
	public static final int notification_action_text_size = 2131100023;
	public static final int notification_big_circle_margin = 2131100024;
	public static final int notification_content_margin_start = 2131100025;
	public static final int notification_large_icon_height = 2131100026;
	public static final int notification_large_icon_width = 2131100027;
	public static final int notification_main_column_padding_top = 2131100028;
	public static final int notification_media_narrow_margin = 2131100029;
	public static final int notification_right_icon_size = 2131100030;
	public static final int notification_right_side_padding_top = 2131100031;
	public static final int notification_small_icon_background_padding = 2131100032;
	public static final int notification_small_icon_size_as_large = 2131100033;
	public static final int notification_subtext_size = 2131100034;
	public static final int notification_top_pad = 2131100035;
	public static final int notification_top_pad_large_text = 2131100036;

	/**
	 * The tooltip run covers 2131100039 to 2131100046. Its four blank finals take 2131100042,
	 * 2131100043, 2131100045 and 2131100046 from the static block.
	 */
	public static final int tooltip_corner_radius = 2131100039;
	public static final int tooltip_horizontal_padding = 2131100040;
	public static final int tooltip_margin = 2131100041;
	/**
	 * Blank pair set to 2131100042 and 2131100043 in the static block.
	 */
	public static final int tooltip_precise_anchor_extra_offset;
	public static final int tooltip_precise_anchor_threshold;
	public static final int tooltip_vertical_padding = 2131100044;
	/**
	 * Blank pair whose static values, 2131100045 and 2131100046, are the highest in the class.
	 */
	public static final int tooltip_y_offset_non_touch;
	public static final int tooltip_y_offset_touch;

	static {
		// Runs once, when the class is initialized. The first read of any of the twelve blank
		// finals triggers that. A read of a compile-time constant does not initialize the class,
		// because the value is already copied into the caller. Each line here must assign exactly
		// one blank final declared above.
		abc_action_bar_stacked_max_height = 2131099658;
		abc_action_bar_stacked_tab_max_width = 2131099659;
		abc_cascading_menus_min_smallest_width = 2131099671;
		abc_config_prefDialogWidth = 2131099672;
		abc_dropdownitem_icon_width = 2131099690;
		abc_dropdownitem_text_padding_left = 2131099691;
		abc_search_view_preferred_height = 2131099703;
		abc_search_view_preferred_width = 2131099704;
		// None of these assignments reads another field, so their order within the block changes
		// no result.
		tooltip_precise_anchor_extra_offset = 2131100042;
		tooltip_precise_anchor_threshold = 2131100043;
		tooltip_y_offset_non_touch = 2131100045;
		tooltip_y_offset_touch = 2131100046;
	}
}
