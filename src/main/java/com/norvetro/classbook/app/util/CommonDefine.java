/*
 * Holds the app's shared constants: preference and intent-extra keys, broadcast action strings,
 * storage paths, server endpoint strings and numeric limits, plus nested holder classes for table
 * and column names, item types, store contexts, bottom tabs and banner types. Every field declared
 * in an interface is implicitly public static final, and nested classes in an interface are
 * implicitly public static, so every value is reached through the type name with no instance.
 * Initializers that only join other constants are themselves constant expressions. Many endpoint
 * strings are built by prefixing SERVICE_HEADER, so that one field sets the host and scheme for
 * each of those.
 */
package com.norvetro.classbook.app.util;

public interface CommonDefine {

  String APP_CODE = "CBA_SAMSUNG";

	String EMAIL_GOOGLE = "email_google";
	String DOT = ".";
	String DASH = "|";
	String TOKEN = "token";
	String CB_KEY = "clsb";
	/**
	 * PATH_QUIZ_DATA spells out ROOT_QUIZ followed by "media/" as a separate literal, so changing
	 * ROOT_QUIZ does not change it; the two must be edited together to stay in step.
	 */
	String PATH_QUIZ_DATA = "/sdcard/quizdata/media/";
	String QUIZ_PACKAGE = "com.norvetro.classbook.quiz";
	/**
	 * An intent action string; it is matched exactly and case-sensitively against the action of
	 * any intent it is compared with.
	 */
	String DICTIONARY_INTENT = "colordict.intent.action.SEARCH";
	String INTERACTIVE_PAKAGE = "com.norvetro.interactive";
	String VALUE_CLIENT = "/classbookapp";
	/**
	 * Content provider authority
	 */
	String PROVIDER = "com.norvetro.classbook.app.contentprovider";
	/**
	 * ZERO and NEGATIVE_ONE are plain int values; ONE below is derived from ZERO, so ZERO + 1
	 * evaluates to 0 + 1 = 1.
	 */
	int ZERO = 0;
	int NEGATIVE_ONE = -1;
	/**
	 * Thumbnail size is 240 wide by 340 high, a portrait shape with a ratio of 240:340, which
	 * reduces to 12:17.
	 */
	int THUMB_W = 240;
	int THUMB_H = 340;
	String COVER_PATH = "/book_config/cover.clsbi21";
	int ONE = ZERO + 1;
	/**
	 * The value 10000 carries no unit here; the unit is whatever the API it is passed to uses.
	 */
	int CONNECT_TIMEOUT = 10000;
	String FACEBOOK = "facebook";
	String GOOGLE = "google";
	String DISPLAY_NAME = "display_name";
	/**
	 * Check version cua ung dung
	 */
	String VERSION = "3.2.1";
	String SOFTWARE_NAME = "Classbook";
	String METHOD_GET = "get";
	String METHOD_POST = "post";
	/**
	 * URL cho in SDCARD
	 */
	String SDCARD_MOUNT = "MOUNTED";
	String SDCARD_UNMOUNT = "UNMOUNTED";
	String ROOT_PATH = "/sdcard/Classbook/";
	String ROOT_QUIZ = "/sdcard/quizdata/";
	String TEMP_DOWNLOAD_FOLDER = "/sdcard/Classbook//tmp";
	String PASSWORD = "password";
	String USERNAME = "username";
	String LOGIN_TYPE = "login_type";
	String IS_SAVE_LOGIN = "is_save_login";
	String IS_TICK_SAVE_LOGIN = "is_tick_save_login";
	String TOKEN_GOOGLE = "google_token";
	String TOKEN_FACEBOOK = "facebook_token";
	String FIRST_TIME = "first_time";
	/**
	 * SORT_SHELF ends with an underscore, so text can be appended directly to form a key:
	 * SORT_SHELF + 2 gives "sort_shelf_2". It never equals ACTION_SORT_SHELF ("sort_shelf"), which
	 * has no trailing underscore.
	 */
	String SORT_SHELF = "sort_shelf_";
	String SHOW_SHELF = "show_shelf";
	String GIFT = "gift";
	String SAMSUNG_GIFT = "samsung_gift";
	String SHOW_NOTE_GIFT = "show_note_gift";
	/**
	 * Service cua Google Cloud Message
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Both display actions begin with the same text as ACTION_FILTER, followed by a dot and a
	 * suffix.
	 */
	String DISPLAY_MESSAGE_ACTION = "com.norvetro.classbook.app.DISPLAY_MESSAGE";
	String DISPLAY_NOTIFICATION_ACTION = "com.norvetro.classbook.app.DISPLAY_NOTIFICATION";
	String EXTRA_CODE = "code";
	String EXTRA_MESSAGE = "message";
	String EXTRA_CONTENT = "content";
	String EXTRA_VERSION = "version";
	String EXTRA_LINK = "link";
	/**
	 * GCM_MESSAGE holds the same text as ACTION_GCM_MESSAGE ("gcm_message"), so equals() cannot
	 * tell the two apart wherever both are compared against one value.
	 */
	String GCM_MESSAGE = "gcm_message";
	String ALERT_GCM = "alert_gcm";
  String SERVER_URL = "http://app.edu-shop.example/cbs/gcm/api";
  String PACKAGE_THUMB = "http://app.edu-shop.example/static/package/";
  String BANNER_URL = "http://app.edu-shop.example/static/banner/";

  // SERVICE

  String URL_COVER = "http://app.edu-shop.example/cbs/download/thumb/";
  String SERVICE_HEADER = "http://app.edu-shop.example/";
  /**
   * SERVICE_HEADER ends with "/", so each suffix joined to it starts without a slash; adding a
   * leading slash to a suffix would put "//" into the path.
   */
  String URL_BUY = SERVICE_HEADER + "cbm/login";
  String SERVICE_GET_PRODUCT_DETAILS =
      SERVICE_HEADER + "cbs/products/get_info_by_code.json/";
  String SERVICE_COFIRM_BUY =
      SERVICE_HEADER + "cbs20/users/confirm_buy_classbookapp.json/";
  String SERVICE_REGIS = SERVICE_HEADER + "cbs/users/register.json";
  /**
   * The path segment and query string are fixed in the constant, so any further parameter added to
   * it must start with "&", not "?".
   */
  String SERVICE_TOP_NEW =
      SERVICE_HEADER
          + "cbs/products/topnew.json/20?product_type=book&version=Android";
  String SERVICE_LOGIN = SERVICE_HEADER + "cbs/users/authentication.json";
  /**
   * SERVICE_LOGIN_GG_NEW and SERVICE_LOGIN_GG share one path; only the second ends in
   * "?access_token=", so a token appended to it becomes the value of that query parameter.
   */
  String SERVICE_LOGIN_GG_NEW = SERVICE_HEADER + "cbs20/users/authentication_gg.json";
  String SERVICE_BUY_PACKAGE = SERVICE_HEADER + "cbs20/package_product/user_buy_package.json";
  String SERVICE_LOGIN_GG = SERVICE_HEADER + "cbs20/users/authentication_gg.json?access_token=";
  String SERVICE_LOGIN_FB = SERVICE_HEADER + "cbs20/users/authentication_fb.json?access_token=";
  String SERVICE_UPDATE_USER = SERVICE_HEADER + "cbs/users/update.json";
  String SERVICE_TOP_DOWN =
      SERVICE_HEADER
          + "cbs/products/toppay.json/20?product_type=book&version=Android";
  String SERVICE_RECOMEND = SERVICE_HEADER + "cbs/home_topic_item/get.json/1";
  String SERVICE_GET_CLASS =
      SERVICE_HEADER + "cbs/subjects/classes.json/1";
  /**
   * Endpoints ending in "/" take an id or further path segment appended directly, with no
   * separator, for example SERVICE_CATEGORY_ITEM + "12".
   */
  String SERVICE_CATEGORY_ITEM =
      SERVICE_HEADER + "cbs/products/get.json/";
  String SERVICE_GET_CATEGORY =
      SERVICE_HEADER
          + "cbs/categories/get_tree.json?version=ANDROID_APP";
  /**
   * Ends in "id=", so the value appended becomes the id query parameter; any extra parameter must
   * follow with "&".
   */
  String SERVICE_TOPIC_INFO =
      SERVICE_HEADER + "cbs/home_topic/getinfo.json?id=";
  /**
   * Ends in "?", so name=value pairs are appended directly and joined to each other with "&";
   * SERVICE_SEARCH_HISTORY and SERVICE_QRCODE_CHECK_BUY_PRODUCT follow the same pattern.
   */
  String SERVICE_SEARCH_ADVANCE =
      SERVICE_HEADER + "cbs/products/search_advance.json/0/1000?";
  String SERVICE_VERSION = SERVICE_HEADER + "cbs/version/get.json/";
  String SERVICE_TOPIC_ITEM = SERVICE_HEADER + "cbs/home_topic_item/get.json/";
  String SERVICE_GET_SUBJECT = SERVICE_HEADER + "cbs/subjects/get.json";
  String SERVICE_GET_MEDIA = SERVICE_HEADER
      + "cbs20/product/get_list_media.json/";
  String SERVICE_CHECK_PRODUCT = SERVICE_HEADER
      + "cbs20/users/check_user_buy_product.json";
  String SERVICE_CHECK_SAMSUNG_GIFT = SERVICE_HEADER
      + "cbs20/gcv/check_available_user.json/";
  String SERVICE_CHANGE_PWD = SERVICE_HEADER + "cbs/users/changepwd.json";
  String SERVICE_PAY_CODE = SERVICE_HEADER
      + "cbs20/gcv/payment_code.json";
  String SERVICE_CHECK_TIMEOUT = SERVICE_HEADER
      + "cbs/users/get_user_timeout.json";
  String VERSION_SERVICE_APP = "ANDROID_APP";
  String SERVICE_TOPIC_PUBLISED = SERVICE_HEADER + "cbs/home_topic/get_published_topic.json";
  String SERVICE_DELETE_DEVICE = SERVICE_HEADER + "cbs/users/delete_device.json";
  String SERVICE_CHANGE_DEVICE_NAME = SERVICE_HEADER + "cbs/devices/change_device_name.json";
  String SERVICE_DOWNLOAD_PDF_PRELOAD = SERVICE_HEADER + "cbs20/download/product_preload/";
  String SERVICE_DOWNLOAD_PDF = SERVICE_HEADER + "cbs20/download/product/";

  String SERVICE_CONFIRM_DOWNLOAD = SERVICE_HEADER + "cbs20/download/confirm_download.json/";
  String SERVICE_DOWNLOAD_PDF_PREVIEW = SERVICE_HEADER + "cbs20/download_preview/product/";

  String SERVICE_DOWNLOAD_ZIP_PREVIEW = SERVICE_HEADER + "cbs20/download_preview/data/";
  String SERVICE_DOWNLOAD_ZIP_PRELOAD = SERVICE_HEADER + "cbs20/download/data_preload/";
  String SERVICE_DOWNLOAD_ZIP = SERVICE_HEADER + "cbs20/download/data/";
  String SERVICE_GIFT_CODE = SERVICE_HEADER + "cbs20/gcv/verify_with_token.json/";
  String SERVICE_CHECK_FUND = SERVICE_HEADER + "cbs20/users/check_valid_fund.json/";

  String SERVICE_CHECK_PROMOTION = SERVICE_HEADER + "cbs20/product/check_samsung_promotion.json/";
  String SERVICE_CHECK_PREVIEW = SERVICE_HEADER + "cbs20/download_preview/check_available.json/";
  String SERVICE_CHECK_BUY_QUIZ = SERVICE_HEADER + "cbs20/product/check_buy_quiz.json/";
  String SERVICE_CHECK_BUY_MEDIA = SERVICE_HEADER + "cbs20/product/check_buy_media.json/";
  /**
   * Ends in "product_id=", so the product id is appended straight after it as that parameter's
   * value.
   */
  String SERVICE_AUTO_RELATION = SERVICE_HEADER + "cbs20/product/auto_get_relation.json?product_id=";
  String SERVICE_CHECK_BUY_PRODUCT = SERVICE_HEADER + "cbs20/product/check_buy_product.json/";
  String SERVICE_PRICE_PACKAGE = SERVICE_HEADER + "cbs20/package_product/check_price_package.json";
  String SERVICE_GET_HISTORY = SERVICE_HEADER + "cbs20/product/get_history_detail.json/";
  String SERVICE_PRODUCT_INFO = SERVICE_HEADER + "cbs20/product/getinfo.json/";
  String SERVICE_SEARCH_HISTORY = SERVICE_HEADER + "cbs20/product/search_in_product_history.json?";
  String SERVICE_GET_RELATION = SERVICE_HEADER + "cbs/products/relation.json/";
  String SERVICE_FEATURE_IMAGE = SERVICE_HEADER + "cbs20/product/feature_image.json/";
  String SERVICE_PACKAGE_PRICE_USER = SERVICE_HEADER + "cbs20/package_product/check_price_by_user.json";
  String SERVICE_PRODUCT_CLASS = SERVICE_HEADER + "cbs20/product/get_product_class.json/";
  String SERVICE_GET_ALL_BOUGHT = SERVICE_HEADER + "cbs20/product/get_all_history.json/";
  String SERVICE_MSPDICT_DATA = SERVICE_HEADER + "static/mspdict/mspdict.zip";
  String SERVICE_ADD_DEVICE = SERVICE_HEADER + "cbs/users/adddevice.json";
  String SERVICE_3A = SERVICE_HEADER + "cbs/products/insert_3a.json/";
  String SERVICE_GET_PRODUCT_BOUGHT = SERVICE_HEADER + "cbs20/product/get_product_history.json/";
  String SERVICE_QRCODE_CHECK_BUY_PRODUCT = SERVICE_HEADER + "cbw/default/qrcode_check_buy_product.json?";
  String SERVICE_BUY_DIVIDE = SERVICE_HEADER + "cbs20/product/buy_product_divide.json/";
  String SERVICE_CHECK_DEVICE_REGISTER = SERVICE_HEADER + "cbs/devices/is_device_register.json";
  String SERVICE_GET_GIFT = SERVICE_HEADER + "cbs20/product/get_gift_by_id.json/";
  String SERVICE_GET_CATEGORY_GIFT = SERVICE_HEADER + "cbs20/product/get_category_gift.json";
  String SERVICE_GET_ITEM_GIFT = SERVICE_HEADER + "cbs20/product/get_gift_by_category.json/";
  String SERVICE_GET_PROVINCE = SERVICE_HEADER + "province.json";
  String SERVICE_GET_DISTRICT = SERVICE_HEADER + "district.json/";
  String SERVICE_GET_PRODUCT_BOUGHT_TO_CHECK = SERVICE_HEADER + "cbs20/product/get_product_history_to_check.json/";
  String SERVICE_DOWNLOAD_INTERACTIVE = SERVICE_HEADER + "static/interactive.apk";
  String SERVICE_RS_PWD = SERVICE_HEADER + "cbs/users/reset_user_pwd.json/";
  String SERVICE_GET_USER_INFO = SERVICE_HEADER + "cbs/users/select.json";

  String SERVICE_BANNER = SERVICE_HEADER + "cbs20/banner/get.json";

  /**
   * PURCHASED_PER_PAGE is a count of 2000 per page.
   */
  int PURCHASED_PER_PAGE = 2000;
  int ACTIVITIES_STOP = 0;
  String ACTION_ONSTART_APP = "onstart_app";

  String KEY_ACTION = "action";

  String PASS_GG = "clsb_gg";
  String NORMAL = "normal";

  /**
   * List các setting key
   */
  String APP_DISPLAY_DELAY = "app_delay";
  String APP_ROTATION_KEY = "app_rotation";
  String APP_BRIGHTNESS_KEY = "app_brightness";
  String DEVICE_BRIGHTNESS_KEY = "device_brightness";
  String DEVICE_DISPLAY_DELAY = "device_delay";
  String DEVICE_ROTATION_KEY = "device_rotation";
  String SAVE_INTERNAL = "save_internal";
  String APP_LOCATION_SAVE = "app_location_save";

  String VIETSKILL_KEY = "vietskill";
  String VIETSKILL_TOKEN = "YOUR_VIETSKILL_TOKEN";
  String ENABLE_PROMOTION = "enable_promotion";

  /**
   * Lists six setting keys in a fixed order, first the three app keys (brightness, rotation,
   * delay), then the three device keys in the same order, so index 0 gives "app_brightness" and
   * index 3 gives "device_brightness". SAVE_INTERNAL, APP_LOCATION_SAVE and ENABLE_PROMOTION are
   * not in it.
   */
  String[] ARRAY_SETTING_CODE = {APP_BRIGHTNESS_KEY, APP_ROTATION_KEY, APP_DISPLAY_DELAY,
      DEVICE_BRIGHTNESS_KEY, DEVICE_ROTATION_KEY, DEVICE_DISPLAY_DELAY};

  /**
   * Name of the "item" table and the names of its columns; each KEY_ value is the column name text
   * used in queries and content values.
   */
  class TableItem {

    public static final String TABLE_NAME = "item";
    public static final String KEY_ID = "id";
    public static final String KEY_PUBLISHER = "publisher";

    public static final String KEY_REAL_ID = "real_id";
    public static final String KEY_VERSION = "version";
    public static final String KEY_PATH = "path";
    public static final String KEY_NAME = "name";
    public static final String KEY_PREVIEW = "preview";
    /**
     * The leading underscore keeps this column name from matching the SQL keyword ORDER.
     */
    public static final String KEY_ORDER = "_order";
    public static final String KEY_TYPE = "type";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_SIZE = "size";
    public static final String KEY_HAS_MEDIA = "has_media";
    public static final String KEY_PRICE_MEDIA = "price_media";
    public static final String KEY_BUY_MEDIA = "buy_media";
    public static final String KEY_HAS_QUIZ = "has_quiz";
    public static final String KEY_PRICE_QUIZ = "price_quiz";
    public static final String KEY_BUY_QUIZ = "buy_quiz";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_NEW_VERSION = "new_version";
    public static final String KEY_SHELF_CODE = "shelf_code";
    public static final String KEY_CLASS = "product_class";
    public static final String DEVICE_SERIAL = "device_serial";
    public static final String ANDROID_ID = "android_id";
    public static final String KEY_CREATOR = "creator";

  }

  /**
   * Name of the "shelf" table and its four column names.
   */
  class TableShelf {

    public static final String TABLE_NAME = "shelf";

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_CODE = "code";
    public static final String KEY_ENABLE = "enable";

  }

  /**
   * Five item type values as lowercase strings; comparisons with equals() are case sensitive, so
   * "Book" does not match BOOK.
   */
  class ItemType {
    public static final String BOOK = "book";
    public static final String APP = "app";
    public static final String HTML = "html";
    public static final String EPUB = "epub";
    public static final String EXERCISE = "exercise";
  }

  final class PreferenceKey {

    public static final String DOWNLOAD_DATA = "DOWNLOAD_DATA";
    public static final String COME_FROM = "COME_FROM";
    public static final String STORE_CONTEXT = "store_context";
    public static final String BOTTOM_KEY = "bottom_key";

  }

  /**
   * Store context codes are distinct ints (0, 4, 5, 6, 7) that skip 1 to 3, so they name cases to
   * compare against rather than a contiguous index range.
   */
  final class StoreCtx {

    public static final int MAIN_PAGE = 0;
    public static final int HISTORY = 5;
    public static final int CART = 6;
    public static final int PACKAGE_DETAIL = 4;
    public static final int PRODUCT_DETAIL = 7;
  }

  final class BottomTab {

    public static final String SHELF = "shelf";
    public static final String STORE = "store";
    public static final String SCAN = "scan";
    public static final String USER = "user";
    public static final String SETTING = "setting";
  }

  /**
   * Codes run 1 to 5 without gaps. DETAIL (4) has the same number as StoreCtx.PACKAGE_DETAIL, so
   * the two sets can only be told apart by the place a value is stored, not by the value itself.
   */
  final class PreferActivity {

    public static final int MAIN_STORE = 1;
    public static final int VIEW_MORE = 2;
    public static final int QRCODE = 3;
    public static final int DETAIL = 4;
    public static final int SEARCH = 5;

  }

  final class LoginAction {

    public static final String USER_TAB = "user_tab";
    public static final String SCAN_BARCODE = "scan_barcode";
  }

  /**
   * Banner type values are uppercase, and equals() matches only that exact case.
   */
  final class BannerType {

    public static final String SITE = "SITE";
    public static final String PRODUCT = "PRODUCT";
    public static final String TOPIC = "TOPIC";
  }

  /**
   * Name of the "setting" table and its four columns: id, value, setting code and des.
   */
  class TableSetting {

    public static final String TABLE_NAME = "setting";
    public static final String KEY_ID = "id";
    public static final String KEY_VALUE = "value";
    public static final String KEY_SETTING_CODE = "code";
    public static final String KEY_DES = "des";
  }

  /**
   * The first group of message values is uppercase and the next group is lowercase; each must be
   * compared in its exact case.
   */
  String MESS_BOUGHT = "BOUGHT";
  String MESS_INVALID_FUND = "INVALID_FUND";
  String MESS_NOT_YET_BUY = "NOT_YET_BUY";
  String MESS_NO_INTERNET = "no_internet";
  String MESS_NOT_AVAIABLE_SPACE = "not_available_space";
  String MESS_STOP_DOWN = "stop_down";
  String MESS_PAUSE_DOWN = "pause_down";
  String MESS_ERROR_EXTRACT = "error_extract";
  String MESS_DEVICE_UNREGISTER = "DEVICE_UNREGISTER";
  String MESS_TOKEN_ERROR = "TOKEN_ERROR";
  String MESS_DEVICE_REGISTERED = "DEVICE_REGISTERED";
  String MESS_INVALID_TOKEN = "INVALID_TOKEN";

  int OFFSET_PAGE = 20;
  int VIEW_MORE_PAGE = 5;
  int LIB_PAGE = 0;
  int RESULT_REGIS = 1;
  int SHELF_PAGE = 6;
  /**
   * 500000000 is an int literal, below the int maximum of 2147483647, and it widens to long. A
   * value above that maximum would need an L suffix to compile.
   */
  long MIN_AVAILABLE_SPACE = 500000000;

  /**
   * 255 is the largest value an unsigned byte holds (range 0 to 255). The brightness box sizes
   * below are 400 wide by 200 high, so the width is twice the height.
   */
  int MAX_BRIGHTNESS = 255;
  int HEIGHT_BRIGHTNESS = 200;
  int WIDTH_BRIGHTNESS = 400;

  String CHOOSE_UPDATE = "choose_update";
  String CONFIRM_UPDATE = "confirm_update";

  String ACTION_REGIS_SUCCESS = "regis_success";
  String ACTION_RELOAD_PURCHASED = "reload_purchased";
  String ACTION_LOAD_PURCHASED = "load_purchased";
  String ACTION_RELOAD_USER = "load_user_info";
  String ACTION_BACK_TO_SHELF = "back_to_shelf";
  String ACTION_LOG_OUT = "log_out";
  String ACTION_BACK_TO_LOGIN = "back_to_login";
  String ACTION_BACK_TO_REGIS = "back_to_regis";
  String ACTION_LOGIN_SUCCESS = "login_success";
  String ACTION_MOVE_ITEM_TO_SHELF = "move_item_to_shelf";
  String ACTION_DRAG = "drag";
  String ACTION_DROP = "drop";
  String ACTION_PUT_NOTIFY = "put_notify";
  String ACTION_RELOAD_SHELF = "reload_shelf";
  String ACTION_RELOAD_FUND = "reload_fund";
  String ACTION_FINISH = "action_finish";
  String GO_PAGE_STORE = "GO_PAGE_STORE";
  String ACTION_SORT_SHELF = "sort_shelf";
  String ACTION_ENABLE_SHELF = "enable_shelf";
  String ACTION_DO_EXTRACT = "do_extract";
  String ACTION_EXTRACTING = "extracting";
  String ACTION_DOWNLOAD_COMPLETE = "download_complete";
  String ACTION_DOWNLOAD_STOP = "download_stop";
  String ACTION_DOWNLOAD_RESUME = "download_resume";
  /**
   * ACTION_RESUME_DOWNLOAD ("resume") and ACTION_DOWNLOAD_RESUME ("download_resume") are different
   * strings. The same holds for ACTION_START_DOWNLOAD and ACTION_DOWNLOAD_START, so a receiver
   * matching one of a pair does not match the other.
   */
  String ACTION_RESUME_DOWNLOAD = "resume";
  String ACTION_DOWNLOAD_START = "download_start";
  String ACTION_START_DOWNLOAD = "start_download";
  String ACTION_DOWNLOAD_FAIL = "download_fail";
  String ACTION_REFRESH_PAGE = "refresh_page";
  String ACTION_INSERT_COMPLETE = "insert_complete";
  String ACTION_BACK_FROM_FIRST = "back_from_first";
  String ACTION_NOT_ENOUGHT_SPACE = "not_enought_space";
  String ACTION_GCM_MESSAGE = "gcm_message";
  String VERIFY_GIFT_CODE = "verify_gift_code";
  String USER_DOWNLOAD_CANCEL = "user_download_cancel";
  String USER_DOWNLOAD_COMPLETE = "user_download_complete";
  String GET_SAMSUNG_GIFT = "get_samsung_gift";
  String GET_GIFT = "get_gift";
  String ACTION_FILTER = "com.norvetro.classbook.app";
  String ACTION_ADD_SHELF = "add_shelf";
  String FAMILYNAME_GOOGLE = "family_google";
  String GIVENNAME_GOOGLE = "givenname_google";
  String ACTION_REGIS_DEVICE_SC = "regis_device_sc";
  String ACTION_REGIS_DEVICE_FAIL = "regis_device_fail";
  String ACTION_CHANGE_FRAGMENT_PURCHASED = "change_fragment_purchased";
  String ACTION_RELOAD_DEVICE_LIST = "reload_device_list";
  String ACTION_DELETE_DEVICE_SC = "delete_device_sc";
  String ACTION_ONSTART_SHELF = "onstart_shelf";
  String ACTION_RELOAD_STORE = "reload_store";
  String ACTION_START_STORE = "start_store";
  String ACTION_GO_STORE = "go_store";
  String ACTION_INIT_DB = "init_db";
  String ACTION_ACCESS_GG = "access_gg";
  String ACTION_OPEN_NEW_BOOK = "open_new_book";
  String ACTION_CHANGE_DEVICE_NAME_SC = "regis_change_device_name_sc";
  String ACTION_CHANGE_DEVICE_NAME_FAIL = "regis_change_device_name_fail";
  String AUTO_OPEN_ADDITION = "auto_open_addition";
  String ACTION_CART = "action_cart";
  String ACTION_GO_USER = "go_user";
  String ACTION_ACCESS_FB = "access_fb";
  String ACTION_GET_GIFT = "action_get_gift";
  String ACTION_CHANGE_VIEW = "change_view";
}
