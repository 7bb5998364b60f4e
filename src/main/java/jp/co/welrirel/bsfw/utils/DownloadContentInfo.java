/*
 * Carries the twenty string fields of one downloadable content between Android components as a
 * Parcelable. writeToParcel packs every field into one string array through values(), and the
 * Parcel constructor, reached through CREATOR, reads that array back by index. Both sides must
 * therefore list the fields in exactly the same order.
 */
package jp.co.welrirel.bsfw.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One content to download, as the app scheme's download link describes it: SchemeReceiverActivity
 * fills it from the server's JSON and hands the list to SchemeHandleService, which queues each
 * entry with the download service.
 */
public class DownloadContentInfo implements Parcelable {

    /** Intent extra that carries the list of DownloadContentInfo. */
    public static final String EXTRA_DOWNLOAD_LIST = "jp.co.welrirel.bsfw.utils.EXTRA_DOWNLOAD_LIST";

    /**
     * Every field is public and may be null; a null element goes into the string array and comes
     * back as null.
     */
    public String contentId;
    public String contentsId;
    public String subscriptionId;
    public String category;
    public String contentUrl;
    public String downloadUrl;
    public String ticketUrl;
    public String thumbnailUrl;
    public String bookinfoUrl;
    public String alt;
    public String checksum;
    public String network;
    public String ackUrl;
    public String title;
    public String author;
    public String publisher;
    public String fileName;
    public String fileSize;
    public String format;
    public String price;

    public DownloadContentInfo() {
    }

    /**
     * This order is the parcel layout: index 0 is contentId and index 19 is price, matching the
     * reads in the Parcel constructor. A new field must be appended here and read at the next
     * index there.
     */
    private String[] values() {
        return new String[] {contentId, contentsId, subscriptionId, category, contentUrl, downloadUrl,
                ticketUrl, thumbnailUrl, bookinfoUrl, alt, checksum, network, ackUrl, title, author,
                publisher, fileName, fileSize, format, price};
    }

    protected DownloadContentInfo(Parcel in) {
        // The whole array is read in one call and then indexed 0 to 19, so a parcel that holds
        // fewer than 20 strings throws ArrayIndexOutOfBoundsException here.
        String[] v = in.createStringArray();
        contentId = v[0];
        contentsId = v[1];
        subscriptionId = v[2];
        category = v[3];
        contentUrl = v[4];
        downloadUrl = v[5];
        ticketUrl = v[6];
        thumbnailUrl = v[7];
        bookinfoUrl = v[8];
        alt = v[9];
        checksum = v[10];
        network = v[11];
        ackUrl = v[12];
        title = v[13];
        author = v[14];
        publisher = v[15];
        fileName = v[16];
        fileSize = v[17];
        format = v[18];
        price = v[19];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this static field by its name to rebuild instances, for example when the list
     * under EXTRA_DOWNLOAD_LIST is read back from an intent.
     */
    public static final Creator<DownloadContentInfo> CREATOR = new Creator<DownloadContentInfo>() {
        @Override
        public DownloadContentInfo createFromParcel(Parcel in) {
            return new DownloadContentInfo(in);
        }

        @Override
        public DownloadContentInfo[] newArray(int size) {
            return new DownloadContentInfo[size];
        }
    };
}
