/*
 * Validates big-image records. validate checks only the display order. checkImageFields checks a
 * record's numeric fields one at a time and throws a ViewerException with a distinct second code
 * for the first field that fails.
 */
package jp.co.welrirel.xmdf.xmdfng.util.datachecks;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_bigimage;

public class BigImageDataCheck extends DataCheck {
    @Override
    public boolean validate(ArrayList<Object> list, DaoBase dao) {
        boolean result = false;

        Daotbl_bigimage bigImageDao = (Daotbl_bigimage)dao;

        // dsp_orderが「1」以上か
        if (!checkDspOrder(bigImageDao.getCOLV_dsp_order())) {
            return result;
        }
        result = true;
        return result;
    }

    @Override
    public void validateAll(ArrayList<DaoBase> deviceList) throws ViewerException {
    }

    /**
     * dsp_orderが「1」以上か確認する
     * @param dspOrder
     * @return
     */
    public boolean checkDspOrder(Integer dspOrder) {
        // With required true, a null order fails as well as any value below 1; for example, 0
        // gives false.
        if(!super.checkMin(1, dspOrder, true)) {
            return false;
        }
        return true;
    }

    /**
     * Imageのフィールドをチェックする。
     * @param dao チェック対象のDB値
     * @throws ViewerException 設定値エラー
     */
    public void checkImageFields(Daotbl_bigimage dao) throws ViewerException {
        // 画像のwidthが「1」以上か確認する。
        if(!super.checkMin(1, dao.getCOLV_width(), true)) {
            // The checks run in order and stop at the first failure, so a record with width 0 and
            // height 0 reports only the width error.
            throw new ViewerException(71012,"90024");
        }

        // 画像のheightが「1」以上か確認する。
        if(!super.checkMin(1, dao.getCOLV_height(), true)) {
            throw new ViewerException(71012,"90025");
        }

        // 見開き属性チェック
        if(!super.isInRange(0, 2, dao.getCOLV_page_expression())) {
            // isInRange is inclusive at both ends and rejects null, so the value must be 0, 1 or
            // 2.
            throw new ViewerException(71012,"90026");
        }

        // ファイルタイプチェック
        if(!super.isInRange(0, 2, dao.getCOLV_file_type())) {
            throw new ViewerException(71012,"90027");
        }

        // リンク種別チェック
        if(dao.getCOLV_link_type() != null) {
            // link_type is optional. A null value skips the range check, and a set value must also
            // lie in 0 to 2.
            if(!super.isInRange(0, 2,dao.getCOLV_link_type())) {
                throw new ViewerException(71012,"90028");
            }
        }

    }
}
