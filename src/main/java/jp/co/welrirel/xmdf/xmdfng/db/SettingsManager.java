package jp.co.welrirel.xmdf.xmdfng.db;

import android.content.Context;
import android.graphics.Typeface;

import java.util.List;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;

/**
 * Process-wide front for one shared FontSettings; initSettings must run before any accessor except
 * isInitialized, which tolerates a missing settings object.
 */
public class SettingsManager {
    private int defaultValue = 30;
    private int orientationSetting;
    private static SettingsManager instance;
    private static FontSettings settings;

    /**
     * After this every delegating accessor except isInitialized throws
     * NullPointerException until initSettings runs again.
     */
    static public void releaseSettings() {
        settings = null;
    }

    private SettingsManager() {
    }

    /**
     * Repeated calls keep the first FontSettings, so a later context is ignored until
     * releaseSettings clears it.
     */
    static public void initSettings(Context context) {
        if (settings == null) {
            settings = new FontSettings(context);
        }
    }

    /**
     * Lazy creation without synchronization; the instance holds only the constant default and the kept
     * rotation, while settings stay in the static field.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }

        return instance;
    }

    /** Character size (key 1). */
    public int getValueL() {
        return settings.getFontSize();
    }

    public boolean applyValueW(int value) {
        return settings.setFontSize(value);
    }

    /** Font id (key 2), matched against the flags of the font list entries. */
    public int getValueT() {
        return settings.getFontType();
    }

    public List<SettingRecord> getEntriesU() {
        return settings.getFontList();
    }

    public boolean isRubyEnabled() {
        return settings.getRuby();
    }

    public boolean isBoldEnabled() {
        return settings.getBold();
    }

    /** True for vertical writing (key 16). */
    public boolean isVerticalWriting() {
        return settings.getCharacterOrientation();
    }

    /** The vertical writing setting, switched from the viewer's menu. */
    public boolean setDirectionSetting(boolean vertical) {
        return settings.setCharctorOrientation(vertical);
    }

    /** Whether the text is set in columns (key 12). */
    public boolean isColumnsEnabled() {
        return settings.getColumnComposing() == 1;
    }

    /** Whether pages are fitted to the width (key 17). */
    public boolean isFitHorizontal() {
        return settings.getFitHorizon();
    }

    /** Whether the device vibrates where a book asks for it (key 8). */
    public boolean isVibrationEnabled() {
        return settings.getVibration();
    }

    /** The image size setting: 0 shows images at 100%, 1 at 200%. */
    public int getPictureSize() {
        return settings.getPictureSize();
    }

    /** The display colour chosen on DisplayColor, 0..7 in its order. */
    public int getViewColor() {
        return settings.getViewColor();
    }

    /** The page turn effect that a content without its own uses. */
    public int getDefaultEffect() {
        return settings.getPageEffect();
    }

    /** Whether a tap opens the menu. */
    public boolean getMenuSetting() {
        return settings.getOpenMenuByTap();
    }

    /** 0 while the screen follows the device, 1 while the viewer keeps its orientation. */
    public int getOrientationLock() {
        return settings.getOrientation(null) ? 1 : 0;
    }

    /** The display rotation that a locked viewer keeps (ViewerUtils stores it for the next start). */
    public void setOrientationSetting(int rotation) {
        this.orientationSetting = rotation;
    }

    public Typeface[] getTypefaces(String fonttype) {
        return settings.getTypefaces(fonttype);
    }

    /**
     * 名前を返す
     *
     * @return 名前
     */
    public String getCurrentName() {
        // Finds the entry from getEntriesU whose flags equal value T and returns its group; an
        // empty or null list, or no match, gives an empty string.
        int value;
        int selectNo = -1;
        value = getInstance().getValueT();

        List<SettingRecord> settingsResult = SettingsManager
                .getInstance().getEntriesU();
        if ((settingsResult == null) || (settingsResult.size() == 0)) {
            return "";
        }
        for (int dno = 0; dno < settingsResult.size(); dno++) {
            if (settingsResult.get(dno).getFlags() == value) {
                selectNo = dno;
                break;
            }
        }
        // The match loop only yields -1 or a valid index, so these range checks never change the
        // result.
        if (selectNo < 0 || selectNo >= settingsResult.size()) {
            selectNo = -1;
        }
        selectNo = (selectNo >= 0 && selectNo < settingsResult.size()) ? selectNo: -1;

        return (selectNo >= 0 && selectNo < settingsResult.size()) ? settingsResult
                .get(selectNo).getGroup() : "";
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * 初期化状態を取得
     */
    public boolean isInitialized() {
        return settings != null;
    }

}
