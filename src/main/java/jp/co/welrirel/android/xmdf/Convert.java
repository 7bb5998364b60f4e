/*
 * Converts between bookmark objects and bookmark strings. bookMarkToString writes either an "&"
 * offset form or a "PG" form built from the hex digits of the flow number. stringToBookMark
 * rejects empty input and hands the text to searchingString, which picks one of five string forms
 * and fills a BookMark using string2hex and the digit checks. convToNotPGBIMG turns a "PGBIMG#"
 * page string into a one-based page number. The compiled patterns are static and shared by every
 * call, and no other state is kept.
 */
package jp.co.welrirel.android.xmdf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * しおりの変換<br>
 * PGBIMG型、PG型の変換及びNODE名など、しおり情報及びしおり文字列(String)の変換を行う 
 */
public class Convert {

    /** 流し番号下限値 */
    private static final long FLOW_ID_MIN = 0x00000000;
    /** 流し番号上限値 */
    private static final long FLOW_ID_MAX = 0x7A7A7A7A;
    /** しおり文字列オフセット下限値 */
    private static final int OFFSET_MIN   = 0;
    /** PGBIMG型しおりの流し番号 */
    private static final int  PGBIMG_BOOKMARK_FLOWID = 0x42494D47;

    /** PGBIMG型しおり文字列判定用 */
    private static final String STR_PGBIMG_SHARP = "PGBIMG#";
    /** しおり文字列判定用 */
    private static final String MARK_TEST = "&";
    /** PG型しおり用:/ */
    private static final String MARK_SLASH_CR = "/CR";
    /** しおり文字列分離用 */
    private static final String MARK_SHARP = "#";
    /** しおり文字列分離用 */
    private static final String MARK_PERCENT = "%";

    /**
     * Replacement that keeps only the first capture group, so replaceAll turns each "PG" plus four
     * alphanumerics into just those four characters and leaves the rest of the text, e.g.
     * "PG0046#1234" becomes "0046#1234".
     */
    private static final String STRING_MATCHES = "$1";

    /** パターン */
    private static Pattern mPattern = Pattern.compile("PG([0-9a-zA-Z]{4})");

    /**
     * Because of "*", an empty string also matches, so isDigitsOnly("") is true; callers that need
     * at least one digit test isEmpty first.
     */
    private static Pattern mDigitpattern = Pattern.compile("^[0-9]*$");

    /**
     * "\W" is any character other than a letter, digit or underscore; one such character anywhere
     * in a part makes isSpecial report it.
     */
    private static Pattern mSpecialpattern = Pattern.compile("\\W");

    /**
     *
     * BookMark情報をしおり文字列に変換する
     * @param bookmark BookMark情報
     * @return
     * IllegalArgumentExceptionが投げられた場合は、nullを返す
     * BookMark情報が流し番号だけの場合は”&12345”，流し番号と文字位置の場合は “PG46494C45#12345”のような形式の文字列を返す。
     *
     */
    public static String bookMarkToString(BookMark bookmark)
    {
        try
        {
            long   flow_id  = bookmark.getFlowID();
            long   offset   = bookmark.getOffset();
            ArgumentCheck ins = ArgumentCheck.getInstance();

            // A failed range check throws IllegalArgumentException, which the catch below turns
            // into null; the offset may use the full unsigned 32-bit range.
            ins.check(FLOW_ID_MIN, FLOW_ID_MAX, flow_id);
            ins.check(Convert.FLOW_ID_MIN, 0xffffffffl, offset);

            // A flow number of 0 means only a byte offset is kept, giving the "&" form, e.g.
            // offset 500 gives "&500".
            if (0 == flow_id)
            {
                return String.format("%s%s", MARK_TEST, Long.toString(offset));
            }
            // The hex digits of the flow number are read back in pairs, each pair becoming one
            // character with that code, e.g. 0x4142 gives "4142" and two chars with codes 0x41 and
            // 0x42; since toString drops leading zeros, an odd digit count such as 0x1234567 makes
            // hex2string return null.
            String str = Convert.hex2string(Long.toString(flow_id, 16));

            if (null == str)
            {
                return null;
            }
            // Result is "PG", the decoded characters, "#" and the decimal offset.
            return String.format("%s%s%s%s", "PG", str, "#", Long.toString(offset));
        } catch (IllegalArgumentException e) {
            /* BookMark情報が不正のため変換失敗 */
            return null;
        }
    }

    /**
     * PGBIMG型を含むページ番号を変替える。
     * "PGBIMG#"がある場合は、それを除いた数値に１を加算する。PGBIMG型でない場合は引数を変換せずにそのまま返す
     * @param flowId 指定されたページ番号
     * @return PGBIMG型を含まないページ番号
     */
    public static String convToNotPGBIMG(String flowId)
    {
        String parText = flowId;
        // Example: "PGBIMG#4" gives "5"; an empty or non-numeric tail leaves parNum at 0 and gives
        // "1"; strings without the prefix come back unchanged.
        if (flowId.startsWith(STR_PGBIMG_SHARP))
        {
            String checkText = flowId.substring(STR_PGBIMG_SHARP.length());
            long parNum = 0;

            if (isDigitsOnly(checkText)) {
                parNum = Long.parseLong(checkText);
            }
            parText = String.valueOf(parNum+1);
        }
        return parText;
    }

    /**
     * 16進数文字列を文字列に変換
     * @param hexstr 16進数文字列
     * @return 変換文字列
     */
    private static String hex2string(String hexstr) {  
        int i =0;
        int len = hexstr.length();
        int len2 = 0;

        // Empty input and odd lengths return null because every output character needs two hex
        // digits.
        if (isEmpty(hexstr)) {
            return  null;
        } else if (0 != len % 2) {
            return  null;
        }

        len2 = len / 2;
        StringBuffer str = new StringBuffer(len);  
        for(i =0; i < len2; i++) { 
            char hex = 0;
            String hexTemp = null;
            Long longhex = (long) 0;
            // Each pair is parsed as a hex number from 0 to 255 and cast to char.
            hexTemp = "0x" + hexstr.substring(i * 2, i * 2 + 2);
            longhex = Long.decode(hexTemp);
            hex = (char) Integer.parseInt(String.valueOf(longhex));
            str.append(hex);  
        }  
        return str.toString();  
    }

    /**
     * 文字列が数字のみの場合はtrue
     * @param string 文字列
     * @return ture/false
     */
    private static boolean isDigitsOnly(String string) {
        Matcher m = mDigitpattern.matcher(string);
        if(m.find()){
            return true;
        }
        return false;
    }

    /**
     * 文字列が空の場合はtrue
     * @param str 文字列
     * @return true/false
     */
    private static boolean isEmpty(CharSequence str) {
        if ((str == null) || (str.length() == 0))
            return true;
        return false;
    }

    /**
     * 文字分割した配列内に数字、文字列以外の文字が存在した場合、しくは入っている場合はtrue
     * @param string String配列
     * @return 存在した場合：true
     */
    private static boolean isSpecial(String[] string) {
        int len = 0;
        len = string.length;

        // The isEmpty test catches empty parts, e.g. "#1234" splits into "" and "1234".
        for (int i = 0; i != len; i++) {
            Matcher m = mSpecialpattern.matcher(string[i]);
            if(m.find() || isEmpty(string[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * 検索された文字列を以下のパターンに基づきBookMarkへ変換する。<br>
     * PG0046:アドレスモード<br>
     * PG0046#1234:JISX4051アドレスモード<br>
     * PG0046/CR0002:T-STAR-Address<br>
     * %12346:ブロックナンバー<br>
     * &1234:SJISバイナリアドレス<br>
     * 1234:PGBIMG型のページ番号<br>
     * @param string 文字列
     * @return BookMark情報
     */
    private static BookMark searchingString(String string)
    {
        // find is not anchored, so "PG" plus four alphanumerics anywhere in the string selects
        // this branch before the "%", "&" and digits-only checks.
        Matcher matcher = mPattern.matcher(string);
        if( matcher.find()){
            String searchStr = null;
            String[] splitStr = null;
            String spiltflag1 = MARK_SLASH_CR;
            String spiltflag2 = MARK_SHARP;
            int idx = 0;
            int idx2 = 0;

            BookMark bookmark = new BookMark();
            searchStr = matcher.replaceAll(STRING_MATCHES);

            idx = searchStr.indexOf(spiltflag1);
            idx2 = searchStr.indexOf(spiltflag2);

            // When both "#" and "/CR" appear, the "#" form is taken.
            if (idx != -1 || idx2 != -1) {
                /*JISX4051アドレスモード*/
                if (idx2 != -1){
                    // Example: "0046#1234" splits into "0046" and "1234"; the first becomes the
                    // flow number through string2hex and the second the offset, while any other
                    // part count, an empty part or a non-word character returns null.
                    splitStr = searchStr.split(spiltflag2);
                    if(isSpecial(splitStr) || splitStr.length != 2){
                        splitStr = null;
                        return null;
                    }  
                    bookmark.setFlowID(string2hex(splitStr[0]));
                    if (isDigitsOnly(splitStr[1])){
                        bookmark.setOffset(Long.parseLong(splitStr[1]));
                    }else{
                        splitStr = null;
                        return null;
                    }
                    splitStr = null;
                }
                else if (idx != -1) {
                    /*T-STAR-Address*/
                    splitStr = searchStr.split(spiltflag1);
                    // Example: "0046/CR0002" splits on "/CR" into "0046" and "0002", which become
                    // the flow number and the character id, both through string2hex.
                    if(isSpecial(splitStr) || splitStr.length != 2){
                        splitStr = null;
                        return null;
                    }
                    bookmark.setFlowID(string2hex(splitStr[0]));
                    bookmark.setCharID(string2hex(splitStr[1]));
                    splitStr = null;
                }
            }
            else
            {
                /*アドレスモード*/
                bookmark.setFlowID(string2hex(searchStr));
            }
            // In the plain form the whole replaced text goes through string2hex, so any characters
            // around the match are folded into the flow number too.
            return  bookmark;
        }
        else if (string.indexOf(MARK_PERCENT) == 0)
        {
            /*ブロックモード:%******** */
            BookMark bookmark = new BookMark();
            String blockstr = string.substring(1);

            // Example: "%12346" sets block number 12346; a bare "%" or a non-digit tail returns
            // null.
            if (!isEmpty(blockstr) && isDigitsOnly(blockstr)){
                bookmark.setBlockNo(Integer.parseInt(blockstr));
            } else {
                return null;
            }
            return  bookmark;
        }
        else if (string.indexOf(MARK_TEST) == 0)
        {
            /*SJISアドレスモード:&******** */
            BookMark bookmark = new BookMark();
            String setoffset = string.substring(1);

            // Example: "&1234" sets only the offset 1234; a bare "&" or a non-digit tail returns
            // null.
            if (!isEmpty(setoffset) && isDigitsOnly(setoffset)){
                bookmark.setOffset(Long.parseLong(setoffset));
            } else {
                return null;
            }

            return  bookmark;
        }
        else
        {
            if (isDigitsOnly(string)) {
                BookMark bookmark = new BookMark();
                // A bare number is a one-based page in the PGBIMG flow and is stored as a
                // zero-based offset: "1234" gives 1233, and "0" would give -1, so it is clamped to
                // OFFSET_MIN.
                bookmark.setFlowID(PGBIMG_BOOKMARK_FLOWID);

                long page = Long.parseLong(string);
                page--;
                if (0 <= page) {
                    bookmark.setOffset(page);
                }
                else
                {
                    bookmark.setOffset(OFFSET_MIN);
                }
                return bookmark;
            }
        }
        // Text matching none of the forms, such as "abc", yields null.
        return null;
    }

    /**
     * 文字列をlong型の16進数に変換
     * @param s 文字列
     * @return 変換文字列
     */
    private static long string2hex(String s)
    {
        // Each character code is appended in hex and the whole is read as one number, e.g. codes
        // 0x41 and 0x42 give "4142" and so 0x4142; a code below 0x10 adds a single digit, and more
        // than 16 digits exceed parseLong and throw NumberFormatException.
        StringBuilder sb = new StringBuilder();
        int si = s.length();
        int i = 0;
        for (i = 0; i != si; i++)
        {
            int         ichar = s.charAt(i); 
            sb.append(Integer.toHexString(ichar));
        }
        return Long.parseLong(sb.toString(), 16);
     }

    /**
     * 文字列をしおり情報に変換する
     * @param mark_str 文字列
     * @return BookMark形式（null: 変換失敗）
     */
    public static BookMark stringToBookMark(String mark_str){
        /* 文字列が空かどうかの判定 */
        if (isEmpty(mark_str)) {
            return null;
        }

        // Parsing may throw NumberFormatException for oversized digits; only empty input returns
        // null here.
        return searchingString(mark_str);
    }
}
