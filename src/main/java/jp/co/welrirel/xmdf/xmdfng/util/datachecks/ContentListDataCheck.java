/*
 * Validates content-list records. validate checks one record's view reference against a list of
 * known values. validateAll checks every record's id and throws on the first bad one.
 */
package jp.co.welrirel.xmdf.xmdfng.util.datachecks;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_contentlist;

public class ContentListDataCheck extends DataCheck {
    @Override
    public boolean validate(ArrayList<Object> list, DaoBase dao) {
        boolean result = false;

        Daotbl_contentlist contentListDao = (Daotbl_contentlist)dao;

        // view idが存在するか確認する
        if (contentListDao.getCOLV_view_id() != null) {
            // countMatches stops counting at 2, so 0 means absent and 2 means listed more than
            // once; either fails. A null view id skips this check.
            if(super.countMatches(list, contentListDao.getCOLV_view_id()) != 1) {
                return result;
            }
        }
        result = true;
        return result;
    }

    @Override
    public void validateAll(ArrayList<DaoBase> deviceList) throws ViewerException {
        // An empty list passes. The null branch below and checkMin both reject null, so 0 and null
        // fail with the same code.
        for (DaoBase dao : deviceList) {
            Daotbl_contentlist contentListDao = (Daotbl_contentlist)dao;

            Integer contentListId = contentListDao.getCOLV_content_list_id();
            // content_list_idが「1」以上か確認する
            if (contentListId == null) {
                throw new ViewerException(76107);
            } else {
                if(!super.checkMin(1, contentListId, true)) {
                    throw new ViewerException(76107);
                }
            }
        }
    }
}
