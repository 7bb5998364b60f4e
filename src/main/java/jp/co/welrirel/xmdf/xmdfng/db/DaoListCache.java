/*
 * Holds lists of DAO rows in a map keyed by string; a key never stored gives null, and storing a
 * key again replaces its list.
 */
package jp.co.welrirel.xmdf.xmdfng.db;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoBase;

public class DaoListCache {
    HashMap<String,ArrayList<DaoBase>> cache =new HashMap<String,ArrayList<DaoBase>>();

    public ArrayList<DaoBase> getDaoList(String key){
        return cache.get(key);
    }

    public void putDaoList(String key,ArrayList<DaoBase> dataList){
        cache.put(key,dataList);
    }
}
