package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import android.graphics.Bitmap;

public interface ThumbnailEntry {

    public static final int THUMBNAIL_WIDTH = 300;
    public static final int THUMBNAIL_MAX_BYTES = 90000;
    
    public static final int NO_VALUE = -1;

    public static final String SEPARATOR_CHAR = String.valueOf('\u0001');
    
    
    long getDisplayOrder();
    
    int getPosition();

    int getPageExpression();
    
    String getFileName();

    String getPath();

    int getViewId();

    ThumbnailDataSource getImageList();
    
    String getSecondPath();


    long getFolderId();
    
    Bitmap getThumbnail();
    
    String getLink();
    
    String getTitle();    

    /** Width of the decoded thumbnail, or 0 before it is decoded. */
    int getWidth();

    /** Height of the decoded thumbnail, or 0 before it is decoded. */
    int getHeight();
    
}
