/*
 * Turns incoming custom-scheme links into an app action, or into an error dialog that closes the
 * activity. onCreate calls dispatchIntent, which routes first by URI scheme and then, for
 * SCHEME_GALAPAGOS, by host. Each handler checks path segments and query parameters, and any
 * mismatch goes through showTimeOutDialog. The background download path fetches a JSON list on a
 * DownloadTask and collects each entry into the shared contentInfos list. It then hands that list
 * to SchemeHandleService and reports the outcome through the numeric errorCode field. All dialogs
 * share the single dialog field, and the notice and error dialogs finish the activity when
 * dismissed.
 */
package jp.co.welrirel.bsfw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.DeviceInfo;
import jp.co.welrirel.bsfw.serversync.HttpClient;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.storeapp.StoreUrlConfig;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Routing happens once per launch, because onNewIntent only logs. A second link delivered to a
 * running instance is therefore not dispatched.
 */
public class SchemeReceiverActivity extends Activity {

    /**
     * URIs with this scheme are routed by host in dispatchHost; getGalapagosScheme exposes the
     * value to other classes.
     */
    private static final String SCHEME_GALAPAGOS = "galapagosapp";

    /**
     * URIs with this scheme go to handleJumpScheme, which opens a store page in the base browser.
     */
    private static final String SCHEME_JUMP = "jump";

    /**
     * Host names are compared after lowercasing in dispatchHost, so any letter case of these
     * values matches.
     */
    private static final String HOST_BACKGROUND = "background";

    private static final String HOST_LOGIN = "login";

    private static final String HOST_SAMPLE_DOWNLOAD = "sampledownload";

    private static final String HOST_DESK = "desk";

    /**
     * Extra names used when starting SampleDl, kept apart from the query parameter names below
     * even where the text is equal.
     */
    private static final String KEY_URL = "url";

    private static final String KEY_NETWORK = "network";

    private static final String KEY_UID = "uid";

    private static final String KEY_BMARK = "bmark";

    /**
     * Query parameter names read from incoming URIs by getUrlParamOrDefault and getNetworkParam.
     */
    private static final String KEY_URL_QUERY = "url";

    private static final String KEY_NETWORK_QUERY = "network";

    /**
     * First path segment values: activate is checked under the login host, and download and
     * delivery under the background host.
     */
    private static final String ACTION_ACTIVATE = "activate";

    private static final String ACTION_DOWNLOAD = "download";

    private static final String ACTION_DELIVERY = "delivery";

    /**
     * Keys read from each object of the downloadInfo array by addContentInfo; a key that is
     * absent, JSON null or empty leaves a null field.
     */
    private static final String KEY_ALT = "alt";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_CONTENT_ID = "content_id";

    private static final String KEY_TICKET_URL = "ticket_url";

    private static final String KEY_CONTENT_URL = "content_url";

    private static final String KEY_CHECKSUM = "checksum";

    private static final String KEY_THUMBNAIL_URL = "thumbnail_url";

    private static final String KEY_BOOKINFO_URL = "bookinfo_url";

    private static final String KEY_NETWORK_JSON = "network";

    /**
     * Top-level key that readJsonResponse requires to hold the array of download entries.
     */
    private static final String KEY_DOWNLOAD_INFO = "downloadInfo";

    private static final String KEY_ACK_URL = "ack_url";

    private static final String KEY_SUBSCRIPTION_ID = "subscription_id";

    private static final int FLAG_NONE = 0;

    /**
     * getBmarkParam maps a bmark value equal to FLAG_SET (1) to true and one equal to FLAG_CLEAR
     * (0) to false.
     */
    private static final int FLAG_CLEAR = 0;

    private static final int FLAG_SET = 1;

    private static final boolean DEBUG = false;

    private static final String TAG = SchemeReceiverActivity.class.getSimpleName();

    /**
     * Intent extra that carries the bookmark flag as a boolean to SchemeHandleService; its name is
     * this class's package name followed by .BMARK.
     */
    public static final String EXTRA_BMARK = SchemeReceiverActivity.class.getPackage().getName()
            + ".BMARK";

    private Context context;

    /**
     * Created in onCreate and used by DownloadTask for the network fetch; onCancelled cancels it.
     */
    private HttpClient syncClient = null;

    /**
     * Single slot for whichever dialog is showing; showDialog and showErrorDialog dismiss the
     * current one before replacing it, and onDestroy dismisses it.
     */
    private AlertDialog dialog = null;

    /**
     * Written by DownloadTask and returned from doInBackground. It keeps its starting value 70021
     * when no request could be made, for example when syncClient is null or the request returns no
     * state.
     */
    private int errorCode = 70021;

    private DownloadTask downloadTask = null;

    /**
     * Filled by addContentInfo while parseDownloadInfo walks the server array, then passed whole
     * to SchemeHandleService.
     */
    private ArrayList<DownloadContentInfo> contentInfos = new ArrayList<DownloadContentInfo>();

    /**
     * Created on the main thread in onCreate and passed to DeskAppUtil.openInBaseBrowser.
     */
    private Handler handler = null;

    /**
     * Thrown by the query parameter readers when a parameter is repeated or malformed; every
     * caller answers it with showTimeOutDialog.
     */
    private class InvalidParamException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Runs the download-list fetch off the main thread. params[0] is the list URL and params[1] is
     * the bookmark flag as the text true or false, as produced by getBmarkParam.
     */
    private class DownloadTask extends AsyncTask<String, Void, Integer> {
        private String url = null;
        private String loginUrl = null;
        private String bmarkFlag = null;

        @Override
        protected Integer doInBackground(String... params) {
            InputStream is = null;
            url = params[0];
            bmarkFlag = params[1];

            try {
                // A file URL is read straight from local storage, bypassing syncClient and its
                // status handling.
                if (URLUtil.isFileUrl(url)) {
                    String path = Uri.parse(url).getPath();
                    is = new FileInputStream(path);
                } else {
                    if (syncClient != null) {
                        // Status 0 gives a readable body. Status 111, and a 401 or 403 sub-status
                        // under 250, both set 10001, which onPostExecute treats as a sign-in
                        // problem. Any other status copies ret.progress into errorCode.
                        ProgressState ret = syncClient.sendGetWithLogin(url, false);

                        if (ret != null) {
                            switch (ret.status) {
                                case 0: {
                                    is = syncClient.openBody();
                                    break;
                                }
                                case 111: {
                                    ServerConfig serverConfig = new ServerConfig(context);
                                    // Only this case sets loginUrl. The 401/403 case below leaves
                                    // it null, so a later register dialog passes null to
                                    // launchStoreApp, which then shows the error dialog.
                                    loginUrl = serverConfig
                                            .getErrorUrl()
                                            + ret.subStatus;

                                    errorCode = 10001;

                                    Logger.appendToLogFile("SchemeReceiverActivity.java:doInBackground:auth error "
                                            + String.valueOf(errorCode));
                                    break;
                                }
                                case 250: {
                                    if ((ret.subStatus == 401) || (ret.subStatus == 403)) {
                                        // 401 unauthorize 403 Forbidden
                                        errorCode = 10001;

                                        Logger.appendToLogFile("SchemeReceiverActivity.java:doInBackground:server error "
                                                + String.valueOf(errorCode));
                                    } else {
                                        errorCode = ret.progress;
                                    }
                                    break;
                                }
                                default: {
                                    errorCode = ret.progress;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Only an opened body is parsed, and its result replaces any code set above, so a
                // successful parse returns 0.
                if (is != null) {
                    errorCode = readJsonResponse(is, bmarkFlag);
                }
            } catch (Exception e) {
                // Any exception while opening or reading, such as a missing local file, ends with
                // 30017 whatever was set before.
                errorCode = 30017;
            }

            // The stream is closed after the catch, so it is released on both the success and the
            // failure path.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    // do nothing
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread. For 10001 it asks the user to sign in when
            // BsfwClient.queryStatus is non-zero and to register otherwise. Other non-zero codes
            // show the message looked up for that code, and 0 just finishes.
            if (result == 10001) {
                if (BsfwClient.queryStatus(context) != 0) {
                    showSignInDialog();
                } else {
                    showRegisterDialog(loginUrl);
                }
            } else if (result != 0) {
                ErrorLogger.logDebug(TAG, "result  = " + result);
                showErrorDialog(result);
            } else {
                finishActivity();
            }
        }

        @Override
        protected void onCancelled() {
            // Triggered by cancel(true) from the cancel button or from onDestroy; cancelling
            // syncClient ends a pending request instead of waiting for it.
            if (syncClient != null) {
                syncClient.cancel();
            }
        }

        /**
         * Reads the whole body as UTF-8 and returns 0 only when it parses as a JSON object whose
         * downloadInfo holds an array. A read or encoding failure gives 30014, and any other shape
         * gives 50004.
         */
        private int readJsonResponse(InputStream is, String bmarkFlag) {
            if (is == null) {
                return 30014;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            } catch (UnsupportedEncodingException e) {

                return 30014;
            }

            int retCode = 50004; // SyntaxError

            String str = null;
            StringWriter stringWriter = new StringWriter();
            BufferedWriter bw = new BufferedWriter(stringWriter);
            try {
                // Lines are appended without their line breaks into one string for the tokenizer.
                while ((str = reader.readLine()) != null) {

                    bw.write(str);
                    bw.flush();
                }
            } catch (IOException e) {
                // On a read error all three readers are closed and 30014 is returned before any
                // parsing.
                if (bw != null) {
                    try {
                        bw.close();
                        bw = null;
                    } catch (IOException ex) {
                        // do nothing
                    }
                }
                if (stringWriter != null) {
                    try {
                        stringWriter.close();
                        stringWriter = null;
                    } catch (IOException ex) {
                        // do nothing
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException ex) {
                        // do nothing
                    }
                }
                return 30014; // InputStreamError
            }
            String json = stringWriter.toString();
            ErrorLogger.logError(TAG, "JSON : " + json);
            if (bw != null) {
                try {
                    bw.close();
                    bw = null;
                } catch (IOException ex) {
                    // do nothing
                }
            }
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                    stringWriter = null;
                } catch (IOException ex) {
                    // do nothing
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException ex) {
                    // do nothing
                }
            }
            try {
                JSONTokener token = new JSONTokener(json);
                // nextValue reads only the first JSON value; an empty body throws here and ends as
                // 50004.
                Object obj = token.nextValue();

                // A top-level array or plain value fails this check and keeps 50004. An object
                // without downloadInfo, or with a non-array there, throws JSONException, which
                // also gives 50004.
                if (obj.getClass().isAssignableFrom(JSONObject.class)) {
                    JSONArray infoArray = ((JSONObject) obj).getJSONArray(KEY_DOWNLOAD_INFO);
                    parseDownloadInfo(infoArray, bmarkFlag);
                    // Set once parseDownloadInfo returns, so the result is 0 even when no entry
                    // was usable and no service was started.
                    retCode = 0;
                }
            } catch (JSONException e) {
                retCode = 50004; // JsonSyntaxError
            }
            return retCode;
        }

        /**
         * Walks the array in order, copying each object entry into contentInfos, and starts the
         * service only if at least one entry was added.
         */
        private void parseDownloadInfo(JSONArray rootInfoArray, String bmarkFlag) {
            if (rootInfoArray == null) {
                return;
            }
            boolean enableDownload = false;

            for (int i = 0; i < rootInfoArray.length(); i++) {

                // parsing stops at the first null entry
                if (rootInfoArray.isNull(i)) {
                    break;
                }
                JSONObject downloadContent;
                try {
                    // A non-object entry such as a number throws here and is logged and skipped
                    // while the loop continues. For example, [{…}, 5, {…}] adds two entries, while
                    // [{…}, null, {…}] adds one.
                    downloadContent = rootInfoArray.getJSONObject(i);

                    if (downloadContent != null) {
                        addContentInfo(downloadContent);
                        enableDownload = true;
                    }

                } catch (JSONException e) {
                    ErrorLogger
                            .logDebug(TAG, "JSONException : " + e.getClass().getName());

                }
            }
            if (enableDownload) {
                // The service gets the flag parsed back to a boolean (the text true gives true,
                // anything else false) and the full contentInfos list. This call runs on the
                // background thread.
                Intent newIntent = new Intent(SchemeReceiverActivity.this,
                        SchemeHandleService.class);
                newIntent.setPackage("jp.co.welrirel.exapps");
                newIntent.putExtra(EXTRA_BMARK, Boolean.parseBoolean(bmarkFlag));
                newIntent.putParcelableArrayListExtra(DownloadContentInfo.EXTRA_DOWNLOAD_LIST, contentInfos);
                startService(newIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context and handler are set before dispatch because the handlers, dialogs and
        // DownloadTask all use them.
        context = this;
        handler = new Handler();

        syncClient = new HttpClient(this);

        // CookieManager is touched before dispatch; an IllegalStateException from it is ignored so
        // that dispatching still happens.
        try {
            CookieManager.getInstance();
        } catch (IllegalStateException e) {

        }

        dispatchIntent();
    }

    @Override
    protected void onDestroy() {

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result dialog is
        // raised for a destroyed activity.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        ErrorLogger.logDebug(TAG, "onNewIntent : should be ignored");
    }

    /**
     * Finishes without any UI when the intent has no scheme, no data, or an unknown scheme; only
     * the two known schemes reach a handler.
     */
    private void dispatchIntent() {

        Intent intent = getIntent();
        String scheme = intent.getScheme();
        if (scheme == null) {
            finishActivity();
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            finishActivity();
            return;
        }

        if (scheme.equals(SchemeReceiverActivity.SCHEME_GALAPAGOS)) {
            dispatchHost(uri);
        } else if (scheme.equals(SCHEME_JUMP)) {
            handleJumpScheme(uri);
        } else {

            finishActivity();
        }
    }

    /**
     * Accepts only a URI without a path. An absent url parameter yields null and the error dialog,
     * while url= with no value falls back to storeUrlConfig.baseUrl.
     */
    private void handleJumpScheme(Uri jumpUri) {

        if (getPathSegment(jumpUri, 0) != null) {

            showTimeOutDialog();
            return;
        }

        StoreUrlConfig storeUrlConfig = new StoreUrlConfig(context);
        String url = getUrlParamOrDefault(jumpUri, storeUrlConfig.baseUrl);
        if (url == null) {

            showTimeOutDialog();
            return;
        }

        // An activate URL gets a random integer appended as a bare query item, joined with & when
        // a query exists and ? otherwise. For example, a URL ending in ?a=1 with a draw of 42 ends
        // in ?a=1&42.
        if (url.equalsIgnoreCase(storeUrlConfig.activateUrl)) {
            Random rnd = new Random();
            StringBuffer parameter = new StringBuffer();

            if (url.contains("?")) {
                parameter.append("&");
            } else {
                parameter.append("?");
            }
            url += parameter.append(rnd.nextInt()).toString();

        } else if (url.equalsIgnoreCase(storeUrlConfig.baseUrl)) {

            // The base store URL always gains cid=desk_button, plus userid when
            // BsfwClient.readPrimaryText yields non-empty text; a read failure is logged and
            // treated as no user.
            String userStr = "";
            try {

                userStr = BsfwClient.readPrimaryText(context);
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "Call readUserName(),Exception.");
                userStr = null;
            }
            url += "?cid=desk_button";
            if (userStr != null && !"".equals(userStr)) {

                Logger.logInfo(TAG, "hasUserStr:" + userStr);
                url += "&userid=" + userStr;
            }

        }

        // Any allowed URL other than those two is opened unchanged, and the activity finishes
        // right away with no dialog.
        DeskAppUtil.openInBaseBrowser(context, handler, Uri.parse(url));
        finishActivity();
    }

    private void finishActivity() {

        finish();
    }

    /**
     * A missing host finishes silently, while an unknown host shows the error dialog.
     */
    private void dispatchHost(Uri activityIntentUri) {

        String host = activityIntentUri.getHost();
        if (host == null) {

            finishActivity();
            return;
        }
        host = host.toLowerCase();
        if (host.equals(HOST_BACKGROUND)) {
            handleBackgroundHost(activityIntentUri);
        } else if (host.equals(HOST_LOGIN)) {
            handleLoginHost(activityIntentUri);
        } else if (host.equals(HOST_SAMPLE_DOWNLOAD)) {
            handleSampleDownloadHost(activityIntentUri);
        } else if (host.equals(HOST_DESK)) {
            handleDeskHost(activityIntentUri);
        } else {
            showTimeOutDialog();
        }
    }

    /**
     * Needs a url parameter and exactly one path segment naming the action; uid is optional but
     * may appear at most once.
     */
    private void handleBackgroundHost(Uri backgroundUri) {

        String url = getUrlParam(backgroundUri);
        String action = getPathSegment(backgroundUri, 0);
        if ((action == null) || (url == null)) {

            showTimeOutDialog();
            return;
        }
        if (getPathSegment(backgroundUri, 1) != null) {

            showTimeOutDialog();
            return;
        }
        String uid = null;
        try {

            uid = getUidParam(backgroundUri);
        } catch (InvalidParamException e) {

            showTimeOutDialog();
            return;
        }
        // The stored user id is read once and used by both the download and delivery branches.
        String savedUid = BsfwClient.readPrimaryText(context);
        if (action.equals(ACTION_DOWNLOAD)) {

            String bmark = null;
            try {

                bmark = getBmarkParam(backgroundUri);
            } catch (InvalidParamException e) {

                showTimeOutDialog();
                return;
            }
            // A link that names a user must match the stored one: no stored user leads to the
            // sign-in dialog and a different user to the mismatch notice. A link without uid skips
            // both checks.
            if (uid != null) {
                if (savedUid == null) {

                    showSignInDialog();
                    return;
                } else if (!(savedUid.equals(uid))) {

                    showAccountMismatchDialog();
                    return;
                }
            }
            // The progress dialog is shown first. Its cancel button reads downloadTask only when
            // clicked, which by then holds the task created below.
            showDownloadProgressDialog();

            downloadTask = new DownloadTask();

            downloadTask.execute(new String[] {
                    url, bmark
            });
        } else if (action.equals(ACTION_DELIVERY)) {
            // Delivery ends the activity with no further work in both outcomes of the id
            // comparison.
            if ((savedUid == null) || (uid == null) || (savedUid.equals(uid))) {

                finishActivity();
            } else {

                finishActivity();
            }
        } else {
            // Any other action writes the device id and an empty token under the app's files
            // directory through BsfwClient.writeRecordNative, then shows the error dialog.
            String deviceId = DeviceInfo.getDeviceId(context);
            String deviceToken = "";
            String fileDir = context.getFilesDir().getAbsolutePath();
            BsfwClient.writeRecordNative(fileDir, deviceId, deviceToken);

            showTimeOutDialog();
        }
    }

    /**
     * Accepts only a pathless desk URI and opens DeskApp with CloseViewerFlag set to true before
     * finishing.
     */
    private void handleDeskHost(Uri deskUri) {

        if (getPathSegment(deskUri, 0) != null) {

            showTimeOutDialog();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(SchemeReceiverActivity.this, DeskApp.class);
        intent.putExtra("CloseViewerFlag", true);
        startActivity(intent);
        finishActivity();

    }

    /**
     * Requires exactly one path segment, and only activate is acted on. The url parameter, or the
     * store activate URL when url is given empty, goes to launchStoreApp, which shows the error
     * dialog for null.
     */
    private void handleLoginHost(Uri loginUri) {

        String action = getPathSegment(loginUri, 0);
        if (action == null) {

            showTimeOutDialog();
            return;
        }
        if (getPathSegment(loginUri, 1) != null) {

            showTimeOutDialog();
            return;
        }
        if (action.equals(ACTION_ACTIVATE)) {
            StoreUrlConfig storeUrlConfig = new StoreUrlConfig(context);
            String url = getUrlParamOrDefault(loginUri, storeUrlConfig.activateUrl);
            launchStoreApp(url);
        } else {

            showTimeOutDialog();
            return;
        }
    }

    /**
     * Passes url and network on to SampleDl without checking them for null; a disallowed, repeated
     * or missing url arrives there as null.
     */
    private void handleSampleDownloadHost(Uri sampleDownloadUri) {

        if (getPathSegment(sampleDownloadUri, 0) != null) {

            showTimeOutDialog();
            return;
        }
        Intent intent = new Intent(this, SampleDl.class);
        intent.putExtra(KEY_URL, getUrlParam(sampleDownloadUri));
        intent.putExtra(KEY_NETWORK, getNetworkParam(sampleDownloadUri));
        startActivity(intent);
        finishActivity();
    }

    private String getUrlParam(Uri baseUri) {
        return getUrlParamOrDefault(baseUri, null);
    }

    /**
     * Returns the single url value when UrlChecker allows it, defaultValue when the value is
     * empty, and null when the parameter is missing, repeated or disallowed. For example,
     * url=a&url=b gives null because two values are present.
     */
    private String getUrlParamOrDefault(Uri baseUri, String defaultValue) {

        if (baseUri == null) {

            return null;
        }
        List<String> urlList = baseUri.getQueryParameters(KEY_URL_QUERY);
        if (urlList == null) {

            return null;
        }
        if (urlList.size() != 1) {

            return null;
        }
        String urlStr = urlList.get(0);
        if (urlStr == null) {

            return null;
        }
        if (urlStr.equals("")) {

            return defaultValue;
        }

        if (!UrlChecker.isUrlAllowed(context, urlStr)) {

            ErrorLogger.logDebug(TAG, String.format("%s is not allowed host", urlStr));
            return null;
        }
        return urlStr;
    }

    /**
     * Starts the store activity in a new task with the URL under the URL extra and five further
     * extras set to empty text, then finishes; a null URL shows the error dialog instead.
     */
    private void launchStoreApp(String url) {
        if (url == null) {
            showTimeOutDialog();
            return;
        }
        String[][] urlData = new String[6][2];
        urlData[0][0] = "URL";
        urlData[0][1] = url;
        urlData[1][0] = "Initial";
        urlData[1][1] = "";
        urlData[2][0] = "gotoDesk";
        urlData[2][1] = "";
        urlData[3][0] = "StoreCache";
        urlData[3][1] = "";
        urlData[4][0] = "ShelfName";
        urlData[4][1] = "";
        urlData[5][0] = "RegistDialog";
        urlData[5][1] = "";

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String[] targeturlData : urlData) {
            // Rows with a null array or key are skipped, but every row is filled above, so all six
            // extras are sent.
            if (targeturlData == null) {
                continue;
            }
            if (targeturlData[0] == null) {
                continue;
            }

            intent.putExtra(targeturlData[0], targeturlData[1]);
        }
        intent.setClassName(context, "jp.co.welrirel.exapps.storeapp.StoreApp");
        context.startActivity(intent);
        finishActivity();
    }

    /**
     * Yields the uid value, or null when it is absent or empty, and throws when uid appears more
     * than once.
     */
    private String getUidParam(Uri baseUri) throws InvalidParamException {

        return getSingleQueryParam(baseUri, KEY_UID);
    }

    /**
     * Unlike getSingleQueryParam, a repeated network parameter gives null instead of an exception,
     * and an empty value is returned as is.
     */
    private String getNetworkParam(Uri baseUri) {

        if (baseUri == null) {

            return null;
        }
        List<String> networkList = baseUri.getQueryParameters(KEY_NETWORK_QUERY);
        if (networkList == null) {

            return null;
        }
        if (networkList.size() != 1) {

            return null;
        }
        return networkList.get(0);
    }

    /**
     * Absent or empty bmark gives false, 1 gives true and 0 gives false. Any other number (such as
     * 2), a non-number (such as abc), or a repeated parameter throws InvalidParamException.
     */
    private String getBmarkParam(Uri baseUri) throws InvalidParamException {

        String bmarkStr = null;
        try {
            bmarkStr = getSingleQueryParam(baseUri, KEY_BMARK);
        } catch (InvalidParamException e) {

            throw new InvalidParamException();
        }
        if (bmarkStr == null) {

            return Boolean.FALSE.toString();
        }

        int bmarkInt;
        try {
            bmarkInt = Integer.parseInt(bmarkStr);
        } catch (NumberFormatException e) {

            throw new InvalidParamException();
        }

        if (bmarkInt == FLAG_SET) {

            return Boolean.TRUE.toString();
        } else if (bmarkInt == FLAG_CLEAR) {

            return Boolean.FALSE.toString();
        } else {

            throw new InvalidParamException();
        }
    }

    /**
     * Separates missing from malformed: no value or an empty value gives null, while two or more
     * values throw, as does a null URI or name.
     */
    private String getSingleQueryParam(Uri baseUri, String queryName)
            throws InvalidParamException {
        if ((baseUri == null) || (queryName == null)) {

            throw new InvalidParamException();
        }

        List<String> queryList = baseUri.getQueryParameters(queryName);

        if (queryList == null) {

            return null;
        }
        if (queryList.size() == 0) {

            return null;
        }
        if (queryList.size() != 1) {

            throw new InvalidParamException();
        }

        String param = queryList.get(0);

        if (param == null) {

            return null;
        }
        if (param.equals("")) {

            return null;
        }
        return param;
    }

    /**
     * Returns the segment at index, or null when the path is shorter. For the path /download,
     * index 0 gives download and index 1 gives null, which is how handlers reject extra segments.
     */
    private String getPathSegment(Uri baseUri, int index) {

        if (baseUri == null) {

            return null;
        }
        List<String> segmentList = baseUri.getPathSegments();

        if (segmentList == null) {

            return null;
        }
        String pathSegment;
        try {
            pathSegment = segmentList.get(index);
        } catch (IndexOutOfBoundsException e) {

            pathSegment = null;
        }

        return pathSegment;
    }

    /**
     * The OK button does nothing itself; closing the dialog runs showDialog's dismiss listener,
     * which finishes the activity.
     */
    private void showAccountMismatchDialog() {

        showDialog(StringIds.TITLE_NOTICE, StringIds.MSG_ACCOUNT_MISMATCH,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, false);
    }

    /**
     * OK opens the store activate URL in the base browser and finishes. Cancel only closes the
     * dialog, which still finishes through the dismiss listener.
     */
    private void showSignInDialog() {

        showDialog(StringIds.TITLE_NOTICE, StringIds.MSG_SIGN_IN,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        StoreUrlConfig storeUrlConfig = new StoreUrlConfig(context);
                        DeskAppUtil.openInBaseBrowser(context, handler,
                                Uri.parse(storeUrlConfig.activateUrl));
                        finishActivity();
                    }
                }, true);
    }

    /**
     * OK hands the URL to launchStoreApp; when that URL is null, the error dialog replaces this
     * one.
     */
    private void showRegisterDialog(final String url) {

        showDialog(StringIds.TITLE_NOTICE, StringIds.MSG_REGISTER,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        launchStoreApp(url);
                    }
                }, true);
    }

    /**
     * Builds a non-cancelable notice with OK and an optional Cancel button, storing it in the
     * shared dialog field. However it closes, the dismiss listener finishes the activity.
     */
    private synchronized void showDialog(int titleId, int messageId,
            DialogInterface.OnClickListener positiveOnClickListener, boolean showNegativeButton) {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new CommonDialogBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setPositiveButton(StringIds.BUTTON_OK, positiveOnClickListener);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        if (showNegativeButton) {
            builder.setNegativeButton(StringIds.BUTTON_CANCEL, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
        dialog = builder.create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                finishActivity();
            }
        });
        dialog.show();
    }

    /**
     * The progress view's only exit is its cancel button, which dismisses the dialog, cancels
     * downloadTask and finishes. This dialog's dismiss listener only logs, so replacing it with a
     * result dialog does not end the activity.
     */
    private void showDownloadProgressDialog() {

        // ビュー作成
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                LayoutIds.DOWNLOAD_PROGRESS, null);
        TextView textView = (TextView) layout.findViewById(ViewIds.TEXT_PROGRESS_MESSAGE);
        textView.setText(StringIds.MSG_DOWNLOADING);
        Button cancelButton = (Button) layout.findViewById(ViewIds.BUTTON_CANCEL_DOWNLOAD);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // ダイアログを閉じる。
                    dismissDialog();

                    downloadTask.cancel(true);
                    finishActivity();
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");

                    // 閉じれなかった時は閉じる処理をする
                    if (dialog != null) {

                        dialog.dismiss();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new CommonDialogBuilder(context).setView(layout)
                .setTitle(StringIds.TITLE_DOWNLOAD).setIcon(DrawableIds.ICON_ALERT)
                .setCancelable(false);

        // 作成したダイアログにイベント設定
        dialog = builder.create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                try {

                    Logger.logDebug(TAG, "GET DOWNLOAD LIST STARTED",
                            "alertDialog.OnDismissListener");

                } catch (Exception e) {

                    Logger.logErrorWithThrowable(TAG, e, "cancelSampleDownload method failed.");

                }

            }
        });

        dialog.show();
    }

    /**
     * Dismisses the previous dialog, then shows the title and message looked up for errorcode with
     * a Close button; Close or any other dismissal finishes the activity.
     */
    private void showErrorDialog(int errorcode) {
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new CommonDialogBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(StringIds.BUTTON_CLOSE, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                finishActivity();
            }
        });

        dialog = builder.create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                Logger.logDebug(TAG, "displayTimeOutDialog", "mTimeOutDialog.OnDismissListener");
                finishActivity();
            }
        });

        String[] errorMessage = queryMessageByCode(errorcode);
        dialog.setTitle(errorMessage[0]);
        dialog.setMessage(errorMessage[1]);
        dialog.show();
    }

    /**
     * Every validation failure in the handlers funnels through here with the code 70033.
     */
    private void showTimeOutDialog() {

        showErrorDialog(70033);
    }

    private void dismissDialog() {

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Queries the message content provider with the code as the selection text and takes column 0
     * as title and column 1 as message from the first row. Without a cursor or row it falls back
     * to a generic title and a message such as error code=50004.
     */
    private String[] queryMessageByCode(int code) {
        String[] result = new String[2];

        String path = "content://jp.co.welrirel.messagemanager.MessageManager/";
        Uri uri = Uri.parse(path);
        Cursor cursor = getBaseContext().getContentResolver().query(uri, null,
                Integer.toString(code), null, null);
        if (cursor != null && cursor.moveToNext()) {
            result[0] = cursor.getString(0); // title
            result[1] = cursor.getString(1); // message
        } else {
            ErrorLogger.logError(TAG, "not title and message when the errorNum is " + code);
            result[0] = "unkown error"; // title
            result[1] = "error code=" + code; // message
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * These getters expose the scheme and login host so that other classes can build URIs that
     * dispatchHost routes to handleLoginHost.
     */
    public static String getGalapagosScheme() {

        return SCHEME_GALAPAGOS;
    }

    public static String getLoginHost() {

        return HOST_LOGIN;
    }

    /**
     * Copies each known key of one downloadInfo entry into a new DownloadContentInfo and appends
     * it to contentInfos. Missing keys leave nulls instead of failing, so even an empty object
     * adds an entry.
     */
    public void addContentInfo(JSONObject response) {

        DownloadContentInfo info = new DownloadContentInfo();
        info.contentId = optJsonString(response, KEY_CONTENT_ID);

        info.subscriptionId = optJsonString(response, KEY_SUBSCRIPTION_ID);

        info.category = optJsonString(response, KEY_CATEGORY);

        info.contentUrl = optJsonString(response, KEY_CONTENT_URL);

        info.ticketUrl = optJsonString(response, KEY_TICKET_URL);

        info.thumbnailUrl = optJsonString(response, KEY_THUMBNAIL_URL);

        info.bookinfoUrl = optJsonString(response, KEY_BOOKINFO_URL);

        info.alt = optJsonString(response, KEY_ALT);

        info.checksum = optJsonString(response, KEY_CHECKSUM);

        info.network = optJsonString(response, KEY_NETWORK_JSON);

        info.ackUrl = optJsonString(response, KEY_ACK_URL);

        contentInfos.add(info);
    }

    /**
     * Returns null for a null object, a missing or JSON-null key, a getString failure or an empty
     * string, so callers see only non-empty text or null.
     */
    private String optJsonString(JSONObject jsonObject, String key) {

        if (jsonObject == null) {

            return null;
        }
        if (jsonObject.isNull(key)) {

            return null;
        }
        String optString = null;
        try {
            optString = jsonObject.getString(key);
        } catch (JSONException e) {

            return null;
        }
        if (optString.length() == 0) {

            return null;
        }
        return optString;
    }

    /**
     * Returning false keeps an options menu from being shown for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return false;
    }
}
