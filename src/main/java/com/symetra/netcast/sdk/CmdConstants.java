package com.symetra.netcast.sdk;

/**
 * Key and value strings, and error numbers, exchanged in the command protocol. Each key and value
 * is matched on its exact text, including case and hyphens, so the wire value "time-out" and the
 * upper-case "OK" must not be normalised. Some texts are shared by different roles. "exception" is
 * both a command value and a key, and PARAM_APP_NAME and PROTO_APP_NAME_KEY both hold "app-name",
 * so changing one of a pair changes what the peer sees for the other use too. The error numbers 10
 * to 14 sent under PROTO_EXCEPTION_NO_KEY must stay distinct.
 */
class CmdConstants {

    public static final String HEADER_META = ".meta";

    /** cmd key */
    public static final String PROTO_CMD_KEY = "cmd";
    /** cmd to create session. */
    public static final String PROTO_CMD_VALUE_CREATE_SESSION = "create-session";
    /** cmd to attach to app. */
    public static final String PROTO_CMD_VALUE_ATTACH_APP = "attach-app";
    /** cmd to set wifi. */
    public static final String PROTO_CMD_VALUE_SET_WIFI = "set-wifi";
    /** prefix of cmd responses */
    public static final String PROTO_CMD_RESPONSE_PREFIX = "~";
    /** cmd to start app */
    public static final String PROTO_CMD_VALUE_START_APP = "start-app";
    /** cmd to cancel start app */
    public static final String PROTO_CMD_VALUE_CANCEL_START_APP = "cancel-start-app";
    /** cmd to report downloading percent */
    public static final String PROTO_CMD_VALUE_DOWNLOADING_APP = "downloading-app";
    /** cmd to notify attach app manager */
    public static final String PROTO_CMD_VALUE_ATTACH_APP_MANAGER = "attach-app-manager";
    /** cmd to notify exception */
    public static final String PROTO_CMD_VALUE_EXCEPTION = "exception";
    /** cmd to end session */
    public static final String PROTO_CMD_VALUE_END_SESSION = "end-session";

    /** exception key */
    public static final String PROTO_EXCEPTION_KEY = "exception";
    /** exception no key */
    public static final String PROTO_EXCEPTION_NO_KEY = "errno";

    /** Status value: app was closed. */
    public static final String PROTO_STATUS_VALUE_APP_CLOSED = "app-closed";

    /** Status value: app try later. */
    public static final String PROTO_STATUS_VALUE_TRY_LATER = "try-later";

    /** Status value: cancelled. */
    public static final String PROTO_STATUS_VALUE_CANCELLED = "cancelled";

    /** Status value: refused. */
    public static final String PROTO_STATUS_VALUE_REFUSED = "refused";

    /** Status value: timeout. */
    public static final String PROTO_STATUS_VALUE_TIMEOUT = "time-out";

    /** Status value: attach to an unknown app. */
    public static final String PROTO_STATUS_VALUE_INVALID_APP = "app-not-exists";

    /** Status */
    public static final String PROTO_STATUS_KEY = "status";

    /** Status value: success. */
    public static final String PROTO_STATUS_VALUE_OK = "OK";

    /** Status value: fail. */
    public static final String PROTO_STATUS_VALUE_FAILED = "FAILED_REASON";

    /** no app name for start app. */
    public static final int PROTO_EXCEPTION_NO_APP_NAME_NULL = 10;

    /** no message for post app message. */
    public static final int PROTO_EXCEPTION_NO_MESSAGE_NULL = 11;

    /** none of group started */
    public static final int PROTO_EXCEPTION_NO_NEW_GROUP_START = 12;

    /** unknow cmd */
    public static final int PROTO_EXCEPTION_NO_UNKNOWN_CMD = 13;

    /** json data error */
    public static final int PROTO_EXCEPTION_NO_JSON_DATA_ERROR = 14;

    /** app name param. */
    public static final String PARAM_APP_NAME = "app-name";

    /** home app */
    public static final String PROTO_HOME_APP = "home";

    /** downloading percent */
    public static final String PARAM_DOWNLOADING_PERCENT = "download-percent";

    /** keep session in quit app */
    public static final String PARAM_KEEP_SESSION = "keep-session";

    /** test app normal */
    public static final String TEST_APP_NORMAL = "normal";

    /** test app failed to start */
    public static final String TEST_APP_FAILED_TO_START = "failed-to-start";

    /** test app will download */
    public static final String TEST_APP_WILL_DOWNLOAD = "will-download";

    /** test app will endsession timeout */
    public static final String TEST_APP_WILL_ENDSESSION_TIMEOUT = "will-end-session-timeout";

    /** test app will attach timeout */
    public static final String TEST_APP_WILL_ATTACH_TIMEOUT = "will-attach-timeout";

    /** test app will start timeout */
    public static final String TEST_APP_WILL_START_TIMEOUT = "will-start-timeout";

    /** test daemon app will start session timeout */
    public static final String TEST_APP_WILL_DAEMON_STARTSESSION_TIMEOUT = "will-daemon-startsession-timeout";

    /** test daemon app will end session timeout */
    public static final String TEST_APP_WILL_DAEMON_ENDSESSION_TIMEOUT = "will-daemon-endsession-timeout";

    /** sender host name key */
    public static final String PROTO_SENDER_HOST_NAME_KEY = "sender-host-name";

    /** sender port key */
    public static final String PROTO_SENDER_PORT_KEY = "sender-port";

    /** app meta */
    public static final String PROTO_APP_META_KEY = "app-meta";

    /** app meta name */
    public static final String PROTO_APP_META_NAME = "name";

    /** app meta title */
    public static final String PROTO_APP_META_TITLE = "title";

    /** app meta image */
    public static final String PROTO_APP_META_IMG_URI = "img-uri";

    /** app mime data */
    public static final String PROTO_MIME_DATA_KEY = "mime-data";

    /** app name */
    public static final String PROTO_APP_NAME_KEY = "app-name";

    /** set-wifi name */
    public static final String PARAM_WIFI_NAME = "wifi-name";

    /** set-wifi password */
    public static final String PARAM_WIFI_PASSWORD = "wifi-password";

    /** set-wifi type */
    public static final String PARAM_WIFI_TYPE = "wifi-type";

    /** set-wifi key */
    public static final String PARAM_WIFI_KEY = "key";

    /** mime data type */
    public static final String PROTO_MIME_DATA_KEY_TYPE = "type";

    /** mime data payload */
    public static final String PROTO_MIME_DATA_KEY_DATA = "data";
}
