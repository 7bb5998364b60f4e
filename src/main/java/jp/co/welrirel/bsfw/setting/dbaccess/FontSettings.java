/*
 * Keeps the book-view settings of the reader as integer key/value rows in a settings content
 * provider and mirrors them in fields. loadSettings reads every row through applySetting, which
 * clamps or defaults some values. Each setter writes its row first and changes the field only when
 * exactly one row was updated. The font list is built from a downloaded fontlist.xml or a bundled
 * string array, then from the provider's font table, then from font files copied to external
 * storage. getTypefaces turns the chosen entry into Typeface objects. cachedFlag and forcedFontId
 * are static, so every instance shares them, and the methods that use context need the Context
 * constructor.
 */
package jp.co.welrirel.bsfw.setting.dbaccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import config.ApiConfig;
import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.setting.provider.BookConfigTable;
import jp.co.welrirel.bsfw.setting.provider.FontListTable;
import jp.co.welrirel.bsfw.setting.provider.SettingProviderContract;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.R;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import app.log.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FontSettings {
    /**
     * Font ids of 1000 and above mark the font sets copied to external storage: 1000 is the serif
     * set and 1001 the sans set. getTypefaces loads three files for these ids instead of one.
     */
    private static final int SERIF_FONT_ID_PRIVATE = 1000;
    public static final int SERIF_FONT_ID = SERIF_FONT_ID_PRIVATE;
    private static final int SANS_FONT_ID = SERIF_FONT_ID_PRIVATE + 1;

    public static final int ITEM_0 = 0;
    public static final int ITEM_1 = 1;
    public static final int ITEM_2 = 2;
    public static final int ITEM_3 = 3;
    public static final int ITEM_4 = 4;
    
    public static final int OFF = 0;   // Off
    public static final int ON = 1;    // On

    public static final int CHOICE_0 = 0;
    public static final int CHOICE_1 = 1;
    public static final int CHOICE_2 = 2;
    public static final int CHOICE_3 = 3;
    public static final int CHOICE_4 = 4;
    public static final int CHOICE_5 = 5;
    public static final int CHOICE_6 = 6;
    public static final int CHOICE_7 = 7;
    
    public static final int SCREEN_0 = ITEM_0;
    public static final int SCREEN_1 = ITEM_1;
    public static final int SCREEN_2 = 2;

    public static final int LAYOUT_A = ITEM_1;
    public static final int LAYOUT_B = 1;
    public static final int LAYOUT_D = 3;
    public static final int LAYOUT_C = 2;
    public static final int LAYOUT_E = 4;
    public static final int LAYOUT_ZERO = 0;
    public static final int WIDTH_EIGHT = 8;
    public static final int HEIGHT_EIGHT = 8;
    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;

    public static final int ENABLE_0 = 0;
    public static final int ENABLE_1 = 1;

    @Deprecated
    public static final int LEGACY_SIZE_MIN = 40;
    @Deprecated
    public static final int LEGACY_SIZE_MAX = 26;   
    /**
     * LEGACY_BASE_SIZE, 20, is the base font size both constructors fall back to, together with
     * the fixed range 16 to 80, when the engine sizes are not used.
     */
    @Deprecated
    public static final int LEGACY_BASE_SIZE = 20;

    /**
     * Null means no settings row with key 25 has been applied yet. Because the field is static,
     * loading any instance updates it for all callers.
     */
    private static Boolean cachedFlag = null;
    /**
     * -1 means not loaded yet, which makes getForcedFontId construct an instance to read key 26. A
     * stored value of -1 therefore causes a reload on every call.
     */
    private static int forcedFontId = -1;

    /**
     * Holds the font copy error dialog while it exists, so at most one is built at a time. The
     * dismiss listener sets it back to null.
     */
    private static AlertDialog fontCopyErrorDialog;

    private static final String LOG_TAG = "KJFBookViewSetting";

    /**
     * Every read and write of a setting row goes through this URI. The key column selects the row.
     */
    private static final Uri BOOK_CONFIG_URI = Uri.withAppendedPath(SettingProviderContract.CONTENT_URI,
            "bookconfig");

    @Deprecated
    public FontSettings(ContentResolver contentResolver) {
        if (contentResolver == null) {
            return;
        }
        defaultBaseSize = LEGACY_BASE_SIZE;
        defaultSizeMax = 80;
        defaultSizeMin = 16;

        this.contentResolver = contentResolver;
        loadSettings();
    }

    /**
     * Stays null until getFontList first runs. It then holds every known font, selectable or not,
     * and getTypefaces searches it by group and by id.
     */
    List<SettingRecord> fontRecords = null;

    /**
     * Booleans are stored as these integers. On reading, toBoolean treats any non-zero value as
     * true.
     */
    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;

    private Context context = null;

    private ContentResolver contentResolver = null;
    
    private int defaultBaseSize;
    private int defaultSizeMax;
    private int defaultSizeMin;
    private int defaultScale;
    private int defaultFlag;

    private int fontSize;
    private int valueTwo;       // selected font id
    /**
     * Each field below holds the setting whose key number is in its name; for example, flagThree
     * is key 3 and valueTwentyOne is key 21. applySetting never assigns valueZero or
     * reservedValue, so both keep 0.
     */
    private boolean flagThree;
    private int valueFour;
    private boolean flagFive;
    private int valueSeven;
    private boolean flagEight;
    private int valueNine;
    private int valueTen;
    private boolean flagEleven;
    private int valueTwelve;
    private boolean flagThirteen;
    private int valueZero;
    private int valueFifteen;
    private boolean flagSixteen;
    private boolean flagSeventeen;
    private boolean flagEighteen;
    private boolean flagNineteen;
    private boolean flagTwenty;
    private int valueTwentyOne;
    private int reservedValue;
    private boolean flagTwentyThree;
    /**
     * isRotationLocked compares this value with 0 and 4.
     */
    private int rotation;
    
    /**
     * Loads all book settings from the provider, or the built-in defaults when the provider is unavailable.
     */
    private void loadSettings() {
        // The column order matters: applySetting receives column 0 as the key and column 1 as the
        // value.
        String[] columns = new String[] {
                BookConfigTable.KEY_COLUMN,
                BookConfigTable.VALUE_COLUMN
        };
        
        Cursor cursor = contentResolver.query(
                BOOK_CONFIG_URI,
                columns,
                null,
                null,
                null
        );

        // A null cursor means the provider could not be queried. The built-in default pairs then
        // pass through applySetting, so they get the same clamping as stored rows.
        if (cursor == null) {
            for (int i = 0; i < BookConfigTable.DEFAULT_VALUES.length; i++) {
                applySetting(
                        BookConfigTable.DEFAULT_VALUES[i][0],
                        BookConfigTable.DEFAULT_VALUES[i][1]);
            }
            return;
        }

        // On an empty cursor, getCount is 0 and no row is applied. Rows are applied in cursor
        // order, so if a key appears twice, the later row wins.
        cursor.moveToFirst();

        int num = cursor.getCount();
        for (int i = 0; i < num; i++) {
            this.applySetting(cursor.getInt(0), cursor.getInt(1));
            cursor.moveToNext();
        }
        cursor.close();
    }
    
    /**
     * Stores one setting value in the matching field.
     * 
     * @param key setting key
     * @param value stored value
     */
    private void applySetting(int key, int value) {
        // Keys 6, 14, 22, 24 and any unknown key fall through to default and change nothing. Key
        // 22 is read only through readSetting.
        switch(key) {
            case 1:
                // font size: negative means default, otherwise clamped to the supported range
                this.fontSize = value;
                // A negative value is checked first, so it becomes the default base size and is
                // never clamped to the minimum. With a range of 16 to 80: -1 gives
                // defaultBaseSize, 10 gives 16, 100 gives 80 and 24 stays 24.
                if (this.fontSize < 0) {
                    this.fontSize = defaultBaseSize;
                } else if (this.fontSize < defaultSizeMin) {
                	this.fontSize = defaultSizeMin;    
                } else if (this.fontSize > defaultSizeMax) {
                	this.fontSize = defaultSizeMax;
                }
                break;
            case 2:
                this.valueTwo = value;
                break;
            case 3:
                this.flagThree = toBoolean(value);
                break;
            case 4:
                this.valueFour = value;
                break;
            case 5:
                this.flagFive = toBoolean(value);
                break;
            case 7:
                this.valueSeven = value;
                break;
            case 8:
                this.flagEight = toBoolean(value);
                break;
            case 9:
                this.valueNine = value;
                break;
            case 10:
                this.valueTen = value;
                break;
            case 11:
                this.flagEleven = toBoolean(value);
                break;
            case 12:
                this.valueTwelve = value;
                break;
            case 13:
                this.flagThirteen = toBoolean(value);
                break;
            case 15:
                this.valueFifteen = value;
                break;
            case 16:
                this.flagSixteen = toBoolean(value);
                break;
            case 17:
                this.flagSeventeen = toBoolean(value);
                // A negative value means unset. toBoolean(-1) would give true, so the screen-size
                // default flag replaces it; both branches of the Context constructor set that
                // default to FLAG_OFF, giving false.
                if ( value < 0) {
                	this.flagSeventeen = toBoolean(defaultFlag);
                }
                break;
            case 18:
                this.flagEighteen = toBoolean(value);
                break;
            case 19:
                // the presence of the entry alone marks the flag as set
                this.flagNineteen = true;
                break;
            case 20:
                this.flagTwenty = toBoolean(value);
                break;
            case 21:
                this.valueTwentyOne = value;
                // A negative value takes defaultScale: SCREEN_1 on small, normal and large
                // screens, SCREEN_0 otherwise.
                if ( value < 0 ) {
                	this.valueTwentyOne = defaultScale;
                }
                break;
            case 23:
            	this.flagTwentyThree = toBoolean(value);
            	break;
            case 25:
            	// Writes the static cache, so a load by any instance refreshes the value
            	// getCachedFlag returns.
            	cachedFlag = toBoolean(value);
                break;
            case 26:
            	forcedFontId = value;
                break;
            default:
                break;
        }
    }

    /**
     * Any non-zero value is true, including negative values such as -1.
     */
    private static boolean toBoolean(int value) {
        return value != FLAG_OFF;
    }

    private static int toInt(boolean value) {
        return value ? FLAG_ON : FLAG_OFF;
    }

    /**
     * Builds the selection "key=N" and counts the call as a success only when exactly one row
     * changed. A missing row gives 0 and false, and no insert is attempted, so callers keep their
     * old field value.
     */
    private static boolean updateSetting(ContentResolver contentResolver, int key, int value) {
        ContentValues cv = new ContentValues();
        String where = BookConfigTable.KEY_COLUMN + "=" + Integer.toString(key);
        cv.put(BookConfigTable.KEY_COLUMN, key);
        cv.put(BookConfigTable.VALUE_COLUMN, value);

        return contentResolver.update(BOOK_CONFIG_URI, cv, where, null) == 1;
    }

    /**
     * The order of the three paths matters: index 0 is the main font and indexes 1 and 2 are the
     * companion files; checkFontFiles and getTypefaces rely on this order. Without external
     * storage, an array of three nulls is returned, so indexing still works and copyRawResource
     * returns false for each entry.
     */
    private static String[] getGothicFontPaths() {
        if (ExternalStorage.getExternalStorageDirectory() != null &&
        		ExternalStorage.getExternalStorageDirectory().getPath() != null) {
	        return new String[] {
	                ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/ipag.ttf",
	                ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/GothicP_Latin.ttf",
	                ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/opensans-regular.ttf"
	        };
        }
        return new String[] { null, null, null };
    }

    /**
     * Same layout as the gothic paths: index 0 is the main serif font, and indexes 1 and 2 are the
     * companion files.
     */
    private static String[] getMinchoFontPaths() {
        if (ExternalStorage.getExternalStorageDirectory() != null &&
        		ExternalStorage.getExternalStorageDirectory().getPath() != null) {
            return new String[] {
                    ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/aokin-mincho.ttf",
                    ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/MinchoP_Latin.ttf",
                    ExternalStorage.getExternalStorageDirectory().getPath() + "/SND/fonts/alfios_r3.otf"
            };
        }
        return new String[] { null, null, null };
    }
    
    public static boolean getCachedFlag(Context context) {
    	// The new instance is built only for loadSettings' side effect on the static cache; the
    	// instance itself is discarded.
    	if (cachedFlag == null) {
    		new FontSettings(context);
    	}
    	return cachedFlag;
    }
    
    public static int getForcedFontId(Context context) {
    	// -1 doubles as "not loaded", so the instance is built again whenever the stored value is
    	// -1 or no row exists.
    	if (forcedFontId == -1) {
			new FontSettings(context);
    	}
    	return forcedFontId;
    }

    /**
     * Copies the bundled font files to external storage when they are not there yet.
     *
     * @return true if both font sets are available
     */
    public static boolean checkFontFiles(Context context) {
    	// Because of the short-circuit &&, once one copy in a set fails, the remaining files of
    	// that set are not attempted. The files are copied in the order index 2, 1, then 0.
    	boolean ret = true;
        String[] minchoPaths = getMinchoFontPaths(); 	        
        if (minchoPaths != null && minchoPaths.length > 2) {	        
        	ret = ret && copyRawResource(context, R.raw.alfios_r3, minchoPaths[2]);
	        ret = ret && copyRawResource(context, R.raw.minchop_latin, minchoPaths[1]);
	        ret = ret && copyRawResource(context, R.raw.aokin_mincho, minchoPaths[0]);
	    }

        // the gothic set is copied even when the mincho set failed
        boolean gothicRet = true;
        String[] gothicPaths = getGothicFontPaths();
        if (gothicPaths != null && gothicPaths.length > 2) {
        	gothicRet = gothicRet && copyRawResource(context, R.raw.opensans_regular, gothicPaths[2]);
	        gothicRet = gothicRet && copyRawResource(context, R.raw.gothicp_latin, gothicPaths[1]);
	        gothicRet = gothicRet && copyRawResource(context, R.raw.ipag, gothicPaths[0]);
        }
        // Both sets must be present for true; a failure in either set gives false.
        return gothicRet && ret;
    }
    
    /** Copies a raw resource to the given path unless a non-empty file already exists there.
     * @param context 
     * @param resourceId raw resource to copy
     * @param outputPath destination file
     * @return true on success
     */
    private static boolean copyRawResource(Context context, int resourceId, String outputPath) {
    	// A null path comes from the path helpers when external storage is unavailable.
    	if (outputPath == null) {
    		return false;
    	}
    	File outputFile = new File(outputPath);
    	// An existing non-empty file counts as already copied, and its contents are not compared.
    	// A zero-length file is overwritten.
    	if(outputFile.exists() && (outputFile.length() > 0)){
    		DebugLog.logInfo("copyRowDataToSD: file exists. " + outputPath);
    		return true;
    	}

    	File dir = outputFile.getParentFile();
    	if ( !dir.exists() ) {
    		if ( !dir.mkdirs() ) {
    			DebugLog.logError("copyRowDataToSD: mkdir error. " + dir.getPath());
    			return false;
    		}
    	}
	
    	InputStream input = null;
    	FileOutputStream output = null;

    	try {
    		input = context.getResources().openRawResource(resourceId);

    		output = new FileOutputStream(outputFile);
    		byte[] buffer = new byte[1024];
    		int len;
    		// read returns -1 at the end of the resource, so the loop stops there. A read of 0
    		// bytes writes nothing and continues.
    		while( (len = input.read(buffer)) >= 0) {
    			output.write(buffer, 0, len);
    		}

    		output.flush();

    		output.close();
    		input.close();

    	} catch (Exception e) {
    		DebugLog.logError("copyRowDataToSD: copy error. " + outputPath);
    		e.printStackTrace();

    		try{
    			if (output != null) {
    				output.close();
    			}
    			if (input != null) {
    				input.close();
    			}
    		} catch(Exception e1){
    			DebugLog.logError("copyRowDataToSD: close error");
    			e1.printStackTrace();
    		}
    		// The partial file is deleted so the next call does not see a non-empty file and skip
    		// the copy.
    		outputFile.delete();
    		return false;
    	}

    	DebugLog.logInfo("copyRowDataToSD: copy OK. " + outputPath);
    	return true;
    }

    /**
     * Shows the font copy error dialog, reusing the one already open.
     * 
     * @param activity 
     * @param dismissCallback
     * @return the dialog, or null when the user chose to hide it
     */
    public static AlertDialog showFontCopyErrorDialog(
			final Activity activity, 
			final DialogInterface.OnDismissListener dismissCallback) {
        // The user's choice to hide the dialog, saved by the OK handler, short-circuits the whole
        // method, and the caller gets null.
        if ( DeskAppUtil.isFontFileHidden(activity.getApplicationContext())){
        	Logger.logDebug(
					LOG_TAG,
					"\u30d5\u30a9\u30f3\u30c8\u30b3\u30d4\u30fc\u30a8\u30e9\u30fc\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u8868\u793a\u3059\u308b\u5fc5\u8981\u306f\u306a\u3044");
        	return null;
        }
        // An existing dialog is shown again if it is hidden, so repeated copy failures do not
        // stack several dialogs.
        if (fontCopyErrorDialog != null) {
        	Logger.logDebug(
					LOG_TAG,
					"\u524d\u306e\u30d5\u30a9\u30f3\u30c8\u30b3\u30d4\u30fc\u30a8\u30e9\u30fc\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u4f7f\u7528\u3059\u308b");
            if (!fontCopyErrorDialog.isShowing()) {
            	fontCopyErrorDialog.show();
            }
            return fontCopyErrorDialog;
        }

        // Not cancelable, so Back does not close it, and the OK button in the inflated view is the
        // way out.
        fontCopyErrorDialog = new CommonDialogs.Builder(activity)
                .setCancelable(false)
                .create();
        
        LayoutInflater factory = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        String buffTitle = activity.getResources().getString(R.string.font_copy_error_title);
        String title;
        // On screens at least 600 high, line breaks in the title are removed; for example, a
        // height of 800 gives a one-line title, and 480 keeps the breaks.
        if (LayoutScale.screenHeight >= 600.0f) {
        	// large screens show the title on a single line
        	title = buffTitle.replace("\n", "");
        } else {
        	title = buffTitle;
        }
		fontCopyErrorDialog.setTitle(title);
        
		View view = factory.inflate(R.layout.font_copy_error_dialog, null, false);
		fontCopyErrorDialog.setView(view);
        
        final Button okButton = (Button) view.findViewById(R.id.ok_button);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.hide_check_box);

        // Focus is requested both for key navigation and for touch mode, so OK is focused either
        // way.
        okButton.setFocusable(true);
        okButton.setFocusableInTouchMode(true);
        okButton.requestFocus();
        okButton.requestFocusFromTouch();

        // The hide choice is saved before dismissing, so it is stored before the dismiss listener
        // runs the caller's callback.
        okButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			// remember the user's choice not to show this dialog again
    			if (checkBox.isChecked()) {
    				DeskAppUtil.setHideFontFileFlag(activity, true);
    			}
    			if (fontCopyErrorDialog != null &&
    					fontCopyErrorDialog.isShowing()) {
    				fontCopyErrorDialog.dismiss();
    			}
    		}
    	});
        
        // Clearing the static field first lets the next call build a fresh dialog, and only then
        // is the caller's callback invoked.
        fontCopyErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
			public void onDismiss(DialogInterface dialogInterface) {
				fontCopyErrorDialog = null;
				if (dismissCallback != null) {
				    dismissCallback.onDismiss(dialogInterface);
				}
	            Logger.logInfo(
						LOG_TAG,
						"\u30d5\u30a9\u30f3\u30c8\u30b3\u30d4\u30fc\u30a8\u30e9\u30fc\u30c0\u30a4\u30a2\u30ed\u30b0\u7d42\u4e86");
			}
      });

        fontCopyErrorDialog.show();
        return fontCopyErrorDialog;
   }
     
    /**
     * Sets the font size, clamped to the supported range.
     * 
     * @param value new value
     * @return true if stored
     */
    public boolean setFontSize(int value) {
    	
    	// Unlike applySetting, a negative value is clamped to the minimum here, not replaced by
    	// the base size; for example, with 16 to 80, -1 becomes 16 and 90 becomes 80.
    	if ( value < defaultSizeMin){
    		 value = defaultSizeMin;
    	}
    	if ( value > defaultSizeMax){
    		 value = defaultSizeMax;
    	}
    	
        // The field changes only after exactly one row was updated, so on failure the field and
        // the provider keep the same value.
        if (updateSetting(contentResolver, 1, value)) {
            this.fontSize = value;
            return true;
        }
        return false;
    }

    /**
     * Accepts any value, stores nothing and always returns true.
     */
    public boolean ignoreValueOne(int value) {
    	return true;
    }
 
    
    /**
     * Sets the selected font id.
     * 
     * @param value new value
     * @return true if stored
     */
    public boolean setValueTwo(int value) {
        // Write-through like every setter here: the provider row first, then the field only on
        // success.
        if (updateSetting(contentResolver, 2, value)) {
            this.valueTwo = value;
            return true;
        }
        return false;
    }

    /**
     * Accepts any value, stores nothing and always returns true.
     */
    public boolean ignoreValueTwo(int value) {
        return true;
    }

    public boolean setFlagThree(boolean value) {
        if (updateSetting(contentResolver, 3, toInt(value))) {
            this.flagThree = value;
            return true;
        }
        return false;
    }

    /**
     * Accepts any value, stores nothing and always returns true.
     */
    public boolean ignoreFlagThree(boolean value) {
        return true;
    }

    public boolean setValueFour(int value) {
        if (updateSetting(contentResolver, 4, value)) {
            this.valueFour = value;
            return true;
        }
        return false;
    }

    /**
     * Accepts any value, stores nothing and always returns true.
     */
    public boolean ignoreValueFour(int value) {
        return true;
    }
    
    public boolean setFlagFive(boolean value) {
        if (updateSetting(contentResolver, 5, toInt(value))) {
            this.flagFive = value;
            return true;
        }
        return false;
    }
    
    public boolean setValueNine(int value) {
        if (updateSetting(contentResolver, 9, value)) {
            this.valueNine = value;
            return true;
        }
        return false;
    }

    public boolean setValueTen(int value) {
        if (updateSetting(contentResolver, 10, value)) {
            this.valueTen = value;
            return true;
        }
        return false;
    }
    
    public boolean setFlagEleven(boolean value) {
        if (updateSetting(contentResolver, 11, toInt(value))) {
            this.flagEleven = value;
            return true;
        }
        return false;
    }
    
    public boolean setValueTwelve(int value) {
        if (updateSetting(contentResolver, 12, value)) {
            this.valueTwelve = value;
            return true;
        }
        return false;
    }

    public boolean setFlagThirteen(boolean value) {
        if (updateSetting(contentResolver, 13, toInt(value))) {
            this.flagThirteen = value;
            return true;
        }
        return false;
    }

    public boolean setValueSeven(int value) {
        if (updateSetting(contentResolver, 7, value)) {
            this.valueSeven = value;
            return true;
        }
        return false;
    }
    
    public boolean setValueFifteen(int value) {
        if (updateSetting(contentResolver, 15, value)) {
            this.valueFifteen = value;
            return true;
        }
        return false;
    }

    public boolean setFlagSixteen(boolean value) {
        if (updateSetting(contentResolver, 16, toInt(value))) {
            this.flagSixteen = value;
            return true;
        }
        return false;
    }

    public boolean setFlagSeventeen(boolean value) {
        if (updateSetting(contentResolver, 17, toInt(value))) {
            this.flagSeventeen = value;
            return true;
        }
        return false;
    }

    /**
     * Marks the flag as set; the argument is ignored.
     * 
     * @param value ignored
     * @return true if stored
     */
    public boolean setFlagNineteen(boolean value) {
        // Always stores 1, so once set the flag can't be cleared through this method.
        if (updateSetting(contentResolver, 19, toInt(true))) {
            flagNineteen = true;
            return true;
        }
        return false;
    }
    
    /**
     * Stores the flag and notifies shelf observers of the change.
     * 
     * @param value new value
     * @return true if stored
     */
    public boolean setFlagTwenty(boolean value) {
        // After the row is stored, a change notification on ALLSHELF_CHANGED_URI lets observers of
        // that URI requery. The stored context is used, and only the Context constructor sets it.
        if (updateSetting(contentResolver, 20, toInt(value))) {
            this.flagTwenty = value;
            Context activity = context;
            activity.getContentResolver().notifyChange(
                    ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
            return true;
        }
        return false;
    }
    
    public boolean setValueTwentyOne(int value) {
        if (updateSetting(contentResolver, 21, value)) {
            this.valueTwentyOne = value;
            return true;
        }
        return false;
    }

    public boolean setFlagEighteen(boolean value) {
        if (updateSetting(contentResolver, 18, toInt(value))) {
            this.flagEighteen = value;
            return true;
        }
        return false;
    }
    
    /**
     * Downloads the font list from the server on a background thread.
     */
	public void refreshFontList() {
		// Runs the download off the caller's thread and gives no result or callback. A new
		// fontlist.xml is read only when getFontList next builds the list, which happens while
		// fontRecords is null.
		Thread thread = (new Thread(
        	new Runnable() {
				public void run() {
        		downloadFontList();
				}
        	}
		));
		thread.start();
	}
	
	public boolean setFlagTwentyThree(boolean value){
		if( updateSetting( contentResolver, 23, toInt(value) ) ){
			this.flagTwentyThree = value;
			return true;
		} else {
			return false;
		}
	}

    private int pageMode;

    /**
     * The download is written to this temporary name and renamed to fontListFileName only after
     * the checksum matches.
     */
    private static final String fontlistPath = "fontlist_tmp.xml";
    private static final String fontListFileName = "fontlist.xml";
    
    /**
     * Downloads fontlist.xml when it changed on the server and replaces the local copy
     * after its MD5 sum has been verified.
     */
    public void downloadFontList() {
		// getDir returns the private "app_dummy" directory, and its parent is the app's data
		// directory, so the font list lives in that data directory's files folder.
		final String server = ApiConfig.getServerName(context);
		String path_root = context.getDir("dummy", Context.MODE_PRIVATE).getParent();
		String daCha_cache_path = path_root + "/files/";
		String userAgent = ServerConfig.buildUserAgent(context, false);
		try {

			// Stays 0 when there is no local copy; otherwise the local file time is sent as
			// If-Modified-Since.
			long lastModified = 0;
			File fout = new File(daCha_cache_path + fontListFileName);
			if (fout.exists()) {
				lastModified = fout.lastModified();
			} else {
				Logger.logDebug(LOG_TAG, "Local fontlistfile not found");
			}

			URL url = new URL("http://" + server + "/common/fontlist/fontlist.xml");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("GET");
			// Both timeouts are 180000 ms, that is, three minutes.
			con.setConnectTimeout(180000);
			con.setReadTimeout(180000);
			con.setIfModifiedSince(lastModified);
			con.setRequestProperty("User-Agent", userAgent);
			con.connect();
			
			// 304 means the local copy is current. Any status other than 200 ends the method
			// without touching any file.
			if (con.getResponseCode() != 200) {
				if (con.getResponseCode() == 304 ) {
					Logger.logDebug(LOG_TAG, "304 Not Modified");
				} else {
					Logger.logError(
							LOG_TAG, 
							"http connect error:",
							con.getResponseCode(),
							con.getResponseMessage());
					Logger.logError(
							LOG_TAG, 
							"connect address",
							url.toString());
				}
				return;
			}
			// The server's Date header is stamped on the local file after a successful swap, so
			// the next request's If-Modified-Since carries this server value.
			long newModified = con.getDate();
			InputStream in = con.getInputStream();
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest is updated as bytes pass through, so it covers exactly the bytes written
			// to the temporary file.
			DigestInputStream digestInputStream = new DigestInputStream(in, md);
			FileOutputStream out = new FileOutputStream(daCha_cache_path + fontlistPath);

			int len = 0;
			byte dat[] = new byte[256];
			while ((len = digestInputStream.read(dat)) > 0) {
				out.write(dat, 0, len);
			}
			// The digest is read after the whole body has been consumed; earlier it would cover
			// only part of the file.
			byte[] digest = md.digest();
			
			in.close();
			digestInputStream.close();
			out.close();

			// A second request fetches the checksum file; no If-Modified-Since is sent for it.
			url = new URL("http://" + server + "/common/fontlist/fontlist.xml.md5sum");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(180000);
			con.setReadTimeout(180000);
			con.setRequestProperty("User-Agent", userAgent);
			con.connect();

			if (con.getResponseCode() != 200) {
				Logger.logDebug(LOG_TAG, "http connect(md5sum) error:",
						con.getResponseCode(), con.getResponseMessage());
				return;
			}
			in = con.getInputStream();
			// The checksum is expected as exactly 32 characters, the hex form of a 16-byte MD5, in
			// a single read. Fewer bytes end the method and leave the temporary file unused.
			byte[] md5sumdat = new byte[32];
			int ret = in.read(md5sumdat);
			if (ret != 32) {
				Logger.logError(LOG_TAG, "md5sum read error");
				return;
			} else {
				in.close();
			}

			// Both sides are strings, so the comparison below is an exact, case-sensitive String
			// equality.
			String dl_md5str = SyncUtils.toHexString(digest);
			String md5str = new String(md5sumdat);

			// md5サムチェック
			if (dl_md5str.equals(md5str)) {
				File file = new File(daCha_cache_path + fontlistPath);
				File oldName = new File(daCha_cache_path + fontListFileName);
				// fout names the same path as oldName, so after the rename, setLastModified stamps
				// the newly placed file.
				if (file.renameTo(oldName)) {
					if (fout.setLastModified(newModified)){
						Logger.logDebug(LOG_TAG, "FontListFile upate success");
					} else {
						Logger.logError(LOG_TAG, "setLastModified error");
					}
				} else {
					Logger.logError(LOG_TAG, "file rename error");
					return;
				}
			} else {
				// On a mismatch, the previous fontlist.xml stays in place and the temporary file
				// is left for the next download to overwrite.
				Logger.logError(LOG_TAG, "md5sum NG");
			}
		} catch (Exception e) {
			// Every failure, including network and file errors, is only logged, so the background
			// thread ends quietly.
			Logger.logError(LOG_TAG, "DownloadFontfile:", e);
		}
	}
    
    
    /**
     * Builds the font list for this device model and SDK version, either from the downloaded
     * fontlist.xml or from the bundled string array.
     * 
     * @param fontList receives the selectable fonts
     * @param fromFile read fontlist.xml instead of the bundled array
     * @return true if an entry for this device was found
     */
    private boolean loadFontList(ArrayList<SettingRecord> fontList, boolean fromFile){
		// Maps an SDK level as text, or "*", to the font entry string listed for this device
		// model.
		Hashtable<String, String> mapFontIdHash = new Hashtable<String, String>();
		String []strArray;
		String line;
		Document doc = null;
		if (fromFile) {
			// fontlist.xmlファイル存在チェック
			String path_root = context.getDir("dummy", Context.MODE_PRIVATE).getParent();
			String daCha_cache_path = path_root + "/files/";
		    File file = new File(daCha_cache_path + fontListFileName);
			if (file.exists() == false) {
				Logger.logDebug(LOG_TAG, "Font File is not found", daCha_cache_path + fontListFileName);
				return false;
			}

			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(file);
				// Only string-array elements named font_model_alias are read. Each item child with
				// text is one entry line in the same format as the bundled array.
				NodeList stringArrayNodes = doc.getElementsByTagName("string-array");

				for (int j = 0; j < stringArrayNodes
						.getLength(); j++) {
					Node stringArrayNode = stringArrayNodes
							.item(j);
					Node attrNode = stringArrayNode
							.getAttributes().getNamedItem("name");
					if (attrNode == null) {
						Logger.logError(LOG_TAG, "attrNode NULL");
					} else if (attrNode.getNodeValue().equals("font_model_alias")) {
						NodeList stringNodes = stringArrayNode
								.getChildNodes();
						for (int k = 0; k < stringNodes
								.getLength(); k++) {
							Node stringNode = stringNodes
									.item(k);
							if (stringNode.getNodeName().equals("item")
									&& stringNode.getFirstChild() != null) {
								line = stringNode.getFirstChild()
										.getNodeValue();
								Logger.logDebug(LOG_TAG,
										"line", line);
								parseFontEntry(line, mapFontIdHash);
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.logError(LOG_TAG, e.getMessage());
				// A parse failure returns false, and getFontList then falls back to the bundled
				// array.
				return false;
			}
		} else {
			// Same entry format as the file, taken from the bundled resource array.
			strArray = context.getResources().getStringArray(
					R.array.font_model_alias);
			for (int i = 0; i < strArray.length; i++) {
				parseFontEntry(strArray[i], mapFontIdHash);
			}
		}
		// An exact SDK level match wins over "*"; for example, on SDK 19 the key "19" is tried
		// first.
		line = mapFontIdHash.get(Integer.toString(Build.VERSION.SDK_INT));
		if (line == null) {
            line = mapFontIdHash.get("*"); // not supported sdk version
		}
		if (line != null) {
			// entries come in pairs; ids count up from a negative start
			strArray = line.split(",");
			// Entries must come in pairs of name and value. For "A,a,B,b", length 4 gives a first
			// id of -2, so the ids are -2 and -1. Negative ids tell getTypefaces that the value is
			// a family name.
			int flag = -strArray.length/2;
			for (int i = 0; i < strArray.length; i = i + 2) {
				String targetName = strArray[i + 1];
				// The "-sh" suffix keeps these groups apart from the "serif" and "sans-serif"
				// groups of the copied font sets, which getTypefaces looks up by exact group.
				if (targetName.equals("sans-serif")) {
					targetName += "-sh";
				} else if (targetName.equals("serif")) {
					targetName += "-sh";
				}
				// Every pair goes into fontRecords, so getTypefaces can still resolve it. One
				// entry whose value equals a fixed string is left out of the selectable list.
				fontRecords.add(new SettingRecord(flag, strArray[i],
						strArray[i + 1], targetName));
				if (strArray[i + 1].equals("\u898b\u51fa\u3057\u30b4\u30b7\u30c3\u30af\u4f53 H") == false) {
					fontList.add(new SettingRecord(flag, strArray[i],
							strArray[i + 1], targetName));
				}
				// The id counts up even for the left-out entry, so ids stay aligned with the pair
				// position.
				flag++;
			}
		} else {
			return false;
		}
		return true;
	}

    /**
     * Parses "model/key,model/key:value" and stores the value under each key listed for this device.
     */
    private void parseFontEntry(String line, Hashtable<String, String> mapFontIdHash) {
    	String deviceName = Build.MODEL;
		String[] strArray = line.split(":");
		String[] strArrayDeviceAndPath = strArray[0].split(",");
		for (int i = 0; i < strArrayDeviceAndPath.length; i++) {
			String oneDeviceAndPath = strArrayDeviceAndPath[i];
			String[] strArraySet = oneDeviceAndPath.split("/");
			String device = strArraySet[0];
			String path = strArraySet[1];

			if (device.equals(deviceName)){
				// A later line for the same model and key replaces an earlier one.
				mapFontIdHash.put(path, strArray[1]);
			}
		}
	}

    @Deprecated
    public List<SettingRecord> getFontRecords() {
        Uri uri = Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "fontlist");
        String[] columns = new String[] {
                FontListTable.ID_COLUMN,
                FontListTable.REAL_NAME_COLUMN,
                FontListTable.PATH_COLUMN
        };

        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        List<SettingRecord> dst = new ArrayList<SettingRecord>();

        if (cursor != null) {
            cursor.moveToFirst();
            int num = cursor.getCount();
            for (int i = 0; i < num; i++) {
                dst.add(new SettingRecord(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(1)));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return dst;
    }
    
    /**
     * Returns every font of the font list, selectable or not.
     */
    public List<SettingRecord> getAllFonts() {
        return getFontRecords();
    }

    /**
     * Returns the selectable fonts; the full list is cached in fontRecords on the first call.
     */
    public List<SettingRecord> getFontList() {
        // The first call returns only the selectable fonts; later calls return the cached
        // fontRecords, which holds every font.
        Uri uri = null;
        String[] columns = null;
        Cursor cursor = null;
		ArrayList<SettingRecord> fontList = new ArrayList<SettingRecord>();
        List<SettingRecord> tmpFontRecords = this.fontRecords;
        if (tmpFontRecords != null) {
            return tmpFontRecords;
        }

        // Assigned before loadFontList runs, because loadFontList adds to fontRecords directly.
        this.fontRecords = new ArrayList<SettingRecord>();

		// Without a context or with an empty model name, both XML sources are skipped.
		if (context != null && !Build.MODEL.equals("")) {
			boolean result = loadFontList(fontList, true);
			if (result == false) {
				// Falls back to the bundled array when the file is missing, cannot be parsed or
				// has no entry for this model and SDK level.
				loadFontList(fontList, false);
				Logger.logDebug(
						LOG_TAG,
						"get font list from arrays.xml");
			} else {
				Logger.logDebug(
						LOG_TAG,
						"get font list from fontlist.xml");
			}
		}

        uri = Uri.withAppendedPath(SettingProviderContract.CONTENT_URI, "fontlist");
        columns = new String[] {
                FontListTable.ID_COLUMN,
                FontListTable.NAME_COLUMN,
                FontListTable.PATH_COLUMN,
                FontListTable.REAL_NAME_COLUMN,
                FontListTable.SELECTABLE_COLUMN
        };

        // Provider fonts follow the XML fonts. Each row goes into fontRecords, and only rows whose
        // selectable column is 1 go into the returned list.
        cursor = contentResolver.query(uri, columns, null, null, null);
        if (cursor != null) {
           cursor.moveToFirst();
           int num = cursor.getCount();
           for (int i = 0; i < num; i++) {
               int id = cursor.getInt(0);
               String name = cursor.getString(1);
               String path = cursor.getString(2);
               String realName = cursor.getString(3);
               this.fontRecords.add(new SettingRecord(
                           id,
                           name,
                           path,
                           realName));
               if (cursor.getInt(4) == 1) {
                   fontList.add(new SettingRecord(
                               id,
                               name,
                               path,
                               realName));
               }
               cursor.moveToNext();
            }
           cursor.close();
        }

        // fonts copied to external storage are offered when present
		String[] minchoPaths = getMinchoFontPaths();
		// minchoPaths[0] is null when external storage is unavailable; the null check below keeps
		// the entry out in that case.
		SettingRecord mincho = new SettingRecord(SERIF_FONT_ID, context.getString(R.string.font_name_mincho),
				minchoPaths[0], "serif");
		String[] gothicPaths = getGothicFontPaths();
		SettingRecord gothic = new SettingRecord(SANS_FONT_ID, context.getString(R.string.font_name_gothic),
				gothicPaths[0], "sans-serif");
		// A copied font set is offered only when its main file exists. getTypefaces checks the
		// companion files as well.
		if (mincho.getValue() != null && new File(mincho.getValue()).exists()) {
			fontList.add(mincho);
			fontRecords.add(mincho);
		}
		if (gothic.getValue() != null && new File(gothic.getValue()).exists()) {
			fontList.add(gothic);
			fontRecords.add(gothic);
		}

        // the system default font entry is not offered on these models
        if (context != null) {
			final String deviceName = Build.MODEL;
			// On a fixed set of device models, the system default entry, id 0 with an empty path,
			// is not added.
			if (deviceName.equals("EB-W51GJ") == false
					&& deviceName.equals("EB-WX1GJ") == false
					&& deviceName.equals("SH-07C") == false
					&& deviceName.equals("A01SH") == false
					&& deviceName.equals("EB-A71GJ") == false 
                    && deviceName.equals("EB-W700G") == false) {
				String natural = context.getResources().getString(R.string.font_name_default);
	            // Id 0 with an empty path makes getTypefaces return the platform default typeface.
	            this.fontRecords.add(new SettingRecord(0, natural, "", ""));

	            fontList.add(new SettingRecord(0, natural, "", ""));
			}
        }
        return fontList;
    }

    public boolean setForcedFontId(int id){
    	if(updateSetting(contentResolver, 26, id)){
    		// The static cache is written through this, so getForcedFontId sees the new id at
    		// once.
    		this.forcedFontId = id;
    		return true;
    	}
    	return false;
    }
    
    public boolean setCachedFlag(boolean flag){
    	if(updateSetting(contentResolver, 25, toInt(flag))){
    		cachedFlag = flag;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the typefaces for the font whose group equals the filter, or for the selected
     * font when the filter is null. Fonts copied to external storage yield three typefaces.
     */
    public Typeface[] getTypefaces(String filter) {
        // An empty filter returns null. A null filter means "use the selected font", valueTwo.
        if (filter != null && filter.equals("")) {
            return null;
        }

        String path = null;
        // fontId keeps the selected id unless a record's group matches the filter.
        int fontId = this.valueTwo;
        boolean found = false;
        if (fontRecords == null) {
        	 getFontList();
        }
        // A group match sets the path and id and stops the loop. Otherwise, any record whose id
        // equals the selected id supplies the path, and the last such record wins. With a null
        // filter, equals(null) is false, so only the selected-id branch applies.
        for (int i = 0; i < fontRecords.size(); i++) {
        	SettingRecord rec = fontRecords.get(i);
            if (rec.getGroup().equals(filter)) {
                path = rec.getValue();
                fontId = rec.getFlags();
                found = true;
                break;
            }
            if (rec.getFlags() == this.valueTwo) {
                path = rec.getValue();
            }
        }

        // A filter with no matching group gives null, not the default typeface.
        if ( filter != null && !found ) {
            return null;
        }

        // Id 0, or a selected id missing from the list, gives the platform default; for example, a
        // selected id 5 with no record leaves path null.
        if (fontId == 0 || path == null) {
            Typeface[] ret = new Typeface[1];
            ret[0] = Typeface.create((String)null, Typeface.NORMAL);
            return ret;
        }

        // Negative ids come from font_model_alias entries, whose value is a family name and not a
        // file, so create is used instead of createFromFile.
        if (fontId < 0) {
            Typeface[] ret = new Typeface[1];
            ret[0] = Typeface.create(path, Typeface.NORMAL);
            return ret;
        }

        // 指定されたフォントの存在をチェック
        File f = new File(path);
        // Copied font sets need all three files. Ids of 1000 and above other than the serif and
        // sans ids leave the companion files null and fall back to the default.
        if (fontId >= SERIF_FONT_ID_PRIVATE) {
            String fontPathes[] = null;
            File sujiFile = null;
            File alphabetFile = null;
            if (fontId == SERIF_FONT_ID) {
                fontPathes = getMinchoFontPaths();
                sujiFile = new File(fontPathes[1]);
                alphabetFile = new File(fontPathes[2]);
            } else if (fontId == SANS_FONT_ID) {
                fontPathes = getGothicFontPaths();
                sujiFile = new File(fontPathes[1]);
                alphabetFile = new File(fontPathes[2]);
            }
            if (!f.exists() || sujiFile == null || !sujiFile.exists()
                    || alphabetFile == null || !alphabetFile.exists()) {
                Typeface[] ret = new Typeface[1];
                ret[0] = Typeface.create((String)null, Typeface.NORMAL);
                return ret;
            }

            // The array order follows the path arrays: the main font, then companion files 1 and
            // 2.
            Typeface[] ret = new Typeface[3];
            ret[0] = Typeface.createFromFile(fontPathes[0]);
            ret[1] = Typeface.createFromFile(fontPathes[1]);
            ret[2] = Typeface.createFromFile(fontPathes[2]);
            return ret;
        }

        // Other positive ids come from the provider table, where the value is a file path; a
        // missing file falls back to the default below.
        if (f.exists()) {
            Typeface[] ret = new Typeface[1];
            ret[0] = Typeface.createFromFile(path);
            return ret;
        }
        
        Typeface[] ret = new Typeface[1];
        ret[0] = Typeface.create((String)null, Typeface.NORMAL);
        return ret;
    }
 
    /**
     * Kept in memory only; no provider row is written.
     */
    public boolean setPageMode(int mode) {
        this.pageMode = mode;
        return true;
    }
    
    public FontSettings(final Context context) {
        if (context == null) {
            return;
        }

        // FontInfoManager is used only when the xmdf engine classes are present
        try {
            // Looks up a class by name; if it can't be loaded, or any FontInfoManager call throws,
            // the catch uses the fixed range 20, 80 and 16.
            Class.forName("jp.co.welrirel.xmdf.xmdfng.util.k");
			defaultBaseSize = FontInfoManager.getDefaultBaseFontSize(context);
			defaultSizeMax = FontInfoManager.getDefaultFontSizeMax(context);
			defaultSizeMin = FontInfoManager.getDefaultFontSizeMin(context);
        } catch (Exception e) {
    		defaultBaseSize = LEGACY_BASE_SIZE;
    		defaultSizeMax = 80;
    		defaultSizeMin = 16;
        }

		// Masking keeps only the size bits. Small, normal and large screens get SCREEN_1 as the
		// default cover value, and every other size gets SCREEN_0.
		int screenSize = context.getResources().getConfiguration().
				screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ||
				screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
				screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			defaultScale = SCREEN_1;
			defaultFlag = FLAG_OFF;
			Logger.logDebug(LOG_TAG, "screenLayout:SMALL NORMAL LARGE");
		} else {
			defaultScale = SCREEN_0;
			defaultFlag = FLAG_OFF;
			Logger.logDebug(LOG_TAG, "screenLayout:XLARGE");
		}

        // The resolver and context are set before loadSettings, which queries through the
        // resolver.
        contentResolver = context.getContentResolver();
        
        this.context = context;
        loadSettings();
    }

    public int getValueZero() {
        return valueZero;
    }
   
    public int getDefaultBaseSize() {
    	return defaultBaseSize;
    }
    
    public int getDefaultSizeMax() {
    	return defaultSizeMax;
    }
   
    public int getDefaultSizeMin() {
    	return defaultSizeMin;
    }
   
    public int getFontSize() {
        return fontSize;
    }

    public int getValueTwo() {
        return valueTwo;
    }

    public boolean isFlagThree() {
        return flagThree;
    }
   

    public int getValueFour() {
        return valueFour;
    }

    public boolean isFlagFive() {
        return flagFive;
    }

                    
    public int getValueSeven() {
        return valueSeven;
    }
   
    public boolean isFlagEight() {
        return flagEight;
    }

    public int getValueNine() {
        return valueNine;
    }

    public boolean isFlagEleven() {
        return flagEleven;
    }

    public int getValueTen() {
        return valueTen;
    }
   
    public boolean setFlagEight(boolean value) {
        if (updateSetting(contentResolver, 8, toInt(value))) {
            this.flagEight = value;
        	return true;
        }
        return false;
    }

    public int getValueTwelve() {
        return valueTwelve;
    }

    public boolean isFlagThirteen() {
        return flagThirteen;
    }

    /**
     * Lets the activity follow the user's orientation setting.
     */
    public void applyOrientation() {
        // context must be an Activity, or the cast throws. The lock state is only logged; the
        // requested orientation is always SCREEN_ORIENTATION_USER.
        Logger.logInfo(LOG_TAG, "Activity\u306e\u753b\u9762\u56de\u8ee2\u3092\u8a2d\u5b9a: " + isRotationLocked(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()));
    	((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    /**
     * Lets the activity follow the user's orientation setting; the mode is ignored.
     * 
     * @param mode ignored
     */
    public void lockOrientation(int mode)
    {
    	((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    /**
     * The display argument is not used; the result depends only on the rotation field, 0 or 4
     * giving true.
     */
    public boolean isRotationLocked(Display display) {
        int locked = rotation;

        if (locked == 0) {
        	return true;
    	} else if (locked == 4) {
    		return true;
        } else {
        	return false;
        }
    }

    /**
     * Maps the current display rotation to a requested orientation.
     * 
     * @param mode ActivityInfo.SCREEN_ORIENTATION_PORTRAIT for portrait, anything else for landscape
     * @return the orientation, or -1 when the rotation cannot be read
     */
    public int getDisplayRotation( int mode ) {

    	// Returns an ActivityInfo orientation constant chosen from the current rotation and the
    	// wanted mode.
    	WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();
		int ret = -1;
    	// Only methods declared on the runtime class of the display are searched, not inherited
    	// ones. Without getRotation there, -1 is returned.
    	Class<? extends Display> cObject = disp.getClass();			// クラスオブジェクトを取得
		Method[] mList = cObject.getDeclaredMethods();				// クラスオブジェクトのメソッドを全て取得
		Method method = null;

		for( Method aMethod : mList ) {
		    if(aMethod.getName().equals("getRotation")) {
		        method = aMethod;
		        break;
		    }
		}
		if( method == null ) {
			return ret;
		}
		try {
			// An invocation failure or a non-Integer result leaves ret at -1, which the default
			// case below turns into -1.
			Object o = method.invoke(disp, new Object[]{});			// 引数なし
			if(o instanceof Integer) {
				ret = ((Integer) o).intValue();
			}
		} catch( Exception e ) {
		}
		
		// For portrait mode, 0 and 270 give PORTRAIT, and 90 and 180 give REVERSE_PORTRAIT. For
		// any other mode, 0 and 90 break out to LANDSCAPE, and 180 and 270 give REVERSE_LANDSCAPE;
		// for example, landscape mode at rotation 90 gives LANDSCAPE.
		switch (ret){
			case Surface.ROTATION_0:
				if (mode ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
			case Surface.ROTATION_90:
				if (mode ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				break;
			case Surface.ROTATION_180:
				if (mode ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				if (mode ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return -1;
		}
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	public boolean isFlagSixteen() {
        return flagSixteen;
    }
    
    public boolean isFlagSeventeen() {
        return flagSeventeen;
    }
    
    public boolean isFlagEighteen() {
    	return flagEighteen;
    }
    
    public boolean isFlagNineteen() {
        return flagNineteen;
    }
    
    public int getValueFifteen() {
    	return valueFifteen;
    }
    
    public boolean isFlagTwenty() {
        return flagTwenty;
    }

    public int getValueTwentyOne() {
        return valueTwentyOne;
    }

    public int getReservedValue() {
        return reservedValue;
    }
    
    /**
     * Restores the listed settings to their defaults and reloads them.
     */
    public boolean resetBookConfig() {
        // path: table name followed by the comma-separated keys to reset
        StringBuffer uriString = new StringBuffer("bookconfig").append("/").append("1,").append("2,").append("3,")
                .append("4,").append("5,").append("7,").append("8,").append("9,").append("12,").append("16,")
                .append("17,").append("25,").append(26);
        // The reset is an insert with empty values on the reset URI, whose path lists the keys.
        // Keys 10, 11, 13, 15, 18 to 23 are not in the list and keep their values.
        Uri resetUri = Uri.withAppendedPath(SettingProviderContract.RESET_URI, uriString.toString());
        ContentValues values = new ContentValues();
        contentResolver.insert(resetUri, values);
        // The fields are reloaded so they match the restored rows; the method returns true
        // whatever the insert did.
        loadSettings();
        return true;
    }
   
    public boolean isFlagTwentyThree(){
    	return flagTwentyThree;
    }
    
    public int getPageMode() {
        return pageMode;
    }

    // ---- Named accessors of the book settings screens (KJFBookViewSetting names) ----
    // key 1 character size, 2 font, 3 ruby, 4 picture size, 5 bold, 7 page effect, 8 vibration,
    // 9 view colour, 11 open menu by tap, 12 column composing, 13 volume key, 16 vertical text,
    // 17 fit horizon, 18 orientation, 20 secret mode, 21 cover size, 22 fling scroll.

    /** Reads the stored settings again. */
    public void open() {
        loadSettings();
    }

    /**
     * The "Charctor" and "Character" spellings return the same values, so either name can be used.
     */
    public int getCharctorSize() {
        return getFontSize();
    }

    public int getCharacterSize() {
        return getFontSize();
    }

    public boolean setCharctorSize(int value) {
        return setFontSize(value);
    }

    public int getMinCharctorSize() {
        return defaultSizeMin;
    }

    public int getMaxCharctorSize() {
        return defaultSizeMax;
    }

    public int getDefaultCharctorSize() {
        return defaultBaseSize;
    }

    /**
     * getFontIndex and getFontType both return the selected font id, which is also the id
     * getTypefaces uses with a null filter.
     */
    public int getFontIndex() {
        return valueTwo;
    }

    public int getFontType() {
        return valueTwo;
    }

    public boolean setFontIndex(int fontId) {
        return setValueTwo(fontId);
    }

    public boolean getRuby() {
        return flagThree;
    }

    public boolean setRuby(boolean value) {
        return setFlagThree(value);
    }

    public int getPictureSize() {
        return valueFour;
    }

    public boolean setPictureSize(int value) {
        return setValueFour(value);
    }

    public boolean getBold() {
        return flagFive;
    }

    public boolean setBold(boolean value) {
        return setFlagFive(value);
    }

    public int getPageEffect() {
        return valueSeven;
    }

    public boolean setPageEffect(int value) {
        return setValueSeven(value);
    }

    public boolean getVibration() {
        return flagEight;
    }

    public boolean setVibration(boolean value) {
        return setFlagEight(value);
    }

    public int getViewColor() {
        return valueNine;
    }

    public boolean setViewColor(int value) {
        return setValueNine(value);
    }

    public boolean getOpenMenuByTap() {
        return flagEleven;
    }

    public boolean setOpenMenuByTap(boolean value) {
        return setFlagEleven(value);
    }

    public int getColumnComposing() {
        return valueTwelve;
    }

    public boolean setColumnComposing(int value) {
        return setValueTwelve(value);
    }

    /** @return true for vertical text */
    public boolean getCharctorOrientation() {
        return flagSixteen;
    }

    public boolean getCharacterOrientation() {
        return flagSixteen;
    }

    public boolean setCharctorOrientation(boolean vertical) {
        return setFlagSixteen(vertical);
    }

    public boolean getFitHorizon() {
        return flagSeventeen;
    }

    public boolean setFitHorizon(boolean value) {
        return setFlagSeventeen(value);
    }

    /**
     * The display argument is not used.
     */
    public boolean getOrientation(Display display) {
        return flagEighteen;
    }

    public boolean setOrientation(boolean value) {
        return setFlagEighteen(value);
    }

    /** Display mode of the list screens: 0 while the screen follows the device, 1 while the orientation setting (key 18) keeps it. */
    public int getDisplayMode() {
        return flagEighteen ? 1 : 0;
    }

    public void updateOrientation() {
        applyOrientation();
    }

    public boolean setVolumeKey(boolean value) {
        return setFlagThirteen(value);
    }

    public static boolean getVolumeKey(Context context) {
        // Static, so it reads the provider directly instead of an instance field. It gives false
        // when no row exists.
        return toBoolean(readSetting(context, 13, FLAG_OFF));
    }

    public static boolean isVolumeKeyEnabled(Context context) {
        return getVolumeKey(context);
    }

    /**
     * Key 22 has no field, so the value is only written to the provider. Like every write here, it
     * fails when no row exists.
     */
    public boolean setFlingScroll(int value) {
        return updateSetting(contentResolver, 22, value);
    }

    public static int getFlingScroll(Context context) {
        return readSetting(context, 22, 0);
    }

    public boolean getSecretMode() {
        return flagTwenty;
    }

    public boolean setSecretMode(boolean value) {
        return setFlagTwenty(value);
    }

    public int getCoverSize() {
        return valueTwentyOne;
    }

    public boolean setCoverSize(int value) {
        return setValueTwentyOne(value);
    }

    /** Puts the book display settings back to their defaults. */
    public boolean setDefaultValue() {
        return resetBookConfig();
    }

    /**
     * Reads one value of the book configuration, or the given default when the provider has no
     * row for the key.
     */
    private static int readSetting(Context context, int key, int defaultValue) {
        // The key is bound as a selection argument, and only the first matching row is read.
        Cursor cursor = context.getContentResolver().query(BOOK_CONFIG_URI,
                new String[] { BookConfigTable.VALUE_COLUMN },
                BookConfigTable.KEY_COLUMN + "=?", new String[] { Integer.toString(key) }, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            // An empty cursor gives the default, and finally closes the cursor even if getInt
            // throws.
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    // ---- Secret-content filter of the catalogue queries (key 20): while secret mode is off,
    // contents tagged secret (-1) are left out of lists, counts and tag and author lists. ----

    public boolean isRestrictedMode() {
        // These five methods all return the negation of key 20: with secret mode on they are
        // false, and with it off they are true.
        return !flagTwenty;
    }

    public boolean isShowAllEnabled() {
        return !flagTwenty;
    }

    public boolean isEnabled() {
        return !flagTwenty;
    }

    public boolean isFilterEnabled() {
        return !flagTwenty;
    }

    public boolean isMatchedOnly() {
        return !flagTwenty;
    }

    /** Latest contents per subscription (key 19) instead of per parent. */
    public boolean isSubscriptMode() {
        return flagNineteen;
    }
}
