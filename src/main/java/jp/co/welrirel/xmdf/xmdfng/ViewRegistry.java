package jp.co.welrirel.xmdf.xmdfng;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Constructor;

/**
 * Static lookup of view entries by view id.
 */
public class ViewRegistry {
    /**
     * Loaded once when the class is loaded; every lookup below scans this array in order.
     */
    private static ViewEntry[] viewTypes = ViewEntryRegistry.getEntries();

    /**
     * Returns index of a view in the viewTypes array.
     * @param view The view.
     * @return Index of the view in viewTypes array or -1
     * if the view is not in the array.
     */
    public static int indexOfViewType(View view) {
        int i = 0;
        // Uses isInstance, so a subclass view matches the first entry whose class it extends.
        for (ViewEntry viewEntry : viewTypes) {
            if (viewEntry.getViewClass().isInstance(view)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public static ViewEntry[] getViewTypes() {
        return viewTypes;
    }
    
    /**
     * Creates a new instance of a view for an id.
     * @param id The view id.
     * @param context The context of the view.
     * @return A new instance of the view, null in case of an error.
     */
    public static View createViewForId(Integer id, Context context) {
        for (ViewEntry viewEntry : viewTypes) {
            // Throws NullPointerException when id is null. Only the first entry with the id is
            // tried; when construction fails, null is returned without trying later entries.
            if (viewEntry.getViewId() == id.intValue()) {
                try {
                    // The view class needs a public constructor that takes only a Context.
                    Constructor<?> constructor =
                        viewEntry.getViewClass().getConstructor(
                            new Class[]{ Context.class });
                    return (View) constructor.newInstance(new Object[] { context });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }

    /**
     * Creates a new array with ids of all views in viewTypes array.
     * @param viewIds The existing array of ids.
     * @return A new array with ids from <code>viewIds</code>
     * and viewTypes array.
     */
    public static int[] appendTypeIds(int[] viewIds) {
        // Given ids come first, then registry ids; duplicates are kept. Example: 2 given ids plus
        // 3 entries give a length of 5.
        int[] all = new int[viewTypes.length + viewIds.length];
        int i = 0;
        for (int id : viewIds) {
            all[i++] = id;
        }
        for (ViewEntry viewEntry : viewTypes) {
            all[i++] = viewEntry.getViewId();
        }

        return all;
    }
    
    /**
     * Returns the name of a view with the specified view id.
     * @param id Id of the view.
     * @return The name of the view or <code>null</code> if a view
     * with the specified id is not supported.
     */
    public static String getTypeName(Integer id) {
        for (ViewEntry viewEntry : viewTypes) {
            if (viewEntry.getViewId() == id.intValue()) {
                return viewEntry.getName();
            }
        }
        return null;
    }
    
    /**
     * Returns the allowed state of the view with the specified view id.
     * @param typeId Id of the view.
     * @return The entry's visible flag, or <code>false</code>
     * if no view has the id.
     */
    public static boolean isTypeAllowed(int typeId) {
        for (ViewEntry viewEntry : viewTypes) {
            if (viewEntry .getViewId() == typeId) {
                // isTypeAllowed returns isVisible and isTypeLocked returns isEnabled, each from
                // the first entry with a matching id.
                return viewEntry.isVisible();
            }
        }
        return false;
    }
    
    /**
     * Returns the locked state of the view with the specified view id.
     * @param typeId Id of the view.
     * @return The entry's enabled flag, or <code>false</code>
     * if no view has the id.
     */
    public static boolean isTypeLocked(int typeId) {
        for (ViewEntry viewEntry : viewTypes) {
            if (viewEntry.getViewId() == typeId) {
                return viewEntry.isEnabled();
            }
        }
        return false;
    }

    /**
     * Checks whether a view with the specified view id exists in the registry.
     * @param viewId Id of the view.
     * @return <code>true</code> if the view exists,
     * <code>false</code> otherwise.
     */
    public static boolean containsType(int viewId) {
        for (ViewEntry viewEntry : viewTypes) {
            if (viewEntry.getViewId() == viewId) {
                return true;
            }
        }
        return false;
    }
}
