/*
 * Holds string keys, command names, numeric command ids and player status codes for messages in
 * the "ramp" namespace.
 */
package com.symetra.netcast.sdk;

public class RampConstants {
	/**
	 * These are the key names used in command messages. RAMP_CMD_KEY_EVENT_SEQ holds the same
	 * string as RAMP_CAST_STATUS_EVENT_SEQUENCE.
	 */
	public static final String RAMP_CMD_KEY_ID = "cmd_id";
	public static final String RAMP_CMD_KEY_TYPE = "type";
	public static final String RAMP_CMD_KEY_STATUS = "status";
	public static final String RAMP_CMD_KEY_URL = "url";
	public static final String RAMP_CMD_KEY_VALUE = "value";
	public static final String RAMP_CMD_KEY_VIDEO_NAME = "videoname";
	public static final String RAMP_CMD_KEY_EVENT_SEQ = "event_sequence";
	/**
	 * This is the namespace string these commands travel under.
	 */
	public static final String NAMESPACE_RAMP = "ramp";
	
	/**
	 * The ids run from 0 to 8, and each has a command string constant with the same suffix below.
	 */
	public final static int RAMP_CMD_ID_START = 0;
	public final static int RAMP_CMD_ID_INFO = 1;
	public final static int RAMP_CMD_ID_PLAY = 2;
	public final static int RAMP_CMD_ID_PAUSE = 3;
	public final static int RAMP_CMD_ID_STOP = 4;
	public final static int RAMP_CMD_ID_SEEKTO = 5;
	public final static int RAMP_CMD_ID_SETVOLUME = 6;
	public final static int RAMP_CMD_ID_MUTE = 7;
	public final static int RAMP_CMD_ID_DELETE = 8;
	
	/**
	 * These are the command names as upper-case strings.
	 */
	public final static String RAMP_CMD_START = "START";
	public final static String RAMP_CMD_INFO = "INFO";
	public final static String RAMP_CMD_PLAY = "PLAY";
	public final static String RAMP_CMD_PAUSE = "PAUSE";
	public final static String RAMP_CMD_STOP = "STOP";
	public final static String RAMP_CMD_SEEKTO = "SEEKTO";
	public final static String RAMP_CMD_SETVOLUME = "SETVOLUME";
	public final static String RAMP_CMD_MUTE = "MUTE";
	public final static String RAMP_CMD_DELETE = "DELETE";
	
	/**
	 * These are the keys of a cast status report.
	 */
	public final static String RAMP_CAST_STATUS_EVENT_SEQUENCE = "event_sequence";
	public final static String RAMP_CAST_STATUS_STATE = "state";
	public final static String RAMP_CAST_STATUS_CONTENT_ID = "content_id";
	public final static String RAMP_CAST_STATUS_CURRENT_TIME = "current_time";
	public final static String RAMP_CAST_STATUS_DURATION = "duration";
	public final static String RAMP_CAST_STATUS_MUTED = "muted";
	public final static String RAMP_CAST_STATUS_TIME_PROGRESS = "time_progress";
	public final static String RAMP_CAST_STATUS_TITLE = "title";
	public final static String RAMP_CAST_STATUS_VOLUME = "volume";

    /**
     * The status codes run from 1 to 6, so 0 is not a valid status.
     */
    public final static int PLAYER_STATUS_PREPAREING = 1;
    public final static int PLAYER_STATUS_PLAYING = 2;
    public final static int PLAYER_STATUS_PAUSE = 3;
    public final static int PLAYER_STATUS_STOP = 4;
    public final static int PLAYER_STATUS_IDLE = 5;
    public final static int PLAYER_STATUS_BUFFERING = 6;
}
