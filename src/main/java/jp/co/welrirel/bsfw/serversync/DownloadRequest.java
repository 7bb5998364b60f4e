/*
 * Holds the state of one queued download as a plain set of public fields, which the download and
 * sync code fill from a row and read back. Progress is kept as bits in downloadFlag: markStepDone
 * ORs them in and isStepDone tests them. The action field decides between a shelf refresh and an
 * update check. runUpdateCheck and checkStorage turn this state into ServerResult codes that
 * callers pass on: 250/50011 when the book-info step is missing, 270/7000x when storage falls
 * short. Nothing here is synchronized.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.os.Environment;

import jp.co.welrirel.bsfw.utils.ExternalStorage;

/**
 * One download of the queue: what the downloads (or cloud shelf) row holds about a content, its
 * files and its progress, as the download and sync code fill it in and read it.
 */
public class DownloadRequest {

    /**
     * Some ideas appear under several spellings (bookInfoUrl and bookinfoUrl; contentId,
     * contentsId and contents_id; flag and flags). Each is a separate field, so a value written to
     * one is not seen through the others.
     */
    public String ackUrl;
    public int action;
    public String alt;
    public String author;
    public String bookId;
    public String bookInfo;
    public String bookInfoUrl;
    public String bookinfoUrl;
    public int category;
    public String checksum;
    public int cloudShelfId;
    public String contentId;
    public int contentNo;
    public String contentUrl;
    public String contentsId;
    public String contentsUrl;
    public String contents_id;
    public String control;
    public String cover;
    public String coverUrl;
    public String date;
    public String description;
    /**
     * Bit set of finished steps. In this class markStepDone is its only writer and isStepDone its
     * reader, and runUpdateCheck tests bit 4 through it.
     */
    public int downloadFlag;
    public int downloadId;
    public String downloadUrl;
    public String edition;
    public int errorDetail;
    public String expireDate;
    public String extData;
    public int extra;
    public String extraField1;
    public String extraField2;
    public String extraField3;
    public int extraField4;
    public String extraField5;
    public String extraField6;
    public String extraField7;
    public String extraField8;
    public String extraField9;
    public String extraField10;
    public String fileName;
    public String filePath;
    public long fileSize;
    public int flag;
    public int flags;
    public String fontId;
    public String fontUrl;
    public int format;
    public String formatName;
    public String group;
    public String hash;
    public int id;
    public String informationBody;
    public String informationDate;
    public String informationId;
    public String informationTitle;
    public int informationVersion;
    public String kind;
    public String language;
    public String linkUrl;
    public String linkedFontId;
    public String mimeType;
    public int mode;
    public String name;
    public int network;
    public String notAfter;
    public String note;
    public String pages;
    public String path;
    public int phase;
    public String price;
    public String publisher;
    public String purchaseDate;
    public String reference;
    public String releaseDate;
    public int requestId;
    public int score;
    public String seriesId;
    public String seriesName;
    public int serviceId;
    public int size;
    public int sourceType;
    public int status;
    public int stepFlags;
    public String subtitle;
    public String target;
    public int thumbnailType;
    public String thumbnailUrl;
    public String ticketUrl;
    public String title;
    public int type;
    public String url;
    public String userId;
    public int version;
    public String volume;

    /** The download's function flags (kept in the row's func_flag). */
    private int funcFlag;

    /** Step bits (1 ticket, 2 contents, 4 book info, ...) of the steps that are done. */
    public boolean isStepDone(int step) {
        // Any overlapping bit counts. With downloadFlag 5 (1|4), isStepDone(4) is true and
        // isStepDone(2) is false, and a step of 0 is never done.
        return (downloadFlag & step) != 0;
    }

    public void markStepDone(int step) {
        // ORing keeps earlier steps: marking 2 on a flag of 1 gives 3, and marking the same step
        // twice changes nothing. No method here clears a bit.
        downloadFlag |= step;
    }

    public boolean checkPhase(int value) {
        return phase == value;
    }

    public void setPhase(int value) {
        phase = value;
    }

    public void setState(int value) {
        // Writes action, not status, so it changes what needsShelfRefresh and needsUpdateCheck
        // answer.
        action = value;
    }

    public void setVersion(int value) {
        version = value;
    }

    public int getFuncFlag() {
        return funcFlag;
    }

    public void setFuncFlag(int value) {
        funcFlag = value;
    }

    /** The kind of content: its category. */
    public int getContentKind() {
        return category;
    }

    public void setStatusAndDetail(int newStatus, int detail) {
        status = newStatus;
        errorDetail = detail;
    }

    public void setStatusAndError(int newStatus, int error) {
        // The same as setStatusAndDetail, so the error code ends up in errorDetail.
        setStatusAndDetail(newStatus, error);
    }

    /** A download that changes what the shelf lists (a new content, not an update) makes the shelf refresh. */
    public boolean needsShelfRefresh() {
        // This check and needsUpdateCheck are exact opposites, so every request takes one branch:
        // action 3 skips the refresh and runs the update check, and any other action does the
        // reverse.
        return action != 3;
    }

    /** An update of a content that is already there (action 3) checks the book info first. */
    public boolean needsUpdateCheck() {
        return action == 3;
    }

    public ServerResult runUpdateCheck() {
        // Passes with status 0 once book-info step 4 is marked, and otherwise gives 250/50011.
        // With downloadFlag 3 the check fails, and with 7 it passes.
        return isStepDone(4) ? new ServerResult(0) : new ServerResult(250, 50011);
    }

    /** Only a download of the content file itself needs room on the storage. */
    public boolean requiresStorageCheck() {
        // A null url means there is no content file to fetch, so the storage check is skipped.
        return url != null;
    }

    /** progress 0 when the contents storage is mounted and holds more than the file's size. */
    public ServerResult checkStorage(Context context) {
        // The context is handed to ExternalStorage before its state and directory are asked for.
        ExternalStorage.setContext(context);
        // Any state other than MEDIA_MOUNTED, read-only included, fails with 270/70003 before the
        // free space is measured.
        if (!Environment.MEDIA_MOUNTED.equals(ExternalStorage.getExternalStorageState())) {
            return new ServerResult(270, 70003);
        }
        long free = ExternalStorage.getExternalStorageDirectory().getUsableSpace();
        // There must be strictly more room than the file needs. With fileSize 1000, 1000 free
        // bytes give 270/70004 and 1001 give success.
        return free > fileSize ? new ServerResult(0, 0) : new ServerResult(270, 70004);
    }
}
