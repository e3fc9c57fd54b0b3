/*
 * Carries a UI event as two int codes, one for the screen or dialog (CLASS_*) and one for what
 * happened (EVENT_*), plus a mutable string-keyed parameter map that starts empty.
 */
package com.galratix.asdk.api;

import java.util.HashMap;
import java.util.Map;

public class TaskEvent {

	public static final int CLASS_UNKNOWN = 0;

	/**
	 * CLASS_* and EVENT_* values overlap; for example, CLASS_PROFILE_DIALOG and EVENT_OPEN are
	 * both 0x101, so a code has meaning only together with the getter that returned it.
	 */
	public static final int CLASS_PROFILE_DIALOG = 0x101;
	public static final int CLASS_INVITE_DIALOG = 0x102;
	public static final int CLASS_PAYMENT_DIALOG = 0x103;
	public static final int CLASS_SETTING_DIALOG = 0x104;
	public static final int CLASS_SUPPORT_DIALOG = 0x105;
	public static final int CLASS_INQUIRY_DIALOG = 0x106;
	public static final int CLASS_POINT_DIALOG = 0x107;
	public static final int CLASS_SPLASH = 0x110;
	public static final int CLASS_MAIN_MENU = 0x111;
	public static final int CLASS_REGISTER_PROFILE = 0x112;

	public static final int REGISTER_PROFILE_FROM_MEMBER_WITHOUT_STORE = 0;
	public static final int REGISTER_PROFILE_FROM_MEMBER_WITH_STORE = 2;


	public static final int EVENT_OPEN = 0x101;
	public static final int EVENT_CLOSE = 0x102;
	public static final int EVENT_ERROR = 0x104;
	public static final int EVENT_CANCEL = 0x103;
	public static final int EVENT_SUCCESS = 0x106;
	public static final int EVENT_DESTROY = 0x105;

	/**
	 * Equal to REGISTER_PROFILE_FROM_MEMBER_WITH_STORE; both are 2.
	 */
	public static final int REGISTER_PROFILE_WITH_STORE = 2;

	/**
	 * Constant keys for the parameter map. Its values are typed Object, so a reader casts each one
	 * to the type it expects.
	 */
	public static final String KEY_RESULT = "__RESULT";
	public static final String KEY_ACTIVITY = "__ACTIVITY";
	public static final String KEY_EXCEPTION = "__EXCEPTION";

	private int classType;
	private int eventType;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * No range check: either argument accepts any int, including values that match no constant.
	 */
	public TaskEvent(int clazz, int event) {
		this.classType = clazz;
		this.eventType = event;
	}

	public int getClassType() {
		return classType;
	}

	public int getEventType() {
		return eventType;
	}

	/**
	 * Returns the map itself, so callers add entries directly; each event has its own map.
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

}
