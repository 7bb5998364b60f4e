package jp.co.welrirel.bsfw.utils;

import android.content.Context;
import android.webkit.URLUtil;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.util.ResourceIds;

/**
 * URLチェックユーティリティ
 */
public class UrlChecker {
    public static final boolean DEBUG        = false;        // debug flag.
    /**
     * ホスト名の正規表現パターン
     * [[a-z][A-Z][0-9]\-\.] = a～z、A～Z、0～9、-、.
     */
    private static final String  HOST_PATTERN = "[[a-z][A-Z][0-9]\\-\\.]+";

    /**
     * URL が、呼び出しを許可された URL であるか
     * @param context コンテキスト
     * @param url チェックされる URL
     * @return 呼び出しを許可する URL なら true
     */
    public static boolean isUrlAllowed(Context context, String url) {
        // URL 自体が正しくなければ許可しない
        if (!URLUtil.isValidUrl(url)) {
            return false;
        }
        // ホストを取得
        String host = null;
        try {
            URL tempUrl = new URL(url);
            host = tempUrl.getHost();
        } catch (Exception e) {
            return false;
        }
        return isHostAllowed(context, host);
    }

    /**
     * ホスト名が、呼び出しを許可されたホスト名か
     * @param context コンテキスト
     * @param host チェックするホスト名
     * @return ホスト名が許可された名前なら true
     */
    public static boolean isHostAllowed(Context context, String host) {

        // ホスト名判定
        if (!isValidHost(host)) {
            return false;
        }

        // 許可されたホスト名の一覧を取得
        String[] allowedUrls = null;
        try {
            // Any failure to read the resource list denies the host.
            allowedUrls = context.getResources().getStringArray(ResourceIds.ArrayIds.allowed_hosts);
        } catch(Exception e) {
            return false;
        }
        if (allowedUrls == null) {
            return false;
        }

        Pattern pattern;
        String allowedHost;

        // ホストチェック
        for (int i = 0; i < allowedUrls.length; ++i) {
            // Order matters: "*" is first turned into a one-label wildcard, then the periods are
            // escaped. Reversing the steps would escape the period inside "[^.]". For example
            // "*.example.com" becomes "[^.]+\.example\.com", which matches "a.example.com" but not
            // "a.b.example.com".
            allowedHost = allowedUrls[i].replaceAll("\\*", "[^.]+");
            allowedHost = allowedHost.replaceAll("\\.", "\\\\.");
            pattern = Pattern.compile(allowedHost);
            // matches() requires the whole host to fit the pattern, not only a part of it.
            if (pattern.matcher(host).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * ホスト名として妥当な文字列かどうかを検証する。
     * @param str 検証対象となる文字列
     * @return 指定された文字列がホスト名として妥当であれば true、
     *         違えば false
     */
    public static boolean isValidHost(String str) {
        Pattern pt = Pattern.compile(HOST_PATTERN);
        // A null host throws here rather than returning false.
        Matcher mc = pt.matcher(str);

        return mc.matches();
    }
}
