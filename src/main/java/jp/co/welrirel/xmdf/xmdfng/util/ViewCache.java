/*
 * Tracks open page views and their work files by view id, in two separate maps. closeView and
 * closeAll close the views, while deleteAllFiles removes the recorded files, so the two are called
 * separately.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.util.SparseArray;
import android.view.View;

import java.io.File;

import app.viewer.callback.ViewControllerListener;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;

/**
 * The page views of the open book by view id, with the work file that each one uses (if any).
 * Closing a view closes it and hands back its page label.
 */
public class ViewCache {

    private final SparseArray<View> views = new SparseArray<View>();
    private final SparseArray<String> files = new SparseArray<String>();

    public View getView(int viewId) {
        return views.get(viewId);
    }

    public void putView(int viewId, View view) {
        views.put(viewId, view);
    }

    /** Records the work file of a view; null when it has none. */
    public void addFile(int viewId, String path) {
        // A second call for the same id replaces the earlier path.
        files.put(viewId, path);
    }

    /** Closes and forgets the view; its page label, or null when it has none. */
    public BaseWebView.PageLabel closeView(int viewId) {
        View view = views.get(viewId);
        // The entry is removed before close() runs, so it is gone even if close() throws.
        views.remove(viewId);
        if (view instanceof ViewControllerListener) {
            return ((ViewControllerListener) view).close();
        }
        return null;
    }

    public void closeAll() {
        while (views.size() > 0) {
            // closeView removes the entry, so index 0 names a new view each time until the array
            // is empty.
            closeView(views.keyAt(0));
        }
    }

    /** Deletes every recorded work file. */
    public void deleteAllFiles() {
        for (int i = 0; i < files.size(); i++) {
            String path = files.valueAt(i);
            if (path != null) {
                new File(path).delete();
            }
        }
        files.clear();
    }
}
