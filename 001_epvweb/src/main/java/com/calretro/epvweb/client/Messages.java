/*
 * Exposes every user-visible string of the web client as a static Java getter. On each call, the
 * getter runs the JavaScript function of the same name on the host page's epvlib.messages object
 * and returns its result. No text lives in Java: the class holds no fields and caches nothing, so
 * callers always see whatever that object returns at call time. Replacing the object or its
 * functions changes later results. The only order required is that the host page defines
 * epvlib.messages before any getter runs.
 */
package com.calretro.epvweb.client;

/**
 * All members are static and take no arguments, so none of these strings can carry inserted
 * values; any count, name or unit a caller needs is joined to the returned text in Java.
 */
public class Messages {
	/**
	 * The body between the JSNI markers is JavaScript, not Java; $wnd is GWT's handle to the host
	 * page window, which matters because compiled GWT code may run in its own frame where plain
	 * window would point elsewhere.
	 */
	public static native String EPVLIB_LAYOUT_PANEL_TITLE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_LAYOUT_PANEL_TITLE();
	}-*/;
	/**
	 * Renaming a Java method here leaves the JavaScript key untouched: the function name inside
	 * the block is a separate literal, so both must change together or the call will look up a key
	 * that does not exist.
	 */
	public static native String EPVLIB_TOGGLE_LAYOUT_PANEL()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_LAYOUT_PANEL();
	}-*/;
	/**
	 * If epvlib, messages or the named function is missing on the host window, the JavaScript call
	 * fails with a TypeError, which GWT raises at the Java call site as a JavaScriptException.
	 */
	public static native String EPVLIB_BACK_CLOSE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_BACK_CLOSE();
	}-*/;
	/**
	 * Calling through messages.name() binds this to the messages object inside the JavaScript
	 * function, so a function there can reach sibling entries through this.
	 */
	public static native String EPVLIB_TOGGLE_HELP()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_HELP();
	}-*/;
	/**
	 * A JavaScript undefined or null result arrives in Java as null, so a caller that concatenates
	 * the text gets the word null rather than an exception.
	 */
	public static native String EPVLIB_CHANGE_WINDOW_LAYOUT()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_CHANGE_WINDOW_LAYOUT();
	}-*/;
	/**
	 * The EPVLIB_ keys from here down to EPVLIB_OVERLAY_CUSTOM are read from the same messages
	 * object as the EPVWEB_ keys; the prefix is only part of the key text and selects no other
	 * source.
	 */
	public static native String EPVLIB_TOGGLE_SETTINGS_PANEL()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_SETTINGS_PANEL();
	}-*/;
	public static native String EPVLIB_TOGGLE_FULLSCREEN()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_FULLSCREEN();
	}-*/;
	public static native String EPVLIB_SHOW_WARNING_MESSAGES()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_SHOW_WARNING_MESSAGES();
	}-*/;
	public static native String EPVLIB_TOGGLE_REPORT_PANEL()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_REPORT_PANEL();
	}-*/;
	/**
	 * EPVLIB_CREATE_ANNOTATIONS and EPVLIB_TOGGLE_ANNOTATIONS are distinct keys, as are
	 * EPVLIB_CREATE_LAYOUT and EPVLIB_CHANGE_WINDOW_LAYOUT; each getter maps to exactly one key,
	 * so none falls back to a related one when its key is absent.
	 */
	public static native String EPVLIB_CREATE_ANNOTATIONS()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_CREATE_ANNOTATIONS();
	}-*/;
	public static native String EPVLIB_TOGGLE_SERIES_LINKING()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_SERIES_LINKING();
	}-*/;
	public static native String EPVLIB_OPEN_IMAGE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_OPEN_IMAGE();
	}-*/;
	public static native String EPVLIB_TOGGLE_ANNOTATIONS()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_ANNOTATIONS();
	}-*/;
	public static native String EPVLIB_REMOVE_STUDY()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_REMOVE_STUDY();
	}-*/;
	public static native String EPVLIB_OPEN_STUDY()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_OPEN_STUDY();
	}-*/;
	public static native String EPVLIB_OPEN_SERIES()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_OPEN_SERIES();
	}-*/;
	public static native String EPVLIB_REMOVE_ANNOTATION()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_REMOVE_ANNOTATION();
	}-*/;
	public static native String EPVLIB_CLEAR()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_CLEAR();
	}-*/;
	public static native String EPVLIB_BACK()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_BACK();
	}-*/;
	public static native String EPVLIB_CREATE_LAYOUT()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_CREATE_LAYOUT();
	}-*/;
	public static native String EPVLIB_TOGGLE_STATUS_BAR()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_TOGGLE_STATUS_BAR();
	}-*/;
	public static native String EPVLIB_PREVIOUS_MESSAGE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_PREVIOUS_MESSAGE();
	}-*/;
	public static native String EPVLIB_NEXT_MESSAGE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_NEXT_MESSAGE();
	}-*/;
	public static native String EPVLIB_REMOVE_MESSAGE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_REMOVE_MESSAGE();
	}-*/;
	/**
	 * The keys from EPVLIB_POINTER to EPVLIB_MEASURE_ANGLE are separate lookups with no shared
	 * base text; each tool label must be defined on its own in the messages object.
	 */
	public static native String EPVLIB_POINTER()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_POINTER();
	}-*/;
	public static native String EPVLIB_FREE_REGION()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_FREE_REGION();
	}-*/;
	public static native String EPVLIB_REGION_OF_INTEREST()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_REGION_OF_INTEREST();
	}-*/;
	public static native String EPVLIB_HOUNSFIELD_VALUE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_HOUNSFIELD_VALUE();
	}-*/;
	public static native String EPVLIB_MEASURE_DISTANCE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_MEASURE_DISTANCE();
	}-*/;
	public static native String EPVLIB_MEASURE_ANGLE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_MEASURE_ANGLE();
	}-*/;
	public static native String EPVLIB_OVERLAY_KEYIMAGE()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_OVERLAY_KEYIMAGE();
	}-*/;
	public static native String EPVLIB_OVERLAY_CUSTOM()
	/*-{
		return $wnd.epvlib.messages.EPVLIB_OVERLAY_CUSTOM();
	}-*/;
	/**
	 * The EPVWEB_WEBGL_ keys from here on follow no alphabetical order; lookup is by name, so the
	 * order of methods in this class has no effect on results.
	 */
	public static native String EPVWEB_WEBGL_RETURN_TO_SERIES()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_RETURN_TO_SERIES();
	}-*/;
	/**
	 * EPVWEB_WEBGL_CLICK, EPVWEB_WEBGL_DOUBLE_CLICK and EPVWEB_WEBGL_CLICK_AND_DRAG are three
	 * separate strings; a caller that wants a combined phrase concatenates two getter results
	 * itself.
	 */
	public static native String EPVWEB_WEBGL_CLICK()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_CLICK();
	}-*/;
	/**
	 * The four edge keys TOP, LEFT, RIGHT and BOTTOM are not adjacent in this class; BOTTOM_EDGE
	 * sits further down after GENERIC_SELECT, so a search for all four should cover the whole
	 * file.
	 */
	public static native String EPVWEB_WEBGL_TOP_EDGE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_TOP_EDGE();
	}-*/;
	public static native String EPVWEB_WEBGL_ROTATE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_ROTATE();
	}-*/;
	public static native String EPVWEB_WEBGL_CLICK_AND_DRAG()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_CLICK_AND_DRAG();
	}-*/;
	public static native String EPVWEB_WEBGL_FLIP()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_FLIP();
	}-*/;
	public static native String EPVWEB_WEBGL_DOUBLE_CLICK()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_DOUBLE_CLICK();
	}-*/;
	public static native String EPVWEB_WEBGL_LEFT_EDGE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_LEFT_EDGE();
	}-*/;
	public static native String EPVWEB_WEBGL_PREVIOUS_SERIES()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_PREVIOUS_SERIES();
	}-*/;
	public static native String EPVWEB_WEBGL_SCROLL()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_SCROLL();
	}-*/;
	public static native String EPVWEB_WEBGL_RIGHT_EDGE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_RIGHT_EDGE();
	}-*/;
	public static native String EPVWEB_WEBGL_NEXT_SERIES()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_NEXT_SERIES();
	}-*/;
	public static native String EPVWEB_WEBGL_LOCALIZER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_LOCALIZER();
	}-*/;
	/**
	 * Keys beginning with the lowercase term prefix share the messages object with the rest;
	 * termSHOW and termHIDE are separate lookups, so a label that switches between them calls one
	 * or the other each time.
	 */
	public static native String termSHOW()
	/*-{
		return $wnd.epvlib.messages.termSHOW();
	}-*/;
	public static native String termHIDE()
	/*-{
		return $wnd.epvlib.messages.termHIDE();
	}-*/;
	public static native String GENERIC_SELECT()
	/*-{
		return $wnd.epvlib.messages.GENERIC_SELECT();
	}-*/;
	public static native String EPVWEB_WEBGL_BOTTOM_EDGE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_BOTTOM_EDGE();
	}-*/;
	/**
	 * The ruler keys from EPVWEB_WEBGL_RULER through EPVWEB_WEBGL_CLICK_RULER_THEN_CLICK_AND_DRAG
	 * each return one complete string that the messages object holds whole; nothing is assembled
	 * here.
	 */
	public static native String EPVWEB_WEBGL_RULER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_RULER();
	}-*/;
	public static native String EPVWEB_WEBGL_PLACE_ENDPOINT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_PLACE_ENDPOINT();
	}-*/;
	public static native String EPVWEB_WEBGL_RESET_RULER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_RESET_RULER();
	}-*/;
	public static native String EPVWEB_WEBGL_DOUBLE_CLICK_RULER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_DOUBLE_CLICK_RULER();
	}-*/;
	public static native String EPVWEB_WEBGL_QUICK_MEASURE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_QUICK_MEASURE();
	}-*/;
	public static native String EPVWEB_WEBGL_CLICK_RULER_THEN_CLICK_AND_DRAG()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_CLICK_RULER_THEN_CLICK_AND_DRAG();
	}-*/;
	public static native String EPVWEB_ERHOST_IE_COMPATIBILITY_MODE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_IE_COMPATIBILITY_MODE();
	}-*/;
	/**
	 * The load and failure texts from here to
	 * EPVWEB_WEBGL_YOUR_BROWSER_DOES_NOT_SUPPORT_WEBGL_NOW_EXIT depend on the same epvlib object
	 * as every other getter, so they cannot supply text for a failure that happens before that
	 * object exists.
	 */
	public static native String EPVWEB_WEBGL_LOADING_STUDY_DATA()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_LOADING_STUDY_DATA();
	}-*/;
	public static native String EPVWEB_WEBGL_COULD_NOT_INITIALISE_SHADERS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_COULD_NOT_INITIALISE_SHADERS();
	}-*/;
	public static native String EPVWEB_WEBGL_FAILED_TO_DOWNLOAD_STUDY_INFO()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_FAILED_TO_DOWNLOAD_STUDY_INFO();
	}-*/;
	public static native String EPVWEB_WEBGL_FAILED_TO_PARSE_STUDY_INFO()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_FAILED_TO_PARSE_STUDY_INFO();
	}-*/;
	public static native String EPVWEB_WEBGL_WEB_VIEWER_RUNNING_DEGRADE_MODE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_WEB_VIEWER_RUNNING_DEGRADE_MODE();
	}-*/;
	public static native String EPVWEB_WEBGL_COULDNT_CREATE_HTML5_CANVAS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_COULDNT_CREATE_HTML5_CANVAS();
	}-*/;
	public static native String EPVWEB_WEBGL_NOT_SUPPORTED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_NOT_SUPPORTED();
	}-*/;
	public static native String EPVWEB_WEBGL_YOUR_BROWSER_DOES_NOT_SUPPORT_WEBGL_NOW_EXIT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBGL_YOUR_BROWSER_DOES_NOT_SUPPORT_WEBGL_NOW_EXIT();
	}-*/;
	/**
	 * Each getter runs synchronously and returns immediately; nothing here waits on a network or a
	 * promise, so it can be called from inside any callback.
	 */
	public static native String EPVWEB_ERACT_UNEXPECTED_REPLY_RECEIVED_FROM_SERVER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERACT_UNEXPECTED_REPLY_RECEIVED_FROM_SERVER();
	}-*/;
	public static native String EPVWEB_ERACT_FAILED_TO_SEND_ACTIVITY_TO_SERVER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERACT_FAILED_TO_SEND_ACTIVITY_TO_SERVER();
	}-*/;
	public static native String EPVWEB_ERDOC_STREAMING_OVER_WEBSOCKETS_FAILED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERDOC_STREAMING_OVER_WEBSOCKETS_FAILED();
	}-*/;
	public static native String EPVWEB_ERDOC_RECEIVING_IMAGE_DATA()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERDOC_RECEIVING_IMAGE_DATA();
	}-*/;
	/**
	 * EPVWEB_ERSTUDY_MALE and EPVWEB_ERSTUDY_FEMALE are two fixed keys; mapping a stored value
	 * onto one of them is done by callers, and no getter here handles an unknown or empty value.
	 */
	public static native String EPVWEB_ERSTUDY_MALE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDY_MALE();
	}-*/;
	public static native String EPVWEB_ERSTUDY_FEMALE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDY_FEMALE();
	}-*/;
	/**
	 * Singular and plural forms are separate keys: termSERIES with termSERIES_PLURAL, and
	 * termIMAGE with termIMAGE_PLURAL. With no count passed, the caller must choose the form by
	 * number, for example singular for 1 and plural for 2.
	 */
	public static native String termSERIES()
	/*-{
		return $wnd.epvlib.messages.termSERIES();
	}-*/;
	public static native String termSERIES_PLURAL()
	/*-{
		return $wnd.epvlib.messages.termSERIES_PLURAL();
	}-*/;
	public static native String termIMAGE()
	/*-{
		return $wnd.epvlib.messages.termIMAGE();
	}-*/;
	public static native String termIMAGE_PLURAL()
	/*-{
		return $wnd.epvlib.messages.termIMAGE_PLURAL();
	}-*/;
	/**
	 * The EPVWEB_ERHOST_ support messages can differ only by suffix, for instance
	 * ARRAY_BUFFERS_NOT_SUPPORTED and ARRAY_BUFFERS_NOT_SUPPORTED_IE9; each is its own key and
	 * must exist in the messages object for its getter to succeed.
	 */
	public static native String EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_HTML5_CANVAS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_HTML5_CANVAS();
	}-*/;
	public static native String EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_ARRAY_BUFFERS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_BROWSER_DOESNT_SUPPORT_ARRAY_BUFFERS();
	}-*/;
	public static native String EPVWEB_ERHOST_WEBSOCKETS_NOT_SUPPORTED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_WEBSOCKETS_NOT_SUPPORTED();
	}-*/;
	public static native String EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED_IE9()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED_IE9();
	}-*/;
	public static native String EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERHOST_ARRAY_BUFFERS_NOT_SUPPORTED();
	}-*/;
	public static native String EPVWEB_ERIMAGE_RAW_IMAGE_DOWNLOAD_ERROR()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERIMAGE_RAW_IMAGE_DOWNLOAD_ERROR();
	}-*/;
	/**
	 * EPVWEB_ERVIEWMOB_PIXELS_ABBREVIATION and EPVWEB_ERVIEWMOB_MILLIMETERS_ABBREVIATION return
	 * only a unit; any spacing between a number and the unit is whatever the caller adds, as no
	 * formatting happens here.
	 */
	public static native String EPVWEB_ERVIEWMOB_PIXELS_ABBREVIATION()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_PIXELS_ABBREVIATION();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_MILLIMETERS_ABBREVIATION()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_MILLIMETERS_ABBREVIATION();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_DOWNLOADING_STUDY_INFO()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_DOWNLOADING_STUDY_INFO();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_PACS_VIEWER_LITE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_PACS_VIEWER_LITE();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_USE_BROWSER_TO_OPEN_STUDY()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_USE_BROWSER_TO_OPEN_STUDY();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_ERROR_OPENING_STUDY()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_ERROR_OPENING_STUDY();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_NOT_INTENDED_FOR_DIAGNOSTIC_USE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_NOT_INTENDED_FOR_DIAGNOSTIC_USE();
	}-*/;
	public static native String EPVWEB_ERVIEWMOB_DOWNLOADED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERVIEWMOB_DOWNLOADED();
	}-*/;
	/**
	 * The login group from EPVWEB_ERLOGIN_LOGIN to
	 * EPVWEB_ERLOGIN_UNEXPECTED_REPLY_RECEIVED_RESPONSE_TO_LOGIN mixes prefixes, including
	 * termUSER, INDEX_PASSWORD_LABEL and BUTTON_RETRY; any label added here must use the exact key
	 * present in the messages object, whatever its prefix.
	 */
	public static native String EPVWEB_ERLOGIN_LOGIN()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERLOGIN_LOGIN();
	}-*/;
	public static native String EPVWEB_ERLOGIN_SESSION_EXPIRED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERLOGIN_SESSION_EXPIRED();
	}-*/;
	public static native String termUSER()
	/*-{
		return $wnd.epvlib.messages.termUSER();
	}-*/;
	public static native String INDEX_PASSWORD_LABEL()
	/*-{
		return $wnd.epvlib.messages.INDEX_PASSWORD_LABEL();
	}-*/;
	public static native String EPVWEB_ERLOGIN_FAILED_TO_SEND_LOGIN_REQUEST_TO_SERVER()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERLOGIN_FAILED_TO_SEND_LOGIN_REQUEST_TO_SERVER();
	}-*/;
	public static native String EPVWEB_ERLOGIN_LOGIN_FAILED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERLOGIN_LOGIN_FAILED();
	}-*/;
	public static native String BUTTON_RETRY()
	/*-{
		return $wnd.epvlib.messages.BUTTON_RETRY();
	}-*/;
	public static native String EPVWEB_ERLOGIN_UNEXPECTED_REPLY_RECEIVED_RESPONSE_TO_LOGIN()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERLOGIN_UNEXPECTED_REPLY_RECEIVED_RESPONSE_TO_LOGIN();
	}-*/;
	/**
	 * Time units come in pairs read from differently prefixed keys: EPVWEB_ERSTUDYCLIENT_YEAR with
	 * MELLEVEX_IMFILTERDATE_YEARS, and likewise month and week, with termDAY paired with
	 * MELLEVEX_IMFILTERDATE_DAYS. Because singular and plural come from unrelated prefixes, both
	 * must be defined.
	 */
	public static native String EPVWEB_ERSTUDYCLIENT_YEAR()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDYCLIENT_YEAR();
	}-*/;
	public static native String MELLEVEX_IMFILTERDATE_YEARS()
	/*-{
		return $wnd.epvlib.messages.MELLEVEX_IMFILTERDATE_YEARS();
	}-*/;
	public static native String EPVWEB_ERSTUDYCLIENT_MONTH()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDYCLIENT_MONTH();
	}-*/;
	public static native String MELLEVEX_IMFILTERDATE_MONTHS()
	/*-{
		return $wnd.epvlib.messages.MELLEVEX_IMFILTERDATE_MONTHS();
	}-*/;
	public static native String EPVWEB_ERSTUDYCLIENT_WEEK()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDYCLIENT_WEEK();
	}-*/;
	public static native String MELLEVEX_IMFILTERDATE_WEEKS()
	/*-{
		return $wnd.epvlib.messages.MELLEVEX_IMFILTERDATE_WEEKS();
	}-*/;
	public static native String termDAY()
	/*-{
		return $wnd.epvlib.messages.termDAY();
	}-*/;
	public static native String MELLEVEX_IMFILTERDATE_DAYS()
	/*-{
		return $wnd.epvlib.messages.MELLEVEX_IMFILTERDATE_DAYS();
	}-*/;
	/**
	 * EPVWEB_ERSTUDYCLIENT_OLD is a separate word from the unit keys above; a phrase built from a
	 * number, a unit and this word is assembled by the caller, which also fixes its word order.
	 */
	public static native String EPVWEB_ERSTUDYCLIENT_OLD()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDYCLIENT_OLD();
	}-*/;
	public static native String EPVWEB_ERSTUDYCLIENT_SEX()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_ERSTUDYCLIENT_SEX();
	}-*/;
	public static native String EPVWEB_EPVWEBHELP_CLICK_TO_SHOW_REPORT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_EPVWEBHELP_CLICK_TO_SHOW_REPORT();
	}-*/;
	public static native String EPVWEB_IE11_WEBGL_TEXTURE_MODE_MEMORY_USAGE_SUBOPTIMAL()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_IE11_WEBGL_TEXTURE_MODE_MEMORY_USAGE_SUBOPTIMAL();
	}-*/;
	public static native String EPVWEB_NO_STUDIES_HAVE_BEEN_SPECIFIED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_NO_STUDIES_HAVE_BEEN_SPECIFIED();
	}-*/;
	public static native String EPVWEB_WEBVIEWER_NETWORK_ERROR()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_WEBVIEWER_NETWORK_ERROR();
	}-*/;
	/**
	 * The labels from EPVWEB_SETTINGS_MANAGE_LAYOUT to EPVWEB_STUDY_HAS_NO_IMAGES mix
	 * EPVWEB_SETTINGS_, WEBVIEWER_OPTION_, BUTTON_ and ICON_ keys; each is fetched by its own
	 * getter, so a missing key makes only that one getter throw.
	 */
	public static native String EPVWEB_SETTINGS_MANAGE_LAYOUT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_MANAGE_LAYOUT();
	}-*/;
	public static native String BUTTON_SAVE()
	/*-{
		return $wnd.epvlib.messages.BUTTON_SAVE();
	}-*/;
	public static native String EPVWEB_SETTINGS_LOAD()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_LOAD();
	}-*/;
	public static native String EPVWEB_SETTINGS_DELETE()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_DELETE();
	}-*/;
	public static native String EPVWEB_SETTINGS_WEB_VIEWER_SETTINGS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_WEB_VIEWER_SETTINGS();
	}-*/;
	/**
	 * WEBVIEWER_OPTION_DOUBLECLICK_SPEED and EPVWEB_SETTINGS_LONGCLICK_SPEED sit side by side but
	 * use different prefixes; keep each as written, since changing a prefix would require the same
	 * rename in the messages object.
	 */
	public static native String WEBVIEWER_OPTION_DOUBLECLICK_SPEED()
	/*-{
		return $wnd.epvlib.messages.WEBVIEWER_OPTION_DOUBLECLICK_SPEED();
	}-*/;
	public static native String EPVWEB_SETTINGS_LONGCLICK_SPEED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_LONGCLICK_SPEED();
	}-*/;
	public static native String EPVWEB_SETTINGS_ANIMATION_SPEED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_ANIMATION_SPEED();
	}-*/;
	public static native String WEBVIEWER_OPTION_REPORTAREA_SIZE()
	/*-{
		return $wnd.epvlib.messages.WEBVIEWER_OPTION_REPORTAREA_SIZE();
	}-*/;
	public static native String WEBVIEWER_OPTION_DYNAMIC_HELP()
	/*-{
		return $wnd.epvlib.messages.WEBVIEWER_OPTION_DYNAMIC_HELP();
	}-*/;
	/**
	 * EPVWEB_SETTINGS_HIDE_ALL_HELP, EPVWEB_SETTINGS_CONTEXT_HELP_ONLY and
	 * EPVWEB_SETTINGS_CONTEXT_HELP_AND_PANELS are three separate labels; these getters only return
	 * text and hold no record of which option is selected.
	 */
	public static native String EPVWEB_SETTINGS_HIDE_ALL_HELP()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_HIDE_ALL_HELP();
	}-*/;
	public static native String EPVWEB_SETTINGS_CONTEXT_HELP_ONLY()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_CONTEXT_HELP_ONLY();
	}-*/;
	public static native String EPVWEB_SETTINGS_CONTEXT_HELP_AND_PANELS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_CONTEXT_HELP_AND_PANELS();
	}-*/;
	public static native String WEBVIEWER_OPTION_SHOW_SCANNED()
	/*-{
		return $wnd.epvlib.messages.WEBVIEWER_OPTION_SHOW_SCANNED();
	}-*/;
	public static native String EPVWEB_SETTINGS_SHOW_ANNOTATIONS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_SHOW_ANNOTATIONS();
	}-*/;
	public static native String WEBVIEWER_OPTION_ENABLE_WINDOW_OPEN()
	/*-{
		return $wnd.epvlib.messages.WEBVIEWER_OPTION_ENABLE_WINDOW_OPEN();
	}-*/;
	public static native String EPVWEB_SETTINGS_DEFAULT_LINKING()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_DEFAULT_LINKING();
	}-*/;
	/**
	 * The color settings labels from EPVWEB_SETTINGS_COLOR_SETTINGS down to
	 * EPVWEB_SETTINGS_LAYOUT_GRID_MOVEMENT return names only; no color value is read or returned
	 * here.
	 */
	public static native String EPVWEB_SETTINGS_COLOR_SETTINGS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_COLOR_SETTINGS();
	}-*/;
	public static native String EPVWEB_SETTINGS_COMPONENT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_COMPONENT();
	}-*/;
	public static native String ICON_SCHEME_COLOR()
	/*-{
		return $wnd.epvlib.messages.ICON_SCHEME_COLOR();
	}-*/;
	public static native String EPVWEB_SETTINGS_BACKGROUND()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_BACKGROUND();
	}-*/;
	public static native String EPVWEB_SETTINGS_MENU()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_MENU();
	}-*/;
	public static native String EPVWEB_SETTINGS_TEXT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_TEXT();
	}-*/;
	public static native String EPVWEB_SETTINGS_ANNOTATION_DEFAULT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_ANNOTATION_DEFAULT();
	}-*/;
	public static native String EPVWEB_SETTINGS_ANNOTATION_DEFAULT_SELECTED()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_ANNOTATION_DEFAULT_SELECTED();
	}-*/;
	public static native String EPVWEB_SETTINGS_IMAGE_OVERLAY()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_IMAGE_OVERLAY();
	}-*/;
	public static native String EPVWEB_SETTINGS_LAYOUT_GRID_BACKGROUND()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_LAYOUT_GRID_BACKGROUND();
	}-*/;
	public static native String EPVWEB_SETTINGS_LAYOUT_GRID_MOVEMENT()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_LAYOUT_GRID_MOVEMENT();
	}-*/;
	public static native String EPVWEB_SETTINGS_MANAGE_SETTINGS()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_MANAGE_SETTINGS();
	}-*/;
	public static native String EPVWEB_SETTINGS_FOR_THIS_COMPUTER_ONLY()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_SETTINGS_FOR_THIS_COMPUTER_ONLY();
	}-*/;
	public static native String BUTTON_RESET()
	/*-{
		return $wnd.epvlib.messages.BUTTON_RESET();
	}-*/;
	/**
	 * EPVWEB_STUDY_HAS_NO_IMAGES is the last getter; adding a new message means adding a method of
	 * the same shape here and defining a matching function on epvlib.messages in the host page.
	 */
	public static native String EPVWEB_STUDY_HAS_NO_IMAGES()
	/*-{
		return $wnd.epvlib.messages.EPVWEB_STUDY_HAS_NO_IMAGES();
	}-*/;
}
