package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import jp.co.welrirel.bsfw.serversync.ServerConfig;

/**
 * 
 * パースファイル内の文字列を解析するためのユーティリティクラス
 *
 */
public class XmlUtils {
	/** HTTPスキーム */
	public static final String SCHEME_HTTP = "http";
	/** HTTPSスキーム */
	public static final String SCHEME_HTTPS = "https";
	
	/**
	 * 指定文字数の16進数であるかどうか判別
	 * 
	 * @param nDigit 桁数
	 * @param src 対象文字列
	 * @return boolean true 16進数である
	 */
	public static boolean isHexString(int nDigit, String src) {
		// Null input or a negative digit count yields false instead of a pattern error.
		if (nDigit < 0 || src == null) {
			return false;
		}
		
		// Only lowercase a-f and digits match, and the whole string must have exactly nDigit
		// characters; with nDigit 0 only an empty string passes.
		Pattern ptn = Pattern.compile("[[a-f][0-9]]{" + nDigit + "}");
		return ptn.matcher(src).matches();
	}
	
	/**
	 * 対象文字列からUriクラスインスタンスを取得
	 * 
	 * @param uriString uri文字列
	 * @return Uri Uriクラスインスタンス
	 */
	public static Uri parseHttpUri(String uriString) {
		Uri uri = null;
		try {
			uri = Uri.parse(uriString);
			// Any scheme other than http or https, including none, gives null.
			if (SCHEME_HTTP.equals(uri.getScheme()) == false && SCHEME_HTTPS.equals(uri.getScheme()) == false) {
				uri = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			uri = null;
		}
		return uri;
	}
	
	/**
	 * 文字列から標準タイムゾーンの日付時刻を取得
	 * 
	 * @param str 文字列
	 * @return Date 日付時刻
	 * @throws ParseException
	 */
	public static Date parseDate(String str) throws ParseException {
		// The shared formatter is changed in place, so its time zone is GMT for every later user
		// and concurrent calls share its state.
		DateFormat formatter = ServerConfig.ISO_DATE_TIME_FORMAT;
		formatter.setTimeZone(ServerConfig.GMT_ZONE);
		return formatter.parse(str);
	}
}
