package jp.co.welrirel.xmdf.xmdfng.util.datachecks;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;

public abstract class DataCheck {
    /**
     * DBテーブル内の値チェック
     * 引数listの中に、特定の値が指定された回数あるかチェックする
     * @param list
     * 値の一覧
     * @param value
     * 検索対象の値
     *
     * @return
     * 検索対象の値が見つかった数
     * 最大2まで
     */
    protected int countMatches(ArrayList<Object> list, Object value) {
        int count = 0;
        for (Object obj : list) {
            // Integer entries are compared by value; a null value skips them instead of failing on
            // unboxing.
            if (obj instanceof Integer) {
                if (value == null) {
                    continue;
                }
                // Casts value to Integer, so a String value against an Integer entry throws
                // ClassCastException.
                if (((Integer)obj).intValue() == ((Integer)value).intValue()) {
                    count++;
                }

            } else if (obj instanceof String) {
                // Entries that are neither Integer nor String are never counted.
                if (obj.equals(value)) {
                    count++;
                }
            }
            if (count >= 2) {
                break;
            }
        }
        return count;
    }

    /**
     * 引数で指定された値が制限内にあるかチェックする
     * 引数valueが、引数limitの値以内か
     * @param limit
     * 条件値
     * @param value
     * 値
     * @return
     * true：チェック値以内
     * false:チェック値外
     */
    protected boolean isWithinLimit(int limit, int value) {
        // The limit is inclusive: value equal to limit passes.
        if (value > limit) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 引数で指定された値が、引数より小さくないかチェックする
     * 引数で指定された値が、引数limitより小さい場合は、falseを返す。
     * 最小値を指定して使用する。
     * @param limit
     * チェックする値
     * @param value
     * チェック対象の値
     * @param required
     * 必須か
     *
     * @return
     * true:チェック対象値以上の場合
     * false:チェック対象値未満の場合
     *
     */
    protected boolean checkMin(int limit, Integer value, boolean required) {
        // Null passes only when the value is optional; a present value must be at least limit,
        // inclusive.
        if (!required && value == null) {
            // 必須じゃなくてnullの場合
            return true;
        }

        if (value == null) {
            // 必須だけどnullの場合
            return false;

        } else if (value.intValue() < limit) {
            // チェック対象の値よりも小さい場合
            return false;
        }
        return true;
    }

    /**
     * 配列の中の値がすべてlimit以上かチェックする
     * @param limit
     * @param valueList
     * @param required
     * @return
     * true：値が条件を満たしている場合
     * false：条件を満たさない値がある場合
     */
    protected boolean checkAllMin(int limit, ArrayList<Integer> valueList, boolean required) {

        // An empty list returns true; nulls fail only when required.
        for (Integer value : valueList) {
            if (required && value == null) {
                // 必須なのに指定されていない場合
                return false;
            }

            if (value != null && !checkMin(limit, value, required)) {
                // 指定されている値がチェック値よりも小さい場合
                return false;
            }
        }
        return true;

    }

    /**
     * 値の範囲チェック
     *
     * @param start
     * 比較対象の値（開始）
     * @param end
     * 比較対象の値（終了）
     * @param value
     * チェック対象の値
     * @return
     * true：成功
     * false：失敗
     */
    protected boolean isInRange(int start, int end,	Integer value) {
        // 開始値とend値の範囲内かチェック
        if (value == null || !(value >= start && value <= end)) {
            // Both bounds are inclusive and null always fails, e.g. range 0..2 accepts 0, 1 and 2.
            return false;
        }
        return true;
    }

    /**
     * 設定値チェック（個別チェック）
     * @param list 検索用リスト
     * @param dao チェック対象のDB値
     * @return true:値OK
     *         false:値NG
     */
    public abstract boolean validate(ArrayList<Object> list, DaoBase dao);

    /**
     * 設定値チェック（一覧チェック）
     * @param deviceList チェック対象のDB値一覧
     * @throws ViewerException 値NG
     */
    public abstract void validateAll(ArrayList<DaoBase> deviceList) throws ViewerException;
}
