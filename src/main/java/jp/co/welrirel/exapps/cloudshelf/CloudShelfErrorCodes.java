/*
 * Maps a server or app error code to a two-string dialog text, with the title at index 0 and the
 * message at index 1, both loaded from string resources through the given Context. A code may
 * carry a suffix after an underscore at index 5. getErrorMessages strips that suffix, picks title
 * and message in one if/else chain on the bare code, then appends "(code)" and the suffix to the
 * message. The CODE_ constants are the values the chain compares against. For three codes it calls
 * runGarbageCollection before building the message.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;

import jp.co.welrirel.util.R;

/**
 * エラーコードユーティリティクラスです。
 */
public class CloudShelfErrorCodes {
    
    /** B0883 */
    public static final String CODE_B0883       = "B0883";
    /** B1011 */
    public static final String CODE_B1011       = "B1011";
    /** B0891 */
    public static final String CODE_B0891       = "B0891";
    /** B1012 */
    public static final String CODE_B1012       = "B1012";
    /** B0892 */
    public static final String CODE_B0892       = "B0892";
    /** B1013 */
    public static final String CODE_B1013       = "B1013";
    /** B0893 */
    public static final String CODE_B0893       = "B0893";
    /** B1014 */
    public static final String CODE_B1014       = "B1014";
    /** B0901 */
    public static final String CODE_B0901       = "B0901";
    /** B1015 */
    public static final String CODE_B1015       = "B1015";
    /** B0902 */
    public static final String CODE_B0902       = "B0902";
    /** B1016 */
    public static final String CODE_B1016       = "B1016";
    /** B0911 */
    public static final String CODE_B0911       = "B0911";
    /** B1017 */
    public static final String CODE_B1017       = "B1017";
    /** B0912 */
    public static final String CODE_B0912       = "B0912";
    /** B1100 */
    public static final String CODE_B1100       = "B1100";
    /** B0913 */
    public static final String CODE_B0913       = "B0913";
    /** B1200 */
    public static final String CODE_B1200       = "B1200";
    /** B0914 */
    public static final String CODE_B0914       = "B0914";
    /** B2000 */
    public static final String CODE_B2000       = "B2000";
    /** B0921 */
    public static final String CODE_B0921       = "B0921";
    /** B2401 */
    public static final String CODE_B2401       = "B2401";
    /** B0922 */
    public static final String CODE_B0922       = "B0922";
    /** B2403 */
    public static final String CODE_B2403       = "B2403";
    /** B0923 */
    public static final String CODE_B0923       = "B0923";
    /** B2404 */
    public static final String CODE_B2404       = "B2404";
    /** B0924 */
    public static final String CODE_B0924       = "B0924";
    /** B2498 */
    public static final String CODE_B2498       = "B2498";
    /** B0931 */
    public static final String CODE_B0931       = "B0931";
    /** B2499 */
    public static final String CODE_B2499       = "B2499";
    /** B0932 */
    public static final String CODE_B0932       = "B0932";
    /** B2500 */
    public static final String CODE_B2500       = "B2500";
    /** B0933 */
    public static final String CODE_B0933       = "B0933";
    /** B3001 */
    public static final String CODE_B3001       = "B3001";
    /** B0934 */
    public static final String CODE_B0934       = "B0934";
    /** B3002 */
    public static final String CODE_B3002       = "B3002";
    /** B0941 */
    public static final String CODE_B0941       = "B0941";
    /** B3003 */
    public static final String CODE_B3003       = "B3003";
    /** B0942 */
    public static final String CODE_B0942       = "B0942";
    /** B3004 */
    public static final String CODE_B3004       = "B3004";
    /** B0943 */
    public static final String CODE_B0943       = "B0943";
    /** B3005 */
    public static final String CODE_B3005       = "B3005";
    /** B0944 */
    public static final String CODE_B0944       = "B0944";
    /** B3006 */
    public static final String CODE_B3006       = "B3006";
    /** B0951 */
    public static final String CODE_B0951       = "B0951";
    /** B3011 */
    public static final String CODE_B3011       = "B3011";
    /** B0952 */
    public static final String CODE_B0952       = "B0952";
    /** B3100 */
    public static final String CODE_B3100       = "B3100";
    /** B0953 */
    public static final String CODE_B0953       = "B0953";
    /** B3101 */
    public static final String CODE_B3101       = "B3101";
    /** B0954 */
    public static final String CODE_B0954       = "B0954";
    /** B3102 */
    public static final String CODE_B3102       = "B3102";
    /** B0000 */
    public static final String CODE_B0000       = "B0000";
    /** B0961 */
    public static final String CODE_B0961       = "B0961";
    /** B3103 */
    public static final String CODE_B3103       = "B3103";
    /** B0001 */
    public static final String CODE_B0001       = "B0001";
    /** B0962 */
    public static final String CODE_B0962       = "B0962";
    /** B3104 */
    public static final String CODE_B3104       = "B3104";
    /** B0002 */
    public static final String CODE_B0002       = "B0002";
    /** B0963 */
    public static final String CODE_B0963       = "B0963";
    /** B3105 */
    public static final String CODE_B3105       = "B3105";
    /** B0003 */
    public static final String CODE_B0003       = "B0003";
    /** B0964 */
    public static final String CODE_B0964       = "B0964";
    /** B3106 */
    public static final String CODE_B3106       = "B3106";
    /** B0004 */
    public static final String CODE_B0004       = "B0004";
    /** B0971 */
    public static final String CODE_B0971       = "B0971";
    /** B3109 */
    public static final String CODE_B3109       = "B3109";
    /** B0005 */
    public static final String CODE_B0005       = "B0005";
    /** B0972 */
    public static final String CODE_B0972       = "B0972";
    /** B3110 */
    public static final String CODE_B3110       = "B3110";
    /** B0006 */
    public static final String CODE_B0006       = "B0006";
    /** B0973 */
    public static final String CODE_B0973       = "B0973";
    /** B3111 */
    public static final String CODE_B3111       = "B3111";
    /** B0007 */
    public static final String CODE_B0007       = "B0007";
    /** B0974 */
    public static final String CODE_B0974       = "B0974";
    /** B3112 */
    public static final String CODE_B3112       = "B3112";
    /** B0008 */
    public static final String CODE_B0008       = "B0008";
    /** B0981 */
    public static final String CODE_B0981       = "B0981";
    /** B0009 */
    public static final String CODE_B0009       = "B0009";
    /** B0982 */
    public static final String CODE_B0982       = "B0982";
    /** B0010 */
    public static final String CODE_B0010       = "B0010";
    /** B0983 */
    public static final String CODE_B0983       = "B0983";
    /** B0011 */
    public static final String CODE_B0011       = "B0011";
    /** B0984 */
    public static final String CODE_B0984       = "B0984";
    /** B0012 */
    public static final String CODE_B0012       = "B0012";
    /** B0991 */
    public static final String CODE_B0991       = "B0991";
    /** B0013 */
    public static final String CODE_B0013       = "B0013";
    /** B0992 */
    public static final String CODE_B0992       = "B0992";
    /** B0014 */
    public static final String CODE_B0014       = "B0014";
    /** B0993 */
    public static final String CODE_B0993       = "B0993";
    /** B0015 */
    public static final String CODE_B0015       = "B0015";
    /** B0994 */
    public static final String CODE_B0994       = "B0994";
    /** B0016 */
    public static final String CODE_B0016       = "B0016";
    /** B1001 */
    public static final String CODE_B1001       = "B1001";
    /** B0099 */
    public static final String CODE_B0099       = "B0099";
    /** B1002 */
    public static final String CODE_B1002       = "B1002";
    /** B0861 */
    public static final String CODE_B0861       = "B0861";
    /** B1003 */
    public static final String CODE_B1003       = "B1003";
    /** B0862 */
    public static final String CODE_B0862       = "B0862";
    /** B1004 */
    public static final String CODE_B1004       = "B1004";
    /** B0863 */
    public static final String CODE_B0863       = "B0863";
    /** B1005 */
    public static final String CODE_B1005       = "B1005";
    /** B0871 */
    public static final String CODE_B0871       = "B0871";
    /** B1006 */
    public static final String CODE_B1006       = "B1006";
    /** B0872 */
    public static final String CODE_B0872       = "B0872";
    /** B1007 */
    public static final String CODE_B1007       = "B1007";
    /** B0873 */
    public static final String CODE_B0873       = "B0873";
    /** B1008 */
    public static final String CODE_B1008       = "B1008";
    /** B0881 */
    public static final String CODE_B0881       = "B0881";
    /** B1009 */
    public static final String CODE_B1009       = "B1009";
    /** B0882 */
    public static final String CODE_B0882       = "B0882";
    /** B1010 */
    public static final String CODE_B1010       = "B1010";
    
    /**
     * エラーメッセージを生成します。
     * 
     * @param context
     *            コンテキスト
     * @param code
     *            エラーコード
     * @return タイトルとメッセージの配列
     */
    public static String[] getErrorMessages(Context context, String code) {
        
        // Index 0 holds the title and index 1 the message. Every code starts with title
        // SCL_ID_U0001, and only the B0011, B0012 and B0014 branches below replace it.
        String[] errorMessages = new String[2];
        // win表示メインテキスト
        errorMessages[0] = context.getResources().getString(R.string.SCL_ID_U0001);
        
        //ダイナミックエラー追加対応
        String strAdding = "";
        // A code with an underscore at index 5 carries a suffix. For "B0007_3", strAdding becomes
        // "_3" (the underscore is kept) and code becomes "B0007", so the tests below see only the
        // five-character code. A null code throws NullPointerException here. An underscore at any
        // other index, as in "B07_1", leaves the code whole, and it then matches no branch.
        if(code.indexOf('_') == 5){
        	strAdding = code.substring(5);
        	code = code.substring(0, 5);
        }

        // メッセージ
        if (code.equals(CODE_B0001) 
                        || code.equals(CODE_B0003)
                        || code.equals(CODE_B0005)
                        || code.equals(CODE_B0004)
                ) {

            // These four codes share message SCL_ID_E0005, the same text used by the
            // garbage-collection branch and by the final else.
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0005);
        } else if (code.equals(CODE_B0006)) {
            
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0006);
            
        } else if (code.equals(CODE_B0007) 
                        || code.equals(CODE_B2000) 
                        || code.equals(CODE_B2404) 
                        || code.equals(CODE_B2500) 
                        || code.equals(CODE_B1003)
                        || code.equals(CODE_B1004) 
                        || code.equals(CODE_B1005) 
                        || code.equals(CODE_B1006)
                        || code.equals(CODE_B1012) 
                        || code.equals(CODE_B1013) 
                        || code.equals(CODE_B1014) 
                        || code.equals(CODE_B1015) 
                        || code.equals(CODE_B1016) 
                        || code.equals(CODE_B1017)
                        || code.equals(CODE_B1100)      ) {
            
            // This is the largest group: fifteen codes, spread over the B0xxx, B1xxx and B2xxx
            // ranges, all show message SCL_ID_E0007 under the default title.
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0007);
            
        } else if (code.equals(CODE_B0008)
                        || code.equals(CODE_B2401)
                        || code.equals(CODE_B2403)
                        || code.equals(CODE_B2498)
                        ) {
            
            // B0008 and three B24xx codes share message SCL_ID_E0008.
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0008);
            
        } else if (code.equals(CODE_B0016) || code.equals(CODE_B0099) || code.equals(CODE_B3011)) {
            
            // Only B0016, B0099 and B3011 call runGarbageCollection, and they do it before the
            // message is read. The text shown is still E0005, so the user sees no difference from
            // the first group.
            runGarbageCollection();
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0005);
            
        } else if (code.equals(CODE_B0002)) {

        	// B0002 is the only code mapped to SCL_ID_E0002.
        	errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0002);
        
        } else if (   code.equals(CODE_B1007)
        		   || code.equals(CODE_B1008)
        		   || code.equals(CODE_B1009)
        		   || code.equals(CODE_B1010)
        		   || code.equals(CODE_B1011) ) {
        	// Codes B1007 to B1011 share SCL_ID_E0010, while B1012 to B1017 go to E0007 above.
        	errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0010);
        }else if (code.equals(CODE_B2499)) {
        	errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0011);
        }else if (code.equals(CODE_B0011)) {
        	// B0011 is the only code that sets title U0007, and it is also the code whose "(code)"
        	// tag is left off further down.
        	errorMessages[0] = context.getResources().getString(R.string.SCL_ID_U0007);
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0012);

        } else if (code.equals(CODE_B0012)) {
           	// B0012 pairs title U0004 with message E0001, both different from the defaults.
           	errorMessages[0] = context.getResources().getString(R.string.SCL_ID_U0004);
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0001);
            		
        }else if (code.equals(CODE_B0014)) {
          	// B0014 pairs title U0002 with message E0003.
          	errorMessages[0] = context.getResources().getString(R.string.SCL_ID_U0002);
           	errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0003);

        } else{

            // Every code no branch tests lands here with message E0005 and title U0001. This
            // includes declared constants such as B0883 or B3100, and any unknown string.
            errorMessages[1] = context.getResources().getString(R.string.SCL_ID_E0005);
        }
        
        
        //ダイナミックエラー表示---------------------
        if(!code.equals("B0011")){
        //codeがB0011でなければエラーコード表示する
        	errorMessages[1] += "(" + code + ")";
        }
        // The suffix goes after the code tag. "B0007_3" ends as the E0007 text followed by
        // "(B0007)_3". For "B0011_3" only "_3" is added, because the "B0011" literal above equals
        // CODE_B0011 and skips the tag. With no suffix, strAdding is "" and the message is left as
        // it is.
        errorMessages[1] += strAdding;
        //---------------------------

        return errorMessages;
    }
    
    
    /**
     * GC実行
     */
    public static void runGarbageCollection (){
        // System.gc only asks the runtime for a collection. The runtime may ignore the request,
        // and the call does not promise that memory is freed before it returns.
        System.gc();
    }
    
}
