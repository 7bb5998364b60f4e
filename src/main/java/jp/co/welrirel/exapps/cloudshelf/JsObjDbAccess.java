/*
 * Exposes database reads and writes to JavaScript: every public method carries
 * @JavascriptInterface, takes and returns only strings or primitives, and forwards to a
 * DbWebAccessUtil static method. Methods that take a tableUri use the ContentResolver saved at
 * construction, while the others pass the Context. Each one catches only JSONException, prints its
 * stack trace and returns a failure value: -1, false or null. Any other exception from the helper
 * reaches the caller.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.ContentResolver;
import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

public class JsObjDbAccess {

    private static final String LOG_TAG = "JsObjDBAccessUtil";

    private Context      context = null;
    /**
     * This resolver is fetched once in the constructor and shared by updateValue, isRegistered,
     * storeEntry and updateFields.
     */
    private ContentResolver resolver;
    
    /**
     * The context must not be null, because getContentResolver is called on it at once.
     */
    public JsObjDbAccess(Context context){
    	this.context = context;
    	this.resolver = context.getContentResolver();
    }
 
    
    //DBデータ更新
    //例外発生時は-1
    @JavascriptInterface
    public int updateValue(String tableUri, String selection, String selectionArgs){
    	
    	// Returns the int from DbWebAccessUtil.deleteValues as it is. Only a JSONException turns
    	// it into -1, so the initial 0 is never returned.
    	int result = 0;
        try {
        	
			result = DbWebAccessUtil.deleteValues(resolver,tableUri, selection, selectionArgs);
			
		} catch (JSONException e) {
			
			result = -1;
			e.printStackTrace();
		}
		return result;
    }

    //書籍情報取得
    @JavascriptInterface
    public String getBookInfo(String bookid){
    	
    	// The same pattern holds for the other String getters: the helper's result is converted
    	// with toString, or null is returned on JSONException. The "" start value is always
    	// overwritten.
    	String result = "";
    	
		try {
			
			// The result of deleteContents is passed on untouched, apart from the toString
			// conversion.
			result = DbWebAccessUtil.deleteContents(context,bookid).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		return result;
    }

   
    //作者-書籍リスト取得
    @JavascriptInterface
    public String getShelfList(){
    	
    	String result = "";
        
		try {
			
			result = DbWebAccessUtil.getAuthorList(context).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
    }
    
    //詳細ページ
    @JavascriptInterface
    public String getItemDetail(String bookData){
    	
    	String result = "";
    	
		try {
			
			result = DbWebAccessUtil.getBookDetailInfo(context,bookData).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
    }
    
    //個別データ取得
    @JavascriptInterface
    public String getItemField(String mode, String parameter){
    	
    	String result = "";
        
		
		try {
			
			// The mode and parameter strings go to getBookList without any checking here.
			result = DbWebAccessUtil.getBookList(context,mode,parameter).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}

		return result;
    }
    
    //履歴タイトル取得
    @JavascriptInterface
    public String getItemTitle(String bookid){
    	
    	String result = "";
        
		try {
			
			result = DbWebAccessUtil.getBookmarkMarkerList(context,bookid).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
    }
    
    @JavascriptInterface
    public String getAllItems(){

    	String result = "";
        
		try {
			
			result = DbWebAccessUtil.getLocalContents(context).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
    }
    
    @JavascriptInterface
    public String getStatus(){
 
    	String result = "";
        
		
		try {
			
			result = DbWebAccessUtil.getTagList(context).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}

		return result;
    }
    
    //テーブル特定して登録
    @JavascriptInterface
    public boolean isRegistered(String tableUri, String json){
    	
    	// The boolean comes straight from insertValues, so false may mean either the helper's own
    	// result or a JSONException from parsing json.
    	boolean result = true;
        
		try {
			
			result = DbWebAccessUtil.insertValues(resolver,tableUri, json);
			
		} catch (JSONException e) {
			
			result = false;
			e.printStackTrace();
		}

	
    	return result;
        }
    
    
    //テーブル検索
    @JavascriptInterface
    public String storeEntry(String tableUri, String projection, String selection,
            				String  selectionArgs, String sortOrder){
 
    	String result = "";
        
		
		try {
			
			// queryValues already returns a String, so no toString is applied here, unlike the
			// Context-based getters.
			result = DbWebAccessUtil.queryValues(resolver,tableUri,projection,selection,selectionArgs,sortOrder);
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}

		return result;
  
    }
    
    @JavascriptInterface
    public String getEntry(String flag, String contentIds){
    	
   		
    	String result = "";
        
		
		try {
			
			// getEntry and findEntry take the same arguments but forward to setFavorite and
			// setSecret respectively.
			result = DbWebAccessUtil.setFavorite(context,flag,contentIds).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
      
    }
    
    @JavascriptInterface
    public String findEntry(String flag, String contentIds){
  
    	String result = "";
        
		
		try {
			
			result = DbWebAccessUtil.setSecret(context,flag,contentIds).toString();
			
		} catch (JSONException e) {
			
			result = null;
			e.printStackTrace();
		}
		
		return result;
    }
    
    
    //テーブル特定してDB更新
    //例外発生時は-1
    @JavascriptInterface
    public int updateFields(String tableUri, String json, String selection, String selectionArgs){
    	
    	// Same -1-on-JSONException convention as updateValue, but this one forwards to
    	// updateValues with json as an extra argument.
    	int result = 0;
        
		try {
			
			result = DbWebAccessUtil.updateValues(resolver,tableUri,json,selection,selectionArgs);
			
		} catch (JSONException e) {
			
			result = -1;
			e.printStackTrace();
		}
    	return result;
    }

}
