/*
 * Gathers the viewer's user-facing text behind static, stateless accessors, each returning one
 * string from the Messages class, so callers use these names instead of message keys. Most
 * accessors return the message unchanged, but three upper-case it. Several take their text from
 * button, term, option or date-filter keys rather than the group their own name suggests. Callers
 * such as ERStudyClient choose between the singular and plural accessors themselves, so the class
 * does no counting or formatting of its own.
 */
package com.calretro.epvweb.client;

/**
 * The class has no fields, and every accessor is static and only returns its message, so calling
 * an accessor any number of times or in any order has no side effects.
 */
public class ERStringResource {

	public static String error_ie_compatibility_mode() {
		return Messages.EPVWEB_ERHOST_IE_COMPATIBILITY_MODE();
	}

	public static String loading_study_data() {
		return Messages.EPVWEB_WEBGL_LOADING_STUDY_DATA();
	}

	public static String could_not_initialise_shaders() {
		return Messages.EPVWEB_WEBGL_COULD_NOT_INITIALISE_SHADERS();
	}

	public static String failed_to_download_study_info() {
		return Messages.EPVWEB_WEBGL_FAILED_TO_DOWNLOAD_STUDY_INFO();
	}

	public static String failed_to_parse_study_info() {
		return Messages.EPVWEB_WEBGL_FAILED_TO_PARSE_STUDY_INFO();
	}

	public static String web_viewer_running_degrade_mode() {
		return Messages.EPVWEB_WEBGL_WEB_VIEWER_RUNNING_DEGRADE_MODE();
	}

	public static String couldnt_create_html5_canvas() {
		return Messages.EPVWEB_WEBGL_COULDNT_CREATE_HTML5_CANVAS();
	}

	public static String webgl_not_supported() {
		return Messages.EPVWEB_WEBGL_NOT_SUPPORTED();
	}

	public static String your_browser_does_not_support_webgl_now_exit() {
		return Messages.EPVWEB_WEBGL_YOUR_BROWSER_DOES_NOT_SUPPORT_WEBGL_NOW_EXIT();
	}

	public static String unexpected_reply_received_from_server() {
		return Messages.EPVWEB_ERACT_UNEXPECTED_REPLY_RECEIVED_FROM_SERVER();
	}

	public static String failed_to_send_activity_to_server() {
		return Messages.EPVWEB_ERACT_FAILED_TO_SEND_ACTIVITY_TO_SERVER();
	}

	public static String streaming_over_websockets_failed() {
		return Messages.EPVWEB_ERDOC_STREAMING_OVER_WEBSOCKETS_FAILED();
	}

	public static String receiving_image_data() {
		return Messages.EPVWEB_ERDOC_RECEIVING_IMAGE_DATA();
	}

	/**
	 * ERStudyClient.SetStudyParams returns this for the DICOM sex code "M", and female() for "F";
	 * any other non-empty code is shown through sex() instead.
	 */
	public static String male() {
		return Messages.EPVWEB_ERSTUDY_MALE();
	}

	public static String female() {
		return Messages.EPVWEB_ERSTUDY_FEMALE();
	}

	/**
	 * The singular and plural series and image terms come from the shared term keys, not the
	 * EPVWEB message group.
	 */
	public static String series() {
		return Messages.termSERIES();
	}

	public static String series_plural() {
		return Messages.termSERIES_PLURAL();
	}

	public static String image() {
		return Messages.termIMAGE();
	}

	public static String image_plural() {
		return Messages.termIMAGE_PLURAL();
	}

	public static String browser_doesnt_support_html5_canvas() {
		return Messages.EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_HTML5_CANVAS();
	}

	public static String browser_doesnt_support_array_buffers() {
		return Messages.EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_ARRAY_BUFFERS();
	}

	public static String websockets_not_supported() {
		return Messages.EPVWEB_ERHOST_WEBSOCKETS_NOT_SUPPORTED();
	}

	public static String array_buffers_not_supported_ie9() {
		return Messages.EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED_IE9();
	}

	public static String array_buffers_not_supported() {
		return Messages.EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED();
	}

	public static String raw_image_download_error() {
		return Messages.EPVWEB_ERIMAGE_RAW_IMAGE_DOWNLOAD_ERROR();
	}

	public static String pixels_abbreviation() {
		return Messages.EPVWEB_ERVIEWMOB_PIXELS_ABBREVIATION();
	}
	
	public static String millimeters_abbreviation() {
		return Messages.EPVWEB_ERVIEWMOB_MILLIMETERS_ABBREVIATION();
	}

	public static String downloading_study_info() {
		return Messages.EPVWEB_ERVIEWMOB_DOWNLOADING_STUDY_INFO();
	}

	public static String pacs_viewer_lite() {
		return Messages.EPVWEB_ERVIEWMOB_PACS_VIEWER_LITE();
	}

	public static String use_browser_to_open_study() {
		return Messages.EPVWEB_ERVIEWMOB_USE_BROWSER_TO_OPEN_STUDY();
	}

	public static String error_opening_study() {
		return Messages.EPVWEB_ERVIEWMOB_ERROR_OPENING_STUDY();
	}

	public static String not_intended_for_diagnostic_use() {
		return Messages.EPVWEB_ERVIEWMOB_NOT_INTENDED_FOR_DIAGNOSTIC_USE();
	}

	public static String downloaded() {
		return Messages.EPVWEB_ERVIEWMOB_DOWNLOADED();
	}

	public static String login() {
		return Messages.EPVWEB_ERLOGIN_LOGIN();
	}

	public static String session_expired() {
		return Messages.EPVWEB_ERLOGIN_SESSION_EXPIRED();
	}

    /**
     * The upper-casing happens here at lookup, so a term stored as "User" is returned as "USER";
     * callers get capitals without converting the text themselves.
     */
    public static String term_user() {
        return Messages.termUSER().toUpperCase();
    }

	/**
	 * Upper-cased like term_user, so the password label matches the capitalised user label it is
	 * likely shown beside.
	 */
	public static String index_password_label() {
		return Messages.INDEX_PASSWORD_LABEL().toUpperCase();
	}

	public static String failed_to_send_login_request_to_server() {
		return Messages.EPVWEB_ERLOGIN_FAILED_TO_SEND_LOGIN_REQUEST_TO_SERVER();
	}

	public static String login_failed() {
		return Messages.EPVWEB_ERLOGIN_LOGIN_FAILED();
	}

	/**
	 * Retry, save and reset reuse the generic BUTTON_ keys, so changing those keys changes the
	 * text of every button that uses them.
	 */
	public static String retry() {
		return Messages.BUTTON_RETRY();
	}

	public static String unexpected_reply_received_response_to_login() {
		return Messages.EPVWEB_ERLOGIN_UNEXPECTED_REPLY_RECEIVED_RESPONSE_TO_LOGIN();
	}

	/**
	 * ERStudyClient picks this singular form when the age count is 0 or 1. For example, the DICOM
	 * age "001Y" parses to 1, which is not above 1, so the text becomes "(1 " + year() + " " +
	 * old() + ")".
	 */
	public static String year() {
		return Messages.EPVWEB_ERSTUDYCLIENT_YEAR();
	}

	/**
	 * The plural comes from the date-filter group rather than ERSTUDYCLIENT. It is chosen for
	 * counts above 1, so "045Y" gives "(45 " + year_plural() + " " + old() + ")".
	 */
	public static String year_plural() {
		return Messages.MELLEVEX_IMFILTERDATE_YEARS();
	}

	public static String month() {
		return Messages.EPVWEB_ERSTUDYCLIENT_MONTH();
	}

	/**
	 * The plural month, week and day texts all come from the same date-filter keys, while their
	 * singular forms come from ERSTUDYCLIENT or term keys.
	 */
	public static String month_plural() {
		return Messages.MELLEVEX_IMFILTERDATE_MONTHS();
	}

	public static String week() {
		return Messages.EPVWEB_ERSTUDYCLIENT_WEEK();
	}

	public static String week_plural() {
		return Messages.MELLEVEX_IMFILTERDATE_WEEKS();
	}

	/**
	 * The singular day reuses the shared term key; ERStudyClient uses it for ages ending in 'D'
	 * with a count of 0 or 1.
	 */
	public static String day() {
		return Messages.termDAY();
	}

	public static String day_plural() {
		return Messages.MELLEVEX_IMFILTERDATE_DAYS();
	}

	/**
	 * Appended after the unit only when the age suffix is Y, M, W or D; any other suffix leaves
	 * the patient age empty and this word unused.
	 */
	public static String old() {
		return Messages.EPVWEB_ERSTUDYCLIENT_OLD();
	}

	/**
	 * The result is upper-cased and then used as a prefix for sex codes other than F and M. For
	 * example, "O" becomes sex() + ": O".
	 */
	public static String sex() {
		return Messages.EPVWEB_ERSTUDYCLIENT_SEX().toUpperCase();
	}

	public static String click_to_show_report() {
		return Messages.EPVWEB_EPVWEBHELP_CLICK_TO_SHOW_REPORT();
	}

	public static String ie11_webgl_texture_mode_memory_usage_suboptimal() {
		return Messages.EPVWEB_IE11_WEBGL_TEXTURE_MODE_MEMORY_USAGE_SUBOPTIMAL();
	}

	public static String no_studies_have_been_specified() {
		return Messages.EPVWEB_NO_STUDIES_HAVE_BEEN_SPECIFIED();
	}

	public static String webviewer_network_error() {
		return Messages.EPVWEB_WEBVIEWER_NETWORK_ERROR();
	}

	public static String manage_layout() {
		return Messages.EPVWEB_SETTINGS_MANAGE_LAYOUT();
	}

	public static String settings_save() {
		return Messages.BUTTON_SAVE();
	}

	public static String settings_load() {
		return Messages.EPVWEB_SETTINGS_LOAD();
	}

	public static String settings_delete() {
		return Messages.EPVWEB_SETTINGS_DELETE();
	}

	public static String settings_web_viewer_settings() {
		return Messages.EPVWEB_SETTINGS_WEB_VIEWER_SETTINGS();
	}

	/**
	 * Double-click speed, report area size, dynamic help and show scanned take their text from
	 * WEBVIEWER_OPTION keys, while the other settings labels use EPVWEB_SETTINGS keys.
	 */
	public static String settings_doubleclick_speed() {
		return Messages.WEBVIEWER_OPTION_DOUBLECLICK_SPEED();
	}

	public static String settings_longclick_speed() {
		return Messages.EPVWEB_SETTINGS_LONGCLICK_SPEED();
	}

	public static String settings_animation_speed() {
		return Messages.EPVWEB_SETTINGS_ANIMATION_SPEED();
	}

	public static String settings_reportarea_size() {
		return Messages.WEBVIEWER_OPTION_REPORTAREA_SIZE();
	}

	public static String settings_dynamic_help() {
		return Messages.WEBVIEWER_OPTION_DYNAMIC_HELP();
	}

	public static String settings_hide_all_help() {
		return Messages.EPVWEB_SETTINGS_HIDE_ALL_HELP();
	}

	public static String settings_context_help_only() {
		return Messages.EPVWEB_SETTINGS_CONTEXT_HELP_ONLY();
	}

	public static String settings_context_help_and_panels() {
		return Messages.EPVWEB_SETTINGS_CONTEXT_HELP_AND_PANELS();
	}

	public static String settings_show_scanned() {
		return Messages.WEBVIEWER_OPTION_SHOW_SCANNED();
	}

	public static String settings_show_annotations() {
		return Messages.EPVWEB_SETTINGS_SHOW_ANNOTATIONS();
	}

	/**
	 * The multiple-monitors label takes its text from the enable-window-open option key, so the
	 * text shown is whatever that key holds.
	 */
	public static String settings_use_multiple_monitors() {
		return Messages.WEBVIEWER_OPTION_ENABLE_WINDOW_OPEN();
	}

	public static String settings_default_linking() {
		return Messages.EPVWEB_SETTINGS_DEFAULT_LINKING();
	}

	public static String settings_color_settings() {
		return Messages.EPVWEB_SETTINGS_COLOR_SETTINGS();
	}

	public static String settings_component() {
		return Messages.EPVWEB_SETTINGS_COMPONENT();
	}

	/**
	 * The colour column label takes its text from the icon scheme colour key, not from a settings
	 * key.
	 */
	public static String settings_color() {
		return Messages.ICON_SCHEME_COLOR();
	}

	public static String settings_background() {
		return Messages.EPVWEB_SETTINGS_BACKGROUND();
	}

	public static String settings_menu() {
		return Messages.EPVWEB_SETTINGS_MENU();
	}

	public static String settings_text() {
		return Messages.EPVWEB_SETTINGS_TEXT();
	}

	public static String settings_annotation_default() {
		return Messages.EPVWEB_SETTINGS_ANNOTATION_DEFAULT();
	}

	public static String settings_annotation_default_selected() {
		return Messages.EPVWEB_SETTINGS_ANNOTATION_DEFAULT_SELECTED();
	}

	public static String settings_image_overlay() {
		return Messages.EPVWEB_SETTINGS_IMAGE_OVERLAY();
	}

	public static String settings_layout_grid_background() {
		return Messages.EPVWEB_SETTINGS_LAYOUT_GRID_BACKGROUND();
	}

	public static String settings_layout_grid_movement() {
		return Messages.EPVWEB_SETTINGS_LAYOUT_GRID_MOVEMENT();
	}

	public static String settings_manage_settings() {
		return Messages.EPVWEB_SETTINGS_MANAGE_SETTINGS();
	}

	public static String settings_for_this_computer_only() {
		return Messages.EPVWEB_SETTINGS_FOR_THIS_COMPUTER_ONLY();
	}

	public static String settings_reset() {
		return Messages.BUTTON_RESET();
	}

	/**
	 * Like the other accessors, this returns the message text as is; any padding or formatting is
	 * up to the caller.
	 */
	public static String study_has_no_images() {
		return Messages.EPVWEB_STUDY_HAS_NO_IMAGES();
	}

}
