package jp.co.welrirel.xmdf.xmdfng.db;

import android.content.Context;
import android.graphics.Typeface;

import java.util.List;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;

/**
 * Process-wide front for one shared FontSettings; initSettings must run before any accessor except
 * isFlagP and isInitialized, which tolerate a missing settings object.
 */
public class SettingsManager {
    private int defaultValue = 30;
    private static SettingsManager instance;
    private static FontSettings settings;

    /**
     * After this every delegating accessor except isFlagP and isInitialized throws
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
     * Lazy creation without synchronization; the instance holds no state besides the constant
     * default, while settings stay in the static field.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }

        return instance;
    }

    public boolean applyFlagT(boolean isChecked) {
        return settings.applyFlagT(isChecked);
    }

    public boolean applyFlagV(boolean isChecked) {
        return settings.applyFlagV(isChecked);
    }

    public void storeFlagA(boolean isChecked) {
        settings.storeFlagA(isChecked);
    }

    public boolean applyFlagC(boolean isChecked) {
        return settings.applyFlagC(isChecked);
    }

    public boolean applyValueE(int value) {
        return settings.applyValueE(value);
    }

    public boolean applyValueW(int value) {
        return settings.applyValueW(value);
    }

    public boolean applyFlagI(boolean isChecked) {
        return settings.applyFlagI(isChecked);
    }

    public boolean applyValueM(int value) {
        return settings.applyValueM(value);
    }

    public boolean applyValueN(int value) {
        return settings.applyValueN(value);
    }

    public boolean applyFlagO(boolean isChecked) {
        return settings.applyFlagO(isChecked);
    }

    public boolean applyValueP(int value) {
        return settings.applyValueP(value);
    }

    public boolean applyFlagS(boolean isChecked) {
        return settings.applyFlagS(isChecked);
    }

    public boolean applyValueT(int value) {
        return settings.applyValueT(value);
    }

    public boolean applyValueX(int value) {
        return settings.applyValueX(value);
    }

    public List<SettingRecord> getEntries() {
        return settings.getEntries();
    }

    public boolean isSettingOne() {
        return (settings.getValueM() == 1);
    }

    public boolean isFlagI() {
        return settings.isFlagI();
    }

    public boolean isFlagK() {
        return settings.isFlagK();
    }

    /**
     * The only accessor guarded against an uninitialized state; it reports false instead of
     * throwing.
     */
    public boolean isFlagP() {
        if (settings == null) {
            return false;
        }
        return settings.isFlagP();
    }

    public boolean isFlagQ() {
        return settings.isFlagQ();
    }

    public boolean isFlagR() {
        return settings.isFlagR();
    }

    public int getValueT() {
        return settings.getValueT();
    }

    public List<SettingRecord> getEntriesU() {
        return settings.getEntriesU();
    }

    public int getValueL() {
        return settings.getValueL();
    }

    public Typeface[] getTypefaces(String fonttype) {
        return settings.getTypefaces(fonttype);
    }

    public boolean isFlagE() {
        boolean flag;
        flag = settings.isFlagE();
        return flag;
    }

    /**
     * When flag Q is set the stored value G is ignored and 1 is returned.
     */
    public int getValueG() {
        int ret = -1;

        if (isFlagQ() == true) {
            ret = 1;
        } else {
            ret = settings.getValueG();
        }
        return ret;
    }

    /**
     * 段落間ピッチを取得
     *
     * @return 段落間ピッチ
     */
    public int getValueH() {
        return settings.getValueH();
    }

    public boolean isFlagJ() {
        boolean flag;
        flag = settings.isFlagJ();
        return flag;
    }

    public int getValueK() {
        return settings.getValueK();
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

    public boolean isFlagM() {
        boolean flag;
        flag = settings.isFlagM();
        return flag;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public int getValueN() {
        return settings.getValueN();
    }

    public boolean isFlagO() {
        return settings.isFlagO();
    }

    public int getValueP() {
        return settings.getValueP();
    }

    /**
     * 初期化状態を取得
     */
    public boolean isInitialized() {
        return settings != null;
    }

}
