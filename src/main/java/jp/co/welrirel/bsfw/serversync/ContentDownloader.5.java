package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.manager.CacheBridge;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

public class ContentDownloader {
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_EIGHT = 8;
    public static final int KIND_NINE = 9;
    public static final int KIND_ZERO = 0;
    public static final int KIND_TWO = 2;
    private static final int INFO_KIND_THREE = 3;
    private static final int INFO_KIND_SIX = 6;
    private static final int INFO_KIND_SEVEN = 7;
    private static final int INFO_KIND_EIGHT = 8;
    private static final int INFO_KIND_NINE = 9;
    private static final String CONTENTS_TABLES = "contents,contentstag,tag";
    private static final String CONTENTS_ID_COLUMN;
    private static final String CONTENTS_PATH_COLUMN;
    private static final String AUTHOR_WHERE_TEMPLATE;
    private static final String AUTHOR_ID_WHERE;
    private static final String CONTENTS_URL_COLUMN;
    private static final String CONTENT_ID_NAME_WHERE;
    private static final String LIST_SEPARATOR = ",";
    private static final String[] DOWNLOAD_PHASE_NAMES;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private HttpClient httpClient;
    private ProgressListener2 progressListener;
    private ServerConfig authManager;
    private Context context;
    private ContentResolver resolver;
    private SCStatusMonitor statusMonitor;
    private LoginHandler fileStore;
    private ContentRecord bookBuilder = new ContentRecord();
    private MessageDigest digest;

    public ServerResult downloadContents(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.fileName;
        String url = request.url;
        int mode = request.mode;

        boolean doContinue = true;
        long tmp1Size = -1;

        ErrorLogger.logInfo("SCDownload_impl", "downloadContents");

        // A negative downloadId or a null url fails before any network use; fileName may be null
        // here.
        if(downloadId < 0 || url == null) {
            return new ServerResult(270, 70032);
        }

        // Only http and https URLs are accepted; any other scheme is rejected without connecting.
        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        // calc the downloaded file size
        tmp1Size = getTempFileLength(request);

        ErrorLogger.logError("SCDownload_impl", (tmp1Size < 0 ?
                "local file does not exist" : "local file size" + tmp1Size));

        // partial download is disabled for this mode
        if (request.mode == KIND_SIX) {
            // The length of the partial file is thrown away here, so resumeDownload sends no Range
            // header and deletes any temp files once it connects.
            tmp1Size = -1;
            doContinue = false;
        }

        // connect and handle server response
        ServerResult serverResult = resumeDownload(request, url, tmp1Size, doContinue);
        
        // The url argument is passed twice; the first zero and doContinue are passed straight to
        // handleResponse.
        ServerResult result = handleResponse(downloadId, fileName, mode, url, tmp1Size,
                url, request, 
                serverResult, 0, 
                doContinue);
        
        // The checksum step runs only when handleResponse reports status 0; its error result goes
        // back unchanged.
        if(result.status != 0){
            return result;
        }

        // do checksum for file
        if (request.checksum != null) {
            ErrorLogger.logInfo("SCDownload_impl", "checksum != null.");
            // verifyChecksum reads the digest built up while the file was written, so it must run
            // after handleResponse and no other caller may use the digest in between.
            boolean ret = verifyChecksum(request.checksum);

            if (!ret){
                ErrorLogger.logError("SCDownload_impl", "Error: checksum is not same.");
                return new ServerResult(250, 50006);
            }
        } else {
            ErrorLogger.logInfo("SCDownload_impl", "checksum == null.");
        }
        return new ServerResult(0);
    }

    public ServerResult downloadMessage(DownloadRequest request){
        ErrorLogger.logInfo("SCDownload_impl", "downloadMessage");
        int downloadId = request.downloadId;
        String url = request.url;
        String messageFileName = request.messageFileName;
        int mode = request.mode;
        ServerResult result;
        ServerResult serverResult = null;

        if(downloadId < 0 || url == null || messageFileName == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }
        serverResult = httpClient.fetch(url);


        // On 200 the body is written under the temp name, renamed to the final name, and the row
        // is updated, in that order; a failed write or rename returns before the database is
        // touched.
        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK){

            //// read data and write file
            result = writeFileWithDefaults(downloadId, messageFileName,
                    "/SND/0001/contents/", KIND_EIGHT, mode);
            // error handling
            if (result.status != 0) {
                ErrorLogger.logError("SCDownload_impl", "Error : writeFile");
                return result;
            }
            // rename file
            boolean result_Rename = renameFile(buildStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN)),
                    buildStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.FILE_NAME_COLUMN)));
            if (!result_Rename) {
                ErrorLogger.logError("SCDownload_impl", "changeFilename fail.");
                return new ServerResult(270, 70011);
            }

            // write db
            result = writeDb(request, formatContentType(httpClient.getContentType()));
            if (result.status != 0){
                ErrorLogger.logError("SCDownload_impl", "Error : writeDbForMstInfo");
            }
            return result;
        } else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadMessage:server error");

                // url check.
                if(authManager.isUrlAllowed(url)){  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {

                        // contents download.
                        serverResult = httpClient.fetch(url);


                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK){

                            //// read data and write file
                            result = writeFileWithDefaults(downloadId, messageFileName,
                                    "/SND/0001/contents/", KIND_EIGHT, mode);
                            // error handling
                            if (result.status != 0) {
                                ErrorLogger.logError("SCDownload_impl", "Error : writeFile");
                                return result;
                            }

                            // rename file
                            boolean result_Rename = renameFile(buildStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN)),
                                    buildStoragePath("/SND/0001/contents/", getDownloadField(downloadId, DownloadColumns.FILE_NAME_COLUMN)));
                            if (!result_Rename) {
                                ErrorLogger.logError("SCDownload_impl", "changeFilename fail.");
                                return new ServerResult(270, 70011);
                            }

                            // write db
                            result = writeDb(request, formatContentType(httpClient.getContentType()));
                            if (result.status != 0) {
                                ErrorLogger.logError("SCDownload_impl", "Error : writeDbForMstInfo");
                            }
                            return result;

                        } else {
                            // On retry failure this logs serverResult.subStatus, not the HTTP
                            // code, and returns the result of the retried fetch.
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus);
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getResponseCode());
                    return serverResult;
                }
            } else {
                ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getResponseCode());
                return serverResult;
            }
        }

    }

    public ServerResult downloadSampleContents(String url){
        ServerResult serverResult = null;

        ErrorLogger.logInfo("SCDownload_impl", "downloadSampleContents");

        if(url == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.fetch(url);

        // KIND_TWO is the kind passed to downloadToFile for sample contents; no download id or
        // file name is involved.
        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
            //// read data and write file
            ServerResult result = downloadToFile(KIND_TWO);
            return result;
        }
        else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadSampleContents:server error");

                // is basic auth url.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.fetch(url);

                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            ServerResult result = downloadToFile(KIND_TWO);
                            return result;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus); // error handling.
                            return serverResult;
                        }

                    }
                    else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            else if (httpClient.getResponseCode() == 412){
                ErrorLogger.logError("SCDownload_impl","Service_Exceeded_Donwload_Limit"); // error handling.
                return new ServerResult(260, 60001);
            }

            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getResponseCode());  // error handling.
            return serverResult;
        }
    }

    public ServerResult downloadSoftware(int downloadId, String url){
        ServerResult serverResult; // download result

        int result;

        ErrorLogger.logInfo("SCDownload_impl", "downloadSoftware");

        if(downloadId < 0 || url == null) {
            return new ServerResult(270, 70032);
        }

        if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.fetch(url);

        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
            //// read data and write file
            ServerResult dlResult = downloadToFile(KIND_FIVE);
            result = dlResult.status;
            // On success a new bare ServerResult(0) is returned, so any sub-status from
            // downloadToFile is dropped.
            return result == 0 ? new ServerResult(0) : dlResult;
        }
        else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");

                //  case basic authentication enabled.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.fetch(url);

                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            ServerResult dlResult = downloadToFile(KIND_FIVE);
                            result = dlResult.status;
                            return result == 0 ?
                                    new ServerResult(0) : dlResult;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus); // error handling
                            return serverResult;
                        }

                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getResponseCode());  // error handling.
            return serverResult;
        }

    }

    public ServerResult downloadThumbnail(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.fileName;
        String thumbnailUrl = request.thumbnailUrl;
        int mode = request.mode;

        ServerResult serverResult; // download result

        ErrorLogger.logInfo("SCDownload_impl", "downloadThumbnail");

        if(downloadId < 0 || thumbnailUrl == null || fileName == null) {
            return new ServerResult(270, 70032);
        }

        // url check
        if (!URLUtil.isHttpsUrl(thumbnailUrl) && !URLUtil.isHttpUrl(thumbnailUrl)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.fetch(thumbnailUrl);
        // network connect
        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK){

            //// read data and write file
            return writeFileWithDefaults(downloadId, fileName,
                    "/SND/0001/covers/", 1, mode);
        } else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadThumbnail:server error");

                // url check.
                if(authManager.isUrlAllowed(thumbnailUrl)){  // url check

                    // login process.
                    serverResult = fileStore.login();

                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.fetch(thumbnailUrl);

                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK){

                            //// read data and write file
                            return writeFileWithDefaults(downloadId, fileName,
                                    "/SND/0001/covers/", 1, mode);

                        } else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getResponseCode());
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getResponseCode());
                    return serverResult;
                }
            } else {
                ErrorLogger.logError("SCDownload_impl", "server response Code= "+httpClient.getResponseCode());
                return serverResult;
            }
        }


    }

    public ServerResult downloadTicket(DownloadRequest request) {
        int downloadId = request.downloadId;
        String fileName = request.fileName;
        String ticketUrl = request.ticketUrl;
        int mode = request.mode;

        ServerResult serverResult; // download result

        ErrorLogger.logInfo("SCDownload_impl", "downloadTicket");

        if (downloadId < 0 || fileName == null || ticketUrl == null) {
            return new ServerResult(270, 70032);
        }

        // url check
        if (!URLUtil.isHttpsUrl(ticketUrl) && !URLUtil.isHttpUrl(ticketUrl)) {
            return new ServerResult(250, 50011);
        }

        serverResult = httpClient.fetch(ticketUrl);
        // network connect
        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // read data and write file
            return writeFileWithDefaults(downloadId, fileName,
                    "/SND/0001/contents/", KIND_FOUR, mode);
        } else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:downloadTicket:server error");

                // url check.
                if (authManager.isUrlAllowed(ticketUrl)) {  // url check
                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.fetch(ticketUrl);

                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            //// read data and write file
                            return writeFileWithDefaults(downloadId, fileName,
                                    "/SND/0001/contents/", KIND_FOUR, mode);

                        } else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= "+serverResult.subStatus);
                            return serverResult;
                        }
                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error.");
                        return serverResult;
                    }

                } else {    // url check NG.
                    ErrorLogger.logError("SCDownload_impl", "server response Code= "+ httpClient.getResponseCode());
                    return serverResult;
                }
            }
            else if (httpClient.getResponseCode() == 412) {
                ErrorLogger.logError("SCDownload_impl","Service_Exceeded_Donwload_Limit");
                return new ServerResult(260, 60001);
            }

            // resource ng
            ErrorLogger.logError("SCDownload_impl", "server response Code= " + httpClient.getResponseCode());

            return serverResult;
        }

    }

    /**
     * MessageDigest.digest() resets the digest, so a second call returns the hash of no input
     * rather than of the downloaded file.
     */
    public byte[] getDigest() {
        if(digest == null) {
            return null;
        }
        return digest.digest();
    }

    /**
     * Returns -1 unless the temp name ends in ".tmp1" and that file exists under the contents
     * folder.
     */
    public int getTmp1Size(DownloadRequest request) {
        String fileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN);
        int result = -1;
        if( fileName == null || !fileName.endsWith(".tmp1")){
        	return result;
        }
        String path = SyncUtils.buildExternalPath("/SND/0001/contents/", fileName);
        if( new File(path).exists()){
        	result = getLocalFileSize(request, path) ;
        }
        return result;
    }

    /**
     * True only when the stored temp name ends in ".tmp2" and that file exists; a ".tmp1" name
     * gives false.
     */
    public boolean hasTmp2File(DownloadRequest request) {
        String fileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN);
        boolean result = false;

        if( fileName == null || !fileName.endsWith(".tmp2")){
        	return result;
        }

        String path = SyncUtils.buildExternalPath("/SND/0001/contents/", fileName);
        if( new File(path).exists()){
            result = true;
        }
        return result;
    }

    public void setListener(ProgressListener2 listener) {
        progressListener = listener;
    }

    public ServerResult completeDownload(DownloadRequest request, String oldExtension, String newExtension,
                                         DownloadState oldState,
                                         DownloadState newState) {
        String filename = getDownloadField(request.downloadId, DownloadColumns.FILE_NAME_COLUMN); // SD, File name

        if (filename == null) {
            ErrorLogger.logError("SCDownload_impl", "fail to get contents file name. download_id:"+request.downloadId);
            return new ServerResult(270, 70005);
        }

        String tempFileName = getDownloadField(request.downloadId, DownloadColumns.TEMP_FILE_NAME_COLUMN); // SD, Temp file name

        // A temp name shorter than oldExtension makes substring throw
        // StringIndexOutOfBoundsException instead of returning 70005.
        if (tempFileName == null || !(tempFileName.substring(tempFileName.length()-oldExtension.length()).equals(oldExtension))) {
            ErrorLogger.logError("SCDownload_impl", "fail to get contents file name. download_id:"+request.downloadId);
            return new ServerResult(270, 70005);
        }

        String tempPath = SyncUtils.buildExternalPath("/SND/0001/contents/", tempFileName);

        // rename the temp file to the new extension
        String path = SyncUtils.changeExtension(tempPath,
                                                     oldExtension,
                                                     newExtension);
        // delete the target file if it already exists
        SyncUtils.deleteFile(path);

        boolean isRenameOk = SyncUtils.renameFile(tempPath, path);

        if (!isRenameOk) {
            ErrorLogger.logVerbose("SCDownload_impl", "Can't rename file from: " + tempPath + " to: " + path);
            return new ServerResult(270, 70011);
        }

        // updateFileStatus returns -2 or -1 on failure; each maps to its own error, and any other
        // value counts as success.
        int updateResult = updateFileStatus(filename, String.valueOf(request.downloadId), 0, newState);

        if (updateResult == -2) {
            return new ServerResult(270, 70005);
         }
        else if(updateResult == -1) {
            return new ServerResult(270, 70033);
        }
        return new ServerResult(0);
    }

    private class ContentRecord {
        private static final String KEY_ID = "id";
        private static final String KEY_NAME = "name";
        private static final String KEY_NAME_KANA = "nameKana";
        private static final String KEY_ROLE = "role";
        private static final String KEY_GENDER = "gender";
        public String id;
        public String titleBase;
        public String catchCopy;
        public String comment;
        public String coverThumbLink;
        public String coverThumb;
        public String bookName;
        public String bookNameKana;
        public String authorValue;
        public String authorKana;
        public String publisherValue;
        public String publisherKana;
        public String copyright;
        public String copyrightUrl;
        public String bookId;
        public String description;
        public String sampleTxtUrl;
        public String linkSer;
        public String nameSer;
        public String ageRating;
        public String zoneText;
        public String period;
        public String priority;
        public String bookInfoUrl;
        public String headline;
        public String headlineKana;
        public String workId;
        public String nodeId;
        public String nodeName;
        public String ver;
        public String formatValue;
        public String formatName;
        public String quality;
        private DownloadRequest contentSource;
        public String bookInfoMd5;
        private ContentValues contentValues;
        public String flgDrm;
        private ContentValues authorValues;
        public String pages;
        private List<ContentValues> authorList_1;
        public String editionValue;
        private ContentValues lastValues;
        public String extent;
        private List<ContentValues> altValuesList;
        public String size;
        private ContentValues altValues;
        public String price;
        public String valuta;
        public String downloadUrl;
        public String tel;
        public String isbn;
        public String orderKey;
        public String orderNo;
        public String tags;
        public String genre;
        public String genreName;
        public String keyword;
        public String updDate;
        public String status;
        public String textLink;
        public String textName;
        public String authorRole;
        public String category;
        public String memo;
        public String label;
        public String option;
        public String author;
        public String periodicalHead;
        public String serial;
        public String bookCategory;
        public String fileName;
        public int authorCount;
        public String fileSize;
        public String sampleText;
        public String sampleMusic;
        public String hash;
        public String summary;
        public String section;
        public String region;
        public String language;
        public String density;
        private int kind = -1;
        public List<HashMap<String, String>> items = new ArrayList<>();
        public List<HashMap<String, String>> bookInfoRows = new ArrayList<>();
        public int sortOrder = 0;
        public List<String> stringListValues = new ArrayList<>();

        private boolean checkDict(String localpath) {
            String[] list = CacheBridge.resolvePath(localpath);
            if (list == null) {
                ErrorLogger.logInfo("SCDownload_impl", "list == null");
                return false;
            }
            int resultNum = 0;
            try{
                // The seventh field of the resolved path is read as an integer; a shorter array
                // throws ArrayIndexOutOfBoundsException, which is not caught.
                resultNum = Integer.parseInt(list[6]);
            }catch(NumberFormatException e) {
                ErrorLogger.logInfo("SCDownload_impl", "ERROR: checkDict: NumberFormatException: "+list[6]);
                return false;
            }
            // Only bit 0x08 of that field decides the result; other bits are ignored.
            return ((resultNum & 0x08) > 0);

        }

        private boolean checkDates(String firstDate, String secondDate) {
            boolean ret = true;

            // The shared static formatter is given the GMT zone each time; DateFormat is not
            // thread-safe, so parallel calls can corrupt each other's parsing.
            DateFormat formatter = ServerConfig.SLASH_DATE_TIME_FORMAT;
            formatter.setTimeZone(ServerConfig.GMT_ZONE);

            if (firstDate == null || secondDate == null) {
                ErrorLogger.logVerbose("SCDownload_impl", "checkDates: firstDate == null || secondDate == null");
                return false;
            }
            // Parsing with a ParsePosition returns null instead of throwing, and trailing text
            // after a valid date is ignored.
            Date first = formatter.parse(firstDate, new ParsePosition(0));
            Date second = formatter.parse(secondDate, new ParsePosition(0));

            if (first == null || second == null ) {
                ErrorLogger.logInfo("SCDownload_impl", "Date format is wrong.");
                return false;
            }
            // Equal dates give false; true only when the first date is strictly later.
            ret = first.after(second);

            return ret;
        }

        private ServerResult buildContentValuesList() {
            authorList_1 = new ArrayList<ContentValues>();
            int kind = this.kind;
            // Author rows are built only for kinds other than seven, eight and nine; for those
            // kinds the list stays empty but the result is still success.
            if (kind != KIND_SEVEN && kind != KIND_EIGHT && kind != KIND_NINE) {
                for (int i = 0; i < this.items.size(); ++i) {
                    HashMap<String, String> authorMap = this.items.get(i);
                    authorValues = new ContentValues();
                    // Missing map keys pass null values to putQuoted.
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_ID_COLUMN, authorMap.get("id"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_COLUMN, authorMap.get("name"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_KANA_COLUMN, authorMap.get("nameKana"));
                    SyncUtils.putQuoted(authorValues, AuthorTable.AUTHOR_SEX_COLUMN, authorMap.get("gender"));
                    authorList_1.add(authorValues);
                }
            }
            return new ServerResult(0);
        }
    }

    public enum DownloadState {
        DOWNLOADING,
        DOWNLOADED,
        APPENDING,
        APPENDED
    }

    public boolean verifyChecksum(String checkSum) {
        boolean result = false;
        if (checkSum == null) {
            ErrorLogger.logInfo("SCDownload_impl", "Error: doChecksum: Parameter is null.");
            return result;
        }
        // The digest can be read only once per download; calling verifyChecksum twice compares the
        // second time against a reset digest.
        byte[] byteChecksum = getDigest();

        if (byteChecksum == null) {
            ErrorLogger.logInfo("SCDownload_impl", "Error: doChecksum: byteChecksum is null.");
            return result;
        }

        ErrorLogger.logInfo("SCDownload_impl", "MD5 checksum(input) = " + checkSum);
        String checksum = SyncUtils.toHexString(byteChecksum);
        ErrorLogger.logInfo("SCDownload_impl", "MD5 result = " + checksum);

        // The comparison is exact and case-sensitive, so the caller's hex string must use the same
        // letter case as SyncUtils.toHexString.
        if (checkSum.equals(checksum)) {
            result  = true;
        }

        return result;
    }

    public void cancelConnection() {
        ErrorLogger.logInfo("SCDownload_impl", "cancel current connection");
        httpClient.cancel();
    }

    /**
     * Connects to the url, asking only for the rest of the file when a partial tmp1 file exists.
     *
     * @param url require file's url in server.
     * @return the connection result
     */
    public ServerResult resumeDownload(DownloadRequest request, String url, long tmp1Size, boolean doContinue) {
        httpClient.setUrl(url);

        if((tmp1Size > 0) && (doContinue)){  // continue.
            ErrorLogger.logError("SCDownload_impl", "set range header:"+tmp1Size);
            httpClient.setRange(tmp1Size, null);
        }

        // Any Range header set above is sent with this connect; with tmp1Size of -1 or 0, or
        // doContinue false, no header is set and the server is asked for the whole file.
        ServerResult result = httpClient.connect();

        if (result.status == 0){
            // Resume only when the server answered the range request with 206;
            // otherwise drop the temp files and download from the first byte.
            if ((tmp1Size > 0) && doContinue && (httpClient.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                ErrorLogger.logError("SCDownload_impl", "do parcial download.");
            }
            else {
                ErrorLogger.logError("SCDownload_impl", "delete all tmp file, and start full download.");
                // Temp files are removed only after a successful connect, so a failed connect
                // leaves an earlier partial file in place for a later resume.
                deleteContentFiles(context.getContentResolver(), request.downloadId, KIND_SIX, true, true, true);
            }
        }
        // The result of connect is returned as is; a non-zero status skips the temp-file handling
        // above.
        return result;
    }

    /**
     * @param contents_id contents id.
     * @param url url for send ACK process.
     * @return the server result of the ACK request, or an error value.
     **/
    public ServerResult sendAck(String contents_id, String url){
        ErrorLogger.logInfo("SCDownload_impl", "ACK");

        // variable init.
        ServerResult serverResult = null;


        // is contents id exist?
        if (contents_id == null) {
            ErrorLogger.logError("SCDownload_impl", "Error: countents_id == null");
            return new ServerResult(270, 70032);
        }

        // The url is neither null-checked nor scheme-checked here; only contents_id is.
        serverResult = httpClient.fetch(url);

        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return serverResult;
        }
        else {
            // error handling.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 401 Unauthorized
                ErrorLogger.logInfo("SCDownload_impl", "response 401");
                Logger.appendToLogFile("SCDownload_impl.java:doAck:server error");

                //  case basic authentication enabled.
                if (authManager.isUrlAllowed(url)) {  // url check

                    // login process.
                    serverResult = fileStore.login();
                    if (serverResult.status == 0) {
                        // contents download.
                        serverResult = httpClient.fetch(url);

                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // send Ack.
                            return serverResult;
                        }
                        else {
                            ErrorLogger.logError("SCDownload_impl", "server response Code= " + serverResult.subStatus); // error handling
                            return serverResult;
                        }

                    } else {
                        ErrorLogger.logError("SCDownload_impl", "Login Error."); // not login completely.
                        return serverResult;
                    }
                }
            } // check 401

            // This generic path logs subStatus from the first fetch, also when a 401 was seen for
            // a URL isUrlAllowed rejects.
            ErrorLogger.logError("SCDownload_impl", "server response Code= " + serverResult.subStatus);  // error handling.
            return serverResult;
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
