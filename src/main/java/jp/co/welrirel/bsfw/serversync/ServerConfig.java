/*
 * Holds device-wide settings for server synchronisation. Shared constants cover paths, file
 * suffixes, MIME types, size limits, patterns and date formats. Static helpers choose update and
 * storage directories by the device flag from AppConstants, and a user-agent builder reports
 * client version, device, display and activation state. An instance wraps a Context and turns the
 * API host from ApiConfig into HTTPS endpoint URLs, while isUrlAllowed decides whether a URL's
 * host is that API host or one of its subdomains. Each URL getter reads the host on every call, so
 * a changed host takes effect without recreating the object.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import bsfw.client.BsfwClient;
import config.ApiConfig;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.util.AppConstants;

public class ServerConfig {

    private static final String LOG_TAG = "SCConfig";

    public static final String SNAPSHOT_HOST = "snapshot.server.example";

    /**
     * Several of these names hold the same absolute path; each is its own constant, so changing
     * one leaves the others as they are.
     */
    public static final String CONTENTS_PATH = "/SND/0001/contents/";
    public static final String CONTENTS_DIR = "/SND/0001/contents/";
    public static final String COVERS_DIR = "/SND/0001/covers/";
    public static final String CONTENTS_DIR_ALT = "/SND/0001/contents/";
    public static final String CONTENTS_DIR_ALT2 = "/SND/0001/contents/";

    /**
     * Same paths as CONTENTS_DIR and COVERS_DIR without the leading slash.
     */
    public static final String CONTENTS_REL_DIR = "SND/0001/contents/";
    public static final String COVERS_REL_DIR = "SND/0001/covers/";
    public static final String FONTS_DIR = "/SND/fonts/";
    public static final String OTAMESHI_TAG = "OTAMESHI";
    public static final String MIMETYPE_TAG = "MIMETYPE";

    private static final String UPDATE_DIR = "update";
    private static final String FIRMWARE_FILE = "firmware.nb0";

    private static final String ROM_DIR_NAME = "rom";
    public static final String APP_PACKAGE = "jp.co.welrirel.exapps";

    private static final String URL_INFO_NAME = "urlinfo";
    private static final String URL_KEY = "url";
    private static final String EMPTY_STRING = "";

    public static final String MSG_PREFIX = "msg-";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String TMP_SUFFIX_1 = ".tmp1";
    public static final String TMP_SUFFIX_2 = ".tmp2";
    public static final String BEFORE_BIND_TMP_SUFFIX = ".beforeBindTmp";
    public static final String PART_SUFFIX = ".part";

    /**
     * Several MIME constants share a value (MIME_OCTET_STREAM and MIME_BINARY, MIME_NEO_DICT and
     * MIME_NEO_XMDF_DICT, MIME_XML and MIME_TEXT_XML, MIME_FORM and MIME_FORM_URLENCODED), so a
     * comparison by value cannot tell them apart.
     */
    public static final String MIME_OCTET_STREAM = "application/octet-stream";
    public static final String MIME_PLAIN_TEXT = "text/plain";
    public static final String MIME_ZBK = "application/x-zaurus-zbk";
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_EPUB = "application/epub+zip";
    public static final String MIME_XMDF = "application/x-sharp-xmdf";
    public static final String MIME_NEO_XMDF = "application/x-sharp-neo-xmdf";
    public static final String MIME_XMDF_DICT = "application/x-sharp-xmdf-dict";
    public static final String MIME_NEO_DICT = "application/x-sharp-neo-xmdf-dict";
    public static final String MIME_NEO_XMDF_UPDATE = "application/x-sharp-neo-xmdf-update";
    public static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";
    public static final String MIME_DOTBOOK = "application/x-sharp-dotbook";
    /**
     * DeliveryServiceImpl tests a response Content-Type against this value with contains.
     */
    public static final String MIME_XML = "text/xml";
    public static final String MIME_BINARY = "application/octet-stream";
    public static final String MIME_FORM = "application/x-www-form-urlencoded";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_GIF = "image/gif";
    public static final String MIME_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String MIME_TEXT_XML = "text/xml";

    public static final String MIME_FONT_TTF = "application/x-font-ttf";
    public static final String MIME_FONT_OTF = "application/x-font-otf";
    public static final String MIME_FONT_TTZ = "application/x-font-ttz";
    public static final String MIME_FONT_OTZ = "application/x-font-otz";

    /**
     * Each extension is the separator plus a suffix, so each one carries its leading dot; EXT_PDF,
     * for example, is .pdf.
     */
    private static final String EXT_SEPARATOR = ".";
    private static final String EXT_BIN = EXT_SEPARATOR + "bin";
    private static final String EXT_TXT = EXT_SEPARATOR + "txt";
    private static final String EXT_ZBK = EXT_SEPARATOR + "zbk";
    private static final String EXT_PDF = EXT_SEPARATOR + "pdf";
    private static final String EXT_LVF = EXT_SEPARATOR + "lvf";
    private static final String EXT_ZBF = EXT_SEPARATOR + "zbf";
    private static final String EXT_GVF = EXT_SEPARATOR + "gvf";
    private static final String EXT_PNG = EXT_SEPARATOR + "png";
    private static final String EXT_JPG = EXT_SEPARATOR + "jpg";
    private static final String EXT_GIF = EXT_SEPARATOR + "gif";

    /**
     * Maps a MIME type to its file extension, with keys written as literals equal to the MIME
     * constants above. The octet-stream key is put twice with the same value, so the map holds ten
     * entries; a type absent from it, such as EPUB or the dictionary types, gets null from get.
     */
    public static final HashMap<String, String> EXT_BY_MIME = new HashMap<String, String>() {
        {
            this.put("text/plain", ServerConfig.EXT_TXT);
            this.put("application/x-zaurus-zbk", ServerConfig.EXT_ZBK);
            this.put("application/pdf", ServerConfig.EXT_PDF);
            this.put("application/x-sharp-xmdf", ServerConfig.EXT_ZBF);
            this.put("application/x-sharp-neo-xmdf", ServerConfig.EXT_LVF);
            this.put("application/octet-stream", ServerConfig.EXT_BIN);
            this.put("application/octet-stream", ServerConfig.EXT_BIN);
            this.put("image/png", ServerConfig.EXT_PNG);
            this.put("image/jpeg", ServerConfig.EXT_JPG);
            this.put("image/gif", ServerConfig.EXT_GIF);
            this.put("application/x-sharp-dotbook", ServerConfig.EXT_GVF);
        }
    };
    /**
     * Includes EPUB and the dictionary and update types, none of which has an entry in
     * EXT_BY_MIME.
     */
    public static final List<String> DOCUMENT_MIME_TYPES = new ArrayList<String>() {
        {
            this.add("text/plain");
            this.add("application/x-zaurus-zbk");
            this.add("application/pdf");
            this.add("application/epub+zip");
            this.add("application/x-sharp-xmdf");
            this.add("application/x-sharp-neo-xmdf");
            this.add("application/x-sharp-neo-xmdf-dict");
            this.add("application/x-sharp-neo-xmdf-update");
            this.add("application/x-sharp-dotbook");
        }
    };

    public static final List<String> IMAGE_MIME_TYPES = new ArrayList<String>() {
        {
            this.add("image/png");
            this.add("image/jpeg");
            this.add("image/gif");
        }
    };

    public static final List<String> EMPTY_MIME_TYPES = new ArrayList<String>();

    /**
     * OCTET_MIME_TYPES and BINARY_MIME_TYPES are separate list objects with the same single entry.
     */
    public static final List<String> OCTET_MIME_TYPES = new ArrayList<String>() {
        {
            this.add("application/octet-stream");
        }
    };

    public static final List<String> BINARY_MIME_TYPES = new ArrayList<String>() {
        {
            this.add("application/octet-stream");
        }
    };

    public static final int SIZE_LIMIT_LARGE = 450000000;
    public static final int SIZE_LIMIT_MEDIUM = 10000000;
    public static final int SIZE_LIMIT_SMALL = 100000;

    public static final int ZERO_VALUE = 0;
    public static final int PERCENT_MAX = 100;

    /**
     * Every pattern is anchored and uses +, so an empty string matches none of them. ZERO_PATTERN
     * accepts only runs of zeros such as 000, F_PATTERN accepts only f or F in any mix, and
     * ALNUM_PATTERN is identical to MIXED_ALNUM_PATTERN.
     */
    public static final String ZERO_PATTERN = "^[0]+$";
    public static final String F_PATTERN = "^[fF]+$";
    public static final String HEX_PATTERN = "^[0-9a-fA-F]+$";
    public static final String LOWER_ALNUM_PATTERN = "^[0-9a-z]+$";
    public static final String MIXED_ALNUM_PATTERN = "^[0-9a-zA-Z]+$";
    /**
     * NAME_PATTERN adds underscore and hyphen to letters and digits; the hyphen is escaped, so it
     * is literal and does not form a range.
     */
    public static final String NAME_PATTERN = "^[0-9a-zA-Z_\\-]+$";
    public static final String ALNUM_PATTERN = "^[0-9a-zA-Z]+$";

    private static final String SDCARD_PATH = "/mnt/sdcard/";
    private static final String UDISK_ROOT = "/mnt/udisk/";
    private static final String SDCARD_MOUNT = "/mnt/sdcard/";
    private static final String UPDATE_AREA = "/updateArea/";
    private static final String ROM_UPDATE_AREA = "/updateArea/rom/";

    private static final String SDCARD_ROOT = "/mnt/sdcard/";

    /**
     * Fixed when the class loads, from the build ID and model only; unlike buildUserAgent, it
     * carries no client version, display size or activation state.
     */
    public final static String USER_AGENT = "bsfw/" + Build.ID + " (" + Build.MODEL + ")";
    public final static String USER_AGENT_GUEST = "bsfw/" + Build.ID + " (" + Build.MODEL
            + ";galapagos-user=guest)";

    /**
     * The formatters below use the US locale, so digits and text fields do not follow the device
     * language. They keep the default time zone, because GMT_ZONE is not applied to them here. The
     * Z in ISO_DATE_TIME_FORMAT writes an offset such as +0900 without a colon, and
     * COMPACT_DATE_FORMAT writes 14 digits with no separators.
     */
    private static final Locale LOCALE_US = Locale.US;
    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    public static final DateFormat ISO_DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", LOCALE_US);
    public static final DateFormat SLASH_DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss", LOCALE_US);
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", LOCALE_US);
    public static final DateFormat MINUTE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm",
            LOCALE_US);
    public static final DateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss",
            LOCALE_US);

    private Context context;

    public ServerConfig(Context context) {
        this.context = context;
    }

    /**
     * Flag 2 gives update and flag 3 gives firmware.nb0; any other flag is logged and returns
     * null, which callers must handle.
     */
    public static final String getFirmwareFileName() {
        final String fileName;
        if (AppConstants.getDefaultFlag() == 2) {
            fileName = UPDATE_DIR;
        } else if (AppConstants.getDefaultFlag() == 3) {
            fileName = FIRMWARE_FILE;
        } else {
            fileName = null;
            ErrorLogger.logVerbose(LOG_TAG, "Not Support: EBookConstant.getTargetDevice() = "
                    + AppConstants.getDefaultFlag());
        }
        return fileName;
    }

    /**
     * For flag 2 the version is a system property read by reflection through the hidden
     * android.os.SystemProperties.get; if the class or method cannot be reached, the exception is
     * logged and the empty string is returned. Other flags use Build.VERSION.INCREMENTAL.
     */
    public static String getSystemVersion() {
        String ver = "";
        if (AppConstants.getDefaultFlag() == 2) {
            Class<?> c;
            try {
                c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                ver = (String) get.invoke(null, "ro.sharp.version");
                ErrorLogger.logDebug(LOG_TAG, ver);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, e.toString());
            }
        } else {
            ver = Build.VERSION.INCREMENTAL;
        }
        return ver;
    }

    public static String getDictMimeType() {
        return MIME_XMDF_DICT;
    }

    /**
     * Fixed at 2 × 60 × 1000 = 120000, twice the value of getWaitChipReadyTimeout.
     */
    public static long getMobileWaitChipReadyTimeout() {
        // Default
        long timeout = 2 * 60 * 1000;

        ErrorLogger.logInfo(LOG_TAG, "getMobileWaitChipReadyTimeout: 2*60*1000");
        return timeout;
    }

    /**
     * Flag 2 gives /updateArea/rom/, flag 3 gives /mnt/sdcard/, and any other flag gives a logged
     * null.
     */
    public static final String getUpdateRootDir() {
        final String updateRootDir;
        if (AppConstants.getDefaultFlag() == 2) {
            updateRootDir = ROM_UPDATE_AREA;
        } else if (AppConstants.getDefaultFlag() == 3) {
            updateRootDir = SDCARD_PATH;
        } else {
            updateRootDir = null;
            ErrorLogger.logVerbose(LOG_TAG, "Not Support: EBookConstant.getTargetDevice() = "
                    + AppConstants.getDefaultFlag());
        }
        return updateRootDir;
    }

    /**
     * Same flag rule as getUpdateRootDir, but flag 2 gives /updateArea/ without the rom directory.
     */
    public static final String getUpdateAreaDir() {
        final String updateAreaDir;
        if (AppConstants.getDefaultFlag() == 2) {
            updateAreaDir = UPDATE_AREA;
        } else if (AppConstants.getDefaultFlag() == 3) {
            updateAreaDir = SDCARD_PATH;
        } else {
            updateAreaDir = null;
            ErrorLogger.logVerbose(LOG_TAG, "Not Support: EBookConstant.getTargetDevice() = "
                    + AppConstants.getDefaultFlag());
        }
        return updateAreaDir;
    }

    /**
     * Unlike the helpers above, an unsupported flag returns null here without logging.
     */
    public static final String getUsbRootDir() {
        final String rootDir;
        if (AppConstants.getDefaultFlag() == 2) {
            rootDir = UDISK_ROOT;
        } else if (AppConstants.getDefaultFlag() == 3) {
            rootDir = SDCARD_MOUNT;
        } else {
            rootDir = null;
        }
        return rootDir;
    }

    /**
     * Flag 2 gives /mnt/udisk/rom with no trailing slash, unlike the flag 3 value /mnt/sdcard/, so
     * a name appended to it needs its own separator.
     */
    public static final String getStorageRoot() {
        final String fileName;
        if (AppConstants.getDefaultFlag() == 2) {
            fileName = UDISK_ROOT + ROM_DIR_NAME;
        } else if (AppConstants.getDefaultFlag() == 3) {
            fileName = SDCARD_ROOT;
        } else {
            fileName = null;
        }
        return fileName;
    }

    /**
     * Uses the client version from ApiConfig; passing true to buildUserAgent uses the system
     * version instead.
     */
    public static final String getUserAgent(Context context) {
        return buildUserAgent(context, false);
    }

    /**
     * The result has the form bsp (model;sdk;display;dpi, then an optional guest suffix, then a
     * fixed tag). An X1 on SDK 19 with a 1080x1920 screen at 480 dpi gives X1;19;1080x1920;480
     * inside the parentheses. Display metrics and activation status are queried on every call, so
     * the result can change from one call to the next.
     */
    public static final String buildUserAgent(Context context, boolean bspOnly) {
        String bsp;
        if (bspOnly == false) {
            bsp = "bsfw/" + ApiConfig.getClientVersion(context);
        } else {
            bsp = "bsfw/" + getSystemVersion();
        }
        String model = "";
        String sdkVersion = "";

        model = Build.MODEL;
        sdkVersion = "" + Build.VERSION.SDK_INT;

        String res = Build.MODEL + ";" + Build.VERSION.SDK_INT + ";;";

        DisplayMetrics dm = null;
        // Without a WindowManager the fallback stays, with an empty display field and no dpi, e.g.
        // X1;19;; .
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            res = model + ";" + sdkVersion + ";" + dm.widthPixels + "x" + dm.heightPixels + ";"
                    + dm.densityDpi;
        }

        // 0以外はゲストとしてアクセスする
        int checkActivation = BsfwClient.queryStatus(context);
        String com = ";galapagos-user=guest";
        if (0 == checkActivation) {
            com = "";
        }

        // The guest suffix sits inside the parentheses before the fixed tag; with status 0 it is
        // left out entirely.
        String url = bsp + " (" + res + com + ";iCLUB)";

        // Logging branches on the same status, so guest access is logged together with its status
        // value.
        if (0 == checkActivation) {
            ErrorLogger.logInfo(LOG_TAG, "UA:" + url);
        } else {
            ErrorLogger.logInfo(
                    LOG_TAG,
                    "guest mode access:  checkActivation value:" + checkActivation + "  UA:" + url);
        }

        return url;
    }

    /**
     * Fixed at 1 × 60 × 1000 = 60000.
     */
    public static long getWaitChipReadyTimeout() {
        final long timeout = 1 * 60 * 1000;

        ErrorLogger.logInfo(LOG_TAG, "getWaitChipReadyTimeout: 1*60*1000");
        return timeout;
    }

    /**
     * Accepts the API host itself or any subdomain of it, with case-sensitive comparison. With API
     * host a.example, both a.example and b.a.example pass; xa.example fails the suffix test, and
     * .a.example fails the first-character check.
     */
    private boolean isHostPermitted(String host) {
        if (host == null) {
            ErrorLogger.logVerbose(LOG_TAG, "isHostPermisson: host == null");
            return false;
        }
        if (true == host.equals(this.getHost())) {
            return true;
        }
        // Rejects hosts that start with a non-alphanumeric character, such as ".host". An empty
        // host is also rejected.
        if (host.isEmpty() || host.substring(0, 1).matches(ServerConfig.ALNUM_PATTERN) == false) {
            return false;
        }
        // Requiring a dot before the API host keeps a name that merely ends with the same letters
        // from matching.
        return true == host.endsWith("." + this.getHost());
    }

    public String getInitUrl() {
        // Each endpoint getter builds an https URL on the current API host; init and checktime are
        // two mode values of the same slogin path.
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/slogin?mode=init";
        return ret;
    }

    public String getCheckTimeUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/slogin?mode=checktime";
        return ret;
    }

    /**
     * ホスト部
     */
    public String getHost() {
        return ApiConfig.getApiHost(context);
    }

    public String getSubscriptionUrl() {
        // DeliveryServiceImpl uses this as the default delivery URL when it is given null.
        String ret = "https://" + ApiConfig.getApiHost(context) + "/api/subscription";
        return ret;
    }

    /**
     * エラー表示URL
     */
    public String getErrorUrl() {
        // Ends in id=, so a caller appends the error id directly.
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/error?id=";
        return ret;
    }

    public String getVidIssueUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/vid/sissue";
        return ret;
    }

    /**
     * ログインURL
     */
    public String getLoginUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/login";
        return ret;
    }

    /**
     * メールアドレス取得URL
     */
    public String getMailAddressUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/mailaddress";
        return ret;
    }

    public String getStimePhase1Url() {
        // The two stime URLs differ only in the phase query value.
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/stime?phase=1";
        return ret;
    }

    public String getStimePhase2Url() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/stime?phase=2";
        return ret;
    }

    /**
     * FW check
     */
    public String getFirmwareUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/firmware";
        return ret;
    }

    /**
     * 暦時報
     */
    public String getTimeUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/device/time";
        return ret;
    }

    /**
     * verify API
     */
    public String getVerifyUrl() {
        String ret = "https://" + ApiConfig.getApiHost(context) + "/api/verify";
        return ret;
    }

    /**
     * URLのホストがアクセス許可されているか判定する
     * 
     * @param url
     * @return 許可:true, 不許可・URL形式不正:false
     */
    public boolean isUrlAllowed(String url) {
        // Only the host is checked: scheme, port and path are ignored, so an http URL on the API
        // host passes as well. A string that java.net.URL cannot parse is logged and refused.
        URL ssltUrl = null;

        try {
            ssltUrl = new URL(url);
        } catch (MalformedURLException e) {
            ErrorLogger.logVerbose(LOG_TAG, "isPermission: urlformat wrong: url = " + url);
            e.printStackTrace();
            return false;
        }
        return isHostPermitted(ssltUrl.getHost());
    }
}
