/*
 * Holds shared string keys, API path fragments, category codes, timing numbers and process-wide
 * mutable state. Non-final statics such as IS_RUNNING, STATE_APP, NUMBER_NOTICE and IS_POST are
 * plain fields with no synchronization. Any code that reads or writes them sees the same single
 * copy.
 */
package asia.idoo.constants;

public class AppSettings {
	public static Boolean IS_RUNNING = true;

	public static final String REG_DEVICE = "REG_DEVICE";
	public static final String AUTH_KEY = "AUTH_KEY";
	public static final String CHECK_GPS = "CHECK_GPS";

	public static final String API_SERVER = "https://api.alerts.example/";

	public static final String API_REG_DEVICE = "api/device";
	public static final String API_REG_NODE = "api/node";
	public static final String API_DATA_NOTICES = "api/notices";
	public static final String API_DONATE = "api/donation";
	
	public static final String TIME_CA_CLICK = "TIME_CA_CLICK";
	public static final String TIME_TN_CLICK = "TIME_TN_CLICK";
	public static final String TIME_KX_CLICK = "TIME_KX_CLICK";
	public static final String SERVICE_START = "SERVICE_START";
	public static final String MODE_RINGTONE = "MODE_RINGTONE";
	public static final String MODE_NOTIFICATION = "MODE_NOTIFICATION";
	public static String STATE_APP = "";
	public static String active = "Active";
	public static String state = "";
	
	/**
	 * Category codes compared with a notice's cate code. NoticeAdapter styles CTG_CA and CTG_KX
	 * separately and treats every other value, CTG_TN included, as an accident.
	 */
	public static final String CTG_CA = "cong_an";
	public static final String CTG_KX = "ket_xe";
	public static final String CTG_TN = "tai_nan";
	public static final String APP_RUNNING = "APP_RUNNING";
	public static String FLAG_BUBBLE = "FLAG_BUBBLE";

	public static final int SERVICE_CALL = 300000;
	public static final int TIME_PUT_NODE = 120000;
	public static final String IN_RANGE = "IN_RANGE";
	public static String isCloseAd = "ISCLOSEAD";
	/**
	 * Counters start at zero and are changed only through direct writes to these static fields.
	 */
	public static int NUMBER_NOTICE = 0;
	public static int NUMBER_NOTICE_MAIN = 0;
	public static Boolean IS_POST = false;
	public static String ADDRESS_NOTICE="ADDRESS_NOTICE";
	public static String NUM_NOTICE="NUM_NOTICE";
	public static String IS_SHOW_POPUP_SHARE_FACEBOOK = "IS_SHOW_POPUP_SHARE_FACEBOOK";

	//Facebook Constants
	public static final String IS_ONLINE_FB = "IS_ONLINE_FB";
	public static final String ACCESS_TOKEN_FB = "ACCESS_TOKEN_FB";
	public static final int SPLASH_TIME = 3000;
	public static String FB_AUTHENTICATION_PROCESSING = "facebook_authentication_processing";
	
	public static final String ACCESS_KEY = "YOUR_ACCESS_KEY";
	public static final String SECRECT_KEY = "YOUR_SECRET_KEY";

	/**
	 * One constant for each of the four API path fragments above, listed in the same order.
	 */
	public static enum API {
		REG_DEVICE, REG_NODE, DATA_NOTICES, DONATE
	}
}
