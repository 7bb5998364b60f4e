/*
 * Mutable record of one download row's data. The constructor sets every numeric id, state and
 * status to -1, the strings to empty, percent to 0 and enabled to true.
 */
package jp.co.welrirel.exapps.downloadmanagerapp.book;

public class DownloadItem {
    public int index;
    public String title;
    public int state;
    public String subtitle;
    public int percent;
    public int deliveryStatus;
    public int version;
    public int downloadId;
    public boolean enabled;

    public DownloadItem() {
        this.index = -1;
        this.title = "";
        this.state = -1;
        this.subtitle = "";
        this.percent = 0;
        this.deliveryStatus = -1;
        this.version = -1;
        this.downloadId = -1;
        this.enabled = true;
    }
}
