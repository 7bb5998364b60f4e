/*
 * Methods exposed to page JavaScript through @JavascriptInterface, each forwarding to a login or
 * download object after a permission check. Both constructors hand the same FilterHolder to the
 * login and download objects, so all three consult one shared policy. When a method's code is
 * refused, it returns without calling through, giving the script null, false or nothing.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.webkit.JavascriptInterface;

import jp.co.welrirel.bsfw.serversync.ContentDownloader;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * サーバコンテンツのJS側から呼び出されるAPIクラス
 */
public class SCJsApi{

    private LoginApi mLogin;
    private SCDownloadApi mDownload;
    private FilterHolder mPolicy;
    
    private ServiceTimerLauncher mDelivery;
    
    /**
     * Builds its own policy from a MultiCodeFilter. login and download must be non-null, since
     * their setters are called at once.
     */
    public SCJsApi(LoginApi login, SCDownloadApi download, ServiceTimerLauncher deliver) {
        mPolicy = new FilterHolder(new MultiCodeFilter());
        mLogin = login;
        mLogin.setChecker(mPolicy);
        mDownload = download;
        mDownload.setFilter(mPolicy);
        mDelivery = deliver;
    }

    public SCJsApi(FilterHolder policy, LoginApi login, SCDownloadApi download, ServiceTimerLauncher deliver) {
        mPolicy = policy;
        mLogin = login;
        mLogin.setChecker(mPolicy);
        mDownload = download;
        mDownload.setFilter(mPolicy);
        mDelivery = deliver;
    }

    /**
     * A null policy, possible only through the second constructor, lets every call through.
     */
    private boolean checkCallingPermission(int policy) {
        return mPolicy == null || mPolicy.isAllowed(policy);
    }

    @JavascriptInterface
    public void activate(String activateDt, String deviceConf) {
        if (!checkCallingPermission(1)) return;
        mLogin.activate(activateDt, deviceConf);
    }

    @JavascriptInterface
    public boolean addDownloadList(String id, String label,
                          String description, String author, String publisher,
                          String pubDate, String versionDt, String sampleUrl,
                          String url, String fileName, String type,
                          String contentlist) {
        // The download-list method and startDownload share code 2; the login calls pass 1 and
        // downloadSampleContent passes 4.
        if (!checkCallingPermission(2)) return false;
        return mDownload.addDownloadList(id, label, description, author, publisher, pubDate,
                versionDt, sampleUrl, url, fileName, type, contentlist);
    }

    @JavascriptInterface
    public void closeLoginWindow() {
        if (!checkCallingPermission(1)) return;
        mLogin.notifyCancel();
    }

    @JavascriptInterface
    public void downloadSampleContent(String contentList, String settingXml) {
        if (!checkCallingPermission(4)) return;
        mDownload.downloadSampleContent(contentList, settingXml);
    }

    /**
     * 外部ストレージの利用可能サイズを取得します。
     */
    @JavascriptInterface
    public long getExternalStorageAvailableSize() {
        // Unlike the other methods, this one has no permission check; a negative size from
        // ContentDownloader is reported as 0.
        ErrorLogger.logInfo(SCJsApi.class.getSimpleName(), "getExternalStorageAvailableSize()");
        long size = ContentDownloader.getStorageAvailableBytes();
        if (size < 0) {
            size = 0;
        }
        ErrorLogger.logInfo(SCJsApi.class.getSimpleName(), "writableSize = " + size);

        return size;
    }

    @JavascriptInterface
    public String getUserId() {
        if (!checkCallingPermission(1)) return null;
        return mLogin.getUserId();
    }

    @JavascriptInterface
    public void passwordLogin(String regServerUrl) {
        if (!checkCallingPermission(1)) return;
        mLogin.passwordLogin(regServerUrl);
    }

    @JavascriptInterface
    public void reLogin(String id) {
        if (!checkCallingPermission(1)) return;
        mLogin.reLoginWithUrl(id);
    }
    
    @JavascriptInterface
    public void reLogin() {
        if (!checkCallingPermission(1)) return;
        mLogin.reLogin();
    }

    @JavascriptInterface
    public boolean setUserAccount(String userid, String email) {
        if (!checkCallingPermission(1)) return false;
        return mLogin.setUserAccount(userid, email);
    }
    
    @JavascriptInterface
    public boolean startDownload(){
        if (!checkCallingPermission(2)) return false;
        return mDownload.startDownload();
    }
}
