/*
 * Validates view-id records. validate checks one record's view type and its optional previous and
 * next links against a list of known ids. validateAll first caps the record count, then requires
 * each record's view_id and volume_num to be at least 1. The effect helpers range-check only the
 * effect code.
 */
package jp.co.welrirel.xmdf.xmdfng.util.datachecks;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.ViewRegistry;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;

public class ViewIdDataCheck extends DataCheck {
    /**
     * validateAll accepts up to this many records: 2000 passes and 2001 throws.
     */
    private static final int MAX_VIEW_COUNT = 2000;

    @Override
    public boolean validate(ArrayList<Object> list, DaoBase dao) {
        boolean result = false;

        Daotbl_viewid viewidDao = (Daotbl_viewid)dao;

        // viewの種類を確認する (0-2)
        if (!super.isInRange(0,2,viewidDao.getCOLV_view())) {
            // A type outside 0 to 2 is still accepted when ViewRegistry.containsType reports it.
            if (!ViewRegistry.containsType(viewidDao.getCOLV_view())) {
                return result;
            }
        }
        // 一つ前のview_idは「1」以上か
        if(!super.checkMin(1, viewidDao.getCOLV_prev_id(), false)) {
            return result;
        }
        if (viewidDao.getCOLV_prev_id() != null) {
            if(super.countMatches(list, viewidDao.getCOLV_prev_id()) != 1) {
                return result;
            }
        }

        // 次のview_idは「1」以上か。
        if(!super.checkMin(1, viewidDao.getCOLV_next_id(), false)) {
            return result;
        }
        if (viewidDao.getCOLV_next_id() != null) {
            if(super.countMatches(list, viewidDao.getCOLV_next_id()) != 1) {
                return result;
            }
        }

        result = true;
        return result;
    }

    @Override
    public void validateAll(ArrayList<DaoBase> deviceList) throws ViewerException {
        // サイズが2000よりも大きい場合エラー
        if (deviceList.size() > MAX_VIEW_COUNT) {
            throw new ViewerException(71006,"90003");
        }

        for (DaoBase dao : deviceList) {
            Daotbl_viewid viewidDao = (Daotbl_viewid)dao;

            // view_idが「1」以上か
            Integer viewId = viewidDao.getCOLV_view_id();
            // The null branch and checkMin with required true both reject null, so a missing or
            // zero view_id fails with the same code.
            if (viewId == null) {
                throw new ViewerException(71006,"90004");
            } else {
                if(!super.checkMin(1, viewId, true)) {
                    throw new ViewerException(71006,"90004");
                }
            }

            // volume_numが「1」以上か
            Integer volumeNum = viewidDao.getCOLV_volume_num();
            if (volumeNum == null) {
                throw new ViewerException(71006,"90005");
            } else {
                if(!super.checkMin(1, volumeNum, true)) {
                    throw new ViewerException(71006,"90005");
                }
            }
        }
    }

    /**
     * エフェクト（メニュー開閉）のチェック
     *
     * @param effect
     *            エフェクト
     * @return true：値範囲内 false：値範囲外
     */
    public boolean isValidEffectCode(Integer effect) {
        // The range is inclusive, so 0 to 3 pass, while 4 and null fail.
        return isInRange(0,3,effect);
    }

    /**
     * エフェクト（メニュー開閉）のチェック(Daotbl_viewid)
     *
     * @param obj
     *            対象オブジェクト
     * @return true：値範囲内 false：値範囲外
     */
    public boolean isValidEffectRecord(DaoBase obj) {
        boolean result = false;
        // The record is read as a Daotbl_viewid, and the result then matches isValidEffectCode for
        // its effect.
        Integer effect = ((Daotbl_viewid) obj).getCOLV_effect();

        // 指定effectが未指定または0から3以外だったら、対象外。
        if(!isInRange(0,3,effect)) {
            return result;
        }
        result = true;
        return result;
    }
}
