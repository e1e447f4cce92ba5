/*
 * Holds named int constants in two groups and has no methods. One group is forty-six blank finals,
 * declared in one list and assigned in a static initializer that sits textually before that list.
 * The other is sixty-one constants valued in their declarations. Together with the last field, the
 * two groups use every integer from 2131165191 to 2131165276 exactly once. The constants then
 * continue in separate runs up to 2131165379.
 */
package app.res;

public final class Drawables {
	static {
		// Assigns fields declared further down. Java permits a static initializer to write a field
		// before its declaration as long as it does not read it first. Every line here is a plain
		// write.
		abc_ab_share_pack_mtrl_alpha = 2131165191;

		abc_btn_borderless_material = 2131165193;
		abc_btn_check_material = 2131165194;
		abc_btn_check_material_anim = 2131165195;
		// Assignment order differs from the declaration list: colored comes before default shape
		// here, and after it there. Neither order matters, since each field is set exactly once
		// and none is read here.
		abc_btn_colored_material = 2131165198;
		abc_btn_default_mtrl_shape = 2131165199;
		abc_btn_radio_material = 2131165200;
		abc_btn_radio_material_anim = 2131165201;

		// 2131165206 resumes after 2131165205, which the constant list below gives to
		// abc_btn_switch_to_on_mtrl_00012. The two groups interleave to form one unbroken run.
		abc_cab_background_internal_bg = 2131165206;
		abc_cab_background_top_material = 2131165207;
		abc_cab_background_top_mtrl_alpha = 2131165208;

		abc_dialog_material_background = 2131165210;
		abc_edit_text_material = 2131165211;
		abc_ic_ab_back_material = 2131165212;

		abc_ic_commit_search_api_mtrl_alpha = 2131165215;

		abc_ic_menu_copy_mtrl_am_alpha = 2131165217;
		abc_ic_menu_cut_mtrl_alpha = 2131165218;
		abc_ic_menu_paste_mtrl_am_alpha = 2131165220;
		abc_ic_menu_selectall_mtrl_alpha = 2131165221;
		abc_ic_menu_share_mtrl_alpha = 2131165222;

		// 2131165234 sits between 2131165233 and 2131165235, both of which the constant list below
		// uses.
		abc_list_divider_mtrl_alpha = 2131165234;

		abc_menu_hardkey_panel_mtrl_mult = 2131165245;
		abc_popup_background_mtrl_mult = 2131165246;
		abc_ratingbar_indicator_material = 2131165247;
		abc_ratingbar_material = 2131165248;
		abc_ratingbar_small_material = 2131165249;

		// These eight assignments, through the tab indicator, take the consecutive values
		// 2131165255 to 2131165262.
		abc_seekbar_thumb_material = 2131165255;
		abc_seekbar_tick_mark_material = 2131165256;
		abc_seekbar_track_material = 2131165257;

		abc_spinner_mtrl_am_alpha = 2131165258;
		abc_spinner_textfield_background_material = 2131165259;

		abc_switch_thumb_material = 2131165260;
		abc_switch_track_mtrl_alpha = 2131165261;

		abc_tab_indicator_material = 2131165262;

		// 2131165264 follows 2131165263, which belongs to abc_tab_indicator_mtrl_alpha in the
		// constant list.
		abc_text_cursor_material = 2131165264;
		abc_text_select_handle_left_mtrl_dark = 2131165265;
		abc_text_select_handle_left_mtrl_light = 2131165266;
		abc_text_select_handle_middle_mtrl_dark = 2131165267;
		abc_text_select_handle_middle_mtrl_light = 2131165268;
		abc_text_select_handle_right_mtrl_dark = 2131165269;
		abc_text_select_handle_right_mtrl_light = 2131165270;

		// The textfield group ends at 2131165275. The field at the end of the class takes the next
		// value, 2131165276.
		abc_textfield_activated_mtrl_alpha = 2131165271;
		abc_textfield_default_mtrl_alpha = 2131165272;
		abc_textfield_search_activated_mtrl_alpha = 2131165273;
		abc_textfield_search_default_mtrl_alpha = 2131165274;
		abc_textfield_search_material = 2131165275;
	}

	/**
	 * Blank finals with no initializer. Each must be assigned exactly once in the static block
	 * above, or the class fails to compile. A name added here without an assignment there, or an
	 * assignment there without a name here, is a compile error.
	 */
	public static final int
			abc_ab_share_pack_mtrl_alpha,
			abc_btn_borderless_material,
			abc_btn_check_material,
			abc_btn_check_material_anim,
			abc_btn_default_mtrl_shape,
			abc_btn_colored_material,
			abc_btn_radio_material,
			abc_ic_commit_search_api_mtrl_alpha,
			abc_cab_background_top_material,
			abc_cab_background_internal_bg,
			abc_cab_background_top_mtrl_alpha,
			abc_dialog_material_background,
			abc_edit_text_material,
			abc_ic_ab_back_material,
			abc_btn_radio_material_anim,
			abc_ic_menu_copy_mtrl_am_alpha,
			abc_ic_menu_cut_mtrl_alpha,
			abc_ic_menu_paste_mtrl_am_alpha,
			abc_ic_menu_selectall_mtrl_alpha,
			abc_ic_menu_share_mtrl_alpha,
			abc_list_divider_mtrl_alpha,
			abc_popup_background_mtrl_mult,
			abc_seekbar_track_material,
			abc_spinner_mtrl_am_alpha,
			abc_spinner_textfield_background_material,
			abc_ratingbar_material,
			abc_ratingbar_indicator_material,
			abc_ratingbar_small_material,
			abc_menu_hardkey_panel_mtrl_mult,
			abc_seekbar_thumb_material,
			abc_seekbar_tick_mark_material,
			abc_switch_thumb_material,
			abc_switch_track_mtrl_alpha,
			abc_tab_indicator_material,
			abc_textfield_default_mtrl_alpha,
			abc_textfield_activated_mtrl_alpha,
			abc_textfield_search_default_mtrl_alpha,
			abc_textfield_search_material,
			abc_textfield_search_activated_mtrl_alpha,
			abc_text_cursor_material,
			abc_text_select_handle_middle_mtrl_dark,
			abc_text_select_handle_middle_mtrl_light,
			abc_text_select_handle_left_mtrl_dark,
			abc_text_select_handle_left_mtrl_light,
			abc_text_select_handle_right_mtrl_dark,
			abc_text_select_handle_right_mtrl_light;

	/**
	 * Compile-time constants that javac copies into calling code, so a changed value needs those
	 * callers recompiled. Up to 2131165263 they fill the gaps between the static block's values.
	 * After that they form their own runs: 2131165281 to 2131165288, 2131165355 to 2131165366, and
	 * 2131165378 to 2131165379.
	 */
	public static final int
			abc_action_bar_item_background_material = 2131165192,
			abc_btn_check_to_on_mtrl_000 = 2131165196,
			abc_btn_check_to_on_mtrl_015 = 2131165197,
			abc_btn_radio_to_on_mtrl_000 = 2131165202,
			abc_btn_radio_to_on_mtrl_015 = 2131165203,
			abc_btn_switch_to_on_mtrl_00001 = 2131165204,
			abc_btn_switch_to_on_mtrl_00012 = 2131165205,
			abc_control_background_material = 2131165209,
			abc_ic_arrow_drop_right_black_24dp = 2131165213,
			abc_ic_clear_material = 2131165214,
			abc_ic_go_search_api_material = 2131165216,
			abc_ic_menu_overflow_material = 2131165219,
			abc_ic_search_api_material = 2131165223,
			abc_ic_star_black_16dp = 2131165224,
			abc_ic_star_black_36dp = 2131165225,
			abc_ic_star_black_48dp = 2131165226,
			abc_ic_star_half_black_16dp = 2131165227,
			abc_ic_star_half_black_36dp = 2131165228,
			abc_ic_star_half_black_48dp = 2131165229,
			abc_ic_voice_search_api_material = 2131165230,
			abc_item_background_holo_dark = 2131165231,
			abc_item_background_holo_light = 2131165232,
			abc_list_divider_material = 2131165233,
			abc_list_focused_holo = 2131165235,
			abc_list_longpressed_holo = 2131165236,
			abc_list_pressed_holo_dark = 2131165237,
			abc_list_pressed_holo_light = 2131165238,
			abc_list_selector_background_transition_holo_dark = 2131165239,
			abc_list_selector_background_transition_holo_light = 2131165240,
			abc_list_selector_disabled_holo_dark = 2131165241,
			abc_list_selector_disabled_holo_light = 2131165242,
			abc_list_selector_holo_dark = 2131165243,
			abc_list_selector_holo_light = 2131165244,
			abc_scrubber_control_off_mtrl_alpha = 2131165250,
			abc_scrubber_control_to_pressed_mtrl_000 = 2131165251,
			abc_scrubber_control_to_pressed_mtrl_005 = 2131165252,
			abc_scrubber_primary_mtrl_alpha = 2131165253,
			abc_scrubber_track_mtrl_alpha = 2131165254,
			abc_tab_indicator_mtrl_alpha = 2131165263,
			btn_checkbox_checked_mtrl = 2131165281,
			btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165282,
			btn_checkbox_unchecked_mtrl = 2131165283,
			btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165284,
			btn_radio_off_mtrl = 2131165285,
			btn_radio_off_to_on_mtrl_animation = 2131165286,
			btn_radio_on_mtrl = 2131165287,
			btn_radio_on_to_off_mtrl_animation = 2131165288,
			notification_action_background = 2131165355,
			notification_bg = 2131165356,
			notification_bg_low = 2131165357,
			notification_bg_low_normal = 2131165358,
			notification_bg_low_pressed = 2131165359,
			notification_bg_normal = 2131165360,
			notification_bg_normal_pressed = 2131165361,
			notification_icon_background = 2131165362,
			notification_template_icon_bg = 2131165363,
			notification_template_icon_low_bg = 2131165364,
			notification_tile_bg = 2131165365,
			notify_panel_notification_icon_bg = 2131165366,
			tooltip_frame_dark = 2131165378,
			tooltip_frame_light = 2131165379;

	/**
	 * Declared alone after both groups, yet it holds 2131165276, the value right after the static
	 * block's highest, 2131165275.
	 */
	public static final int abc_vector_test = 2131165276;
}
