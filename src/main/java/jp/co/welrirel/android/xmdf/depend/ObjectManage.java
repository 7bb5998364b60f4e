/*
 * Stores objects under int IDs counting up from 1 and keys the map by the decimal string of each
 * ID.
 */
package jp.co.welrirel.android.xmdf.depend;

import java.util.HashMap;

public class ObjectManage<T>{
    private HashMap<String, T> mHashMap = null;
    private int mID = 0;

    public ObjectManage(){
        mHashMap = new HashMap<String, T>();
    }

    /**
     * オブジェクトを登録
     * @param value 登録するオブジェクト
     * @return 登録したオブジェクトを識別するID
     */
    public int setObject(T value){
        // The counter only grows, so a deleted ID is never handed out again.
        mID++;
        mHashMap.put(Integer.toString(mID), value);
        return mID;
    }

    /**
     * オブジェクトを取得
     * @param key IDを渡すことで、対応したオブジェクトを返す
     * @return IDに対応したオブジェクト
     */
    public T getObject(int key){
        return mHashMap.get(Integer.toString(key));
    }

    /**
     * オブジェクトを削除
     * @param key IDを渡すことで、対応している情報を削除
     */
    public void deleteObject(int key){
        // An unknown ID is ignored.
        if(mHashMap.containsKey(Integer.toString(key))){
            mHashMap.remove(Integer.toString(key));
        }
    }
}
