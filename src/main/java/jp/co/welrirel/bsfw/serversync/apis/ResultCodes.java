/*
 * Defines integer result, error, status, scale and detail codes and turns them into five-digit
 * composite codes. composeCode is the entry point: 0 stays 0, codes of 10000 and up only gain a
 * scale, and smaller codes get a base of 50000, 60000 or 70000 from toLegacyCode or
 * toLegacyRangeCode, plus their own digits and the scale. rangeBaseCode then reduces a code to a
 * base for its ten-thousand band, and offsetCode shifts a code by 55000. Every member is static,
 * and the class holds no state beyond its constants.
 */
package jp.co.welrirel.bsfw.serversync.apis;

public class ResultCodes {
    /**
     * Chooses the base for codes of 100 or less, including every negative, and for codes 1000 to
     * 9999. Only 0 and the eight listed negative codes have a base of their own; every other value
     * falls to 70000. So -401 gives 50000, while -400 and 5 give 70000.
     */
    private static int toLegacyCode(int resultCode) {
        switch (resultCode) {
            case STATUS_0:
                return 0;
            case ERROR_NEG_401:
            case ERROR_NEG_411:
            case ERROR_NEG_412:
            case ERROR_NEG_413:
            case ERROR_NEG_414:
            case ERROR_NEG_431:
            case ERROR_NEG_703:
            case ERROR_NEG_704:
                return 50000;
            default:
                return 70000;
        }
    }

    private static int toLegacyRangeCode(int resultCode) {
        // All three of the first bands return 70000, so any code below 300, negatives included,
        // gets the default base.
        if (resultCode <= 100) {
            return 70000;
        }
        if (resultCode < 200) {
            return 70000;
        }
        if (resultCode < 300) {
            return 70000;
        }
        if (resultCode < 400) {
            // The code is 300 to 399 here, so the remainder is its last two digits: only 307 gives
            // 60000, and only 306 gives 50000.
            int remainder = resultCode % 300;
            if (remainder == 7) {
                return 60000;
            }
            return remainder == 6 ? 50000 : 70000;
        } else if (resultCode < 500 && resultCode % 400 == 7) {
            return 60000;
        } else {
            return 70000;
        }
    }

    /**
     * Reduces a code to a base by its ten-thousand band: the 10000s give 110, the 20000s 220, and
     * each later band adds 10, up to 280 for the 80000s. Negatives, codes below 10000 and codes of
     * 90000 or more all give 0. For example, 51401 lies in the 50000s and gives 250.
     */
    public static int rangeBaseCode(int resultCode) {
        if (resultCode < 10000) {
            return 0;
        }
        if (resultCode < 20000) {
            return 110;
        }
        if (resultCode < 30000) {
            return 220;
        }
        if (resultCode < 40000) {
            return 230;
        }
        if (resultCode < 50000) {
            return 240;
        }
        if (resultCode < 60000) {
            return 250;
        }
        if (resultCode < 70000) {
            return 260;
        }
        if (resultCode < 80000) {
            return 270;
        }
        // A result of 0 does not tell the caller whether the code was too small or too large.
        return resultCode < 90000 ? 280 : 0;
    }

    /**
     * Adds a fixed 55000 with no range check: 401 becomes 55401 and -401 becomes 54599. Because
     * int addition wraps, codes above Integer.MAX_VALUE - 55000 come back negative.
     */
    public static int offsetCode(int resultCode) {
        return resultCode + 55000;
    }

    /**
     * Sums the code's digits, a base and a scale. composeCode(-401, 1000) takes base 50000 from
     * toLegacyCode, turns -401 into 401 and returns 401 + 50000 + 1000 = 51401. composeCode(307,
     * 3000) takes base 60000 from toLegacyRangeCode, keeps 7 and returns 63007.
     */
    public static int composeCode(int resultCode, int scaleCode) {
        // Any scale other than these four is reset to 0 and adds nothing, so composeCode(5, 1500)
        // gives 70005, the same as with scale 0.
        if (scaleCode != 1000 && scaleCode != 2000 && scaleCode != 3000 && scaleCode != 4000) {
            scaleCode = 0;
        }
        // 0 is returned before the scale is applied, so a zero code stays 0 at every scale.
        if (resultCode == 0) {
            return resultCode;
        }
        // Codes this large already count as composite: 30001 with scale 2000 gives 32001.
        if (resultCode >= 10000) {
            return resultCode + scaleCode;
        }
        int legacyResultCode;
        // Codes of 100 or less and codes 1000 to 9999 keep every digit, made positive. Codes 101
        // to 999 keep only their last two digits, because the hundreds digit has already chosen
        // the base.
        if (resultCode <= 100 || resultCode >= 1000) {
            legacyResultCode = toLegacyCode(resultCode);
            // Negation makes the sum add the magnitude, so -810 becomes 810; Integer.MIN_VALUE has
            // no positive int and stays negative.
            if (resultCode < 0) {
                resultCode *= -1;
            }
        } else {
            legacyResultCode = toLegacyRangeCode(resultCode);
            // 327 keeps 27 and, not being 306, 307 or 407, gets base 70000, so the result is 70027
            // plus the scale.
            resultCode %= 100;
        }
        // The largest sum here is 9999 + 70000 + 4000 = 83999, which rangeBaseCode places in the
        // 80000s rather than the 70000s.
        return resultCode + legacyResultCode + scaleCode;
    }

    /**
     * composeCode only adds the scale to codes of 10000 or more. Even the largest offset within a
     * band here, 5002 in 75002, plus the top scale 4000 stays below the next multiple of 10000. So
     * scaling any of these codes leaves its rangeBaseCode value unchanged.
     */
    public static final int RESULT_10000 = 10000;
    public static final int RESULT_10001 = 10001;
    public static final int RESULT_10002 = 10002;
    public static final int RESULT_10003 = 10003;
    public static final int RESULT_10004 = 10004;
    public static final int RESULT_10005 = 10005;
    public static final int RESULT_10006 = 10006;
    public static final int RESULT_10007 = 10007;
    public static final int RESULT_10008 = 10008;
    public static final int RESULT_10009 = 10009;
    public static final int RESULT_20001 = 20001;
    public static final int RESULT_20002 = 20002;
    public static final int RESULT_20003 = 20003;
    public static final int RESULT_20004 = 20004;
    public static final int RESULT_20005 = 20005;
    public static final int RESULT_20006 = 20006;
    public static final int RESULT_20007 = 20007;
    public static final int RESULT_20008 = 20008;
    public static final int RESULT_20009 = 20009;
    public static final int RESULT_20010 = 20010;
    public static final int RESULT_21002 = 21002;
    public static final int RESULT_21009 = 21009;
    public static final int RESULT_21001 = 21001;
    public static final int RESULT_30000 = 30000;
    public static final int RESULT_30001 = 30001;
    public static final int RESULT_30002 = 30002;
    public static final int RESULT_30003 = 30003;
    public static final int RESULT_30004 = 30004;
    public static final int RESULT_30005 = 30005;
    public static final int RESULT_30006 = 30006;
    public static final int RESULT_30007 = 30007;
    public static final int RESULT_30008 = 30008;
    public static final int RESULT_30009 = 30009;
    public static final int RESULT_30010 = 30010;
    public static final int RESULT_30011 = 30011;
    public static final int RESULT_30012 = 30012;
    public static final int RESULT_30013 = 30013;
    public static final int RESULT_30014 = 30014;
    public static final int RESULT_30015 = 30015;
    public static final int RESULT_30016 = 30016;
    public static final int RESULT_30017 = 30017;
    public static final int RESULT_31014 = 31014;
    public static final int RESULT_31001 = 31001;
    /**
     * Same value as RESULT_30000, so the two cannot both be case labels in one switch.
     */
    public static final int ALT_RESULT_30000 = 30000;
    /**
     * At 2000, this code lies in 1000 to 9999 and keeps every digit in composeCode:
     * composeCode(2000, 0) gives 72000.
     */
    public static final int ALT_RESULT_2000 = 2000;
    public static final int RESULT_40000 = 40000;
    public static final int RESULT_40001 = 40001;
    public static final int RESULT_40002 = 40002;
    public static final int RESULT_40003 = 40003;
    public static final int RESULT_40004 = 40004;
    public static final int RESULT_40005 = 40005;
    public static final int RESULT_40006 = 40006;
    public static final int RESULT_40007 = 40007;
    public static final int RESULT_50000 = 50000;
    public static final int RESULT_50001 = 50001;
    public static final int RESULT_50002 = 50002;
    public static final int RESULT_50003 = 50003;
    public static final int RESULT_50004 = 50004;
    public static final int RESULT_50005 = 50005;
    public static final int RESULT_50006 = 50006;
    public static final int RESULT_50007 = 50007;
    public static final int RESULT_50008 = 50008;
    public static final int RESULT_50009 = 50009;
    public static final int RESULT_50010 = 50010;
    public static final int RESULT_50011 = 50011;
    public static final int RESULT_50012 = 50012;
    public static final int RESULT_50013 = 50013;
    public static final int RESULT_50014 = 50014;
    public static final int RESULT_50015 = 50015;
    public static final int RESULT_50016 = 50016;
    public static final int RESULT_50017 = 50017;
    public static final int RESULT_50018 = 50018;
    public static final int RESULT_50019 = 50019;
    public static final int RESULT_50020 = 50020;
    public static final int RESULT_50021 = 50021;
    public static final int RESULT_50022 = 50022;
    public static final int RESULT_50023 = 50023;
    public static final int RESULT_50024 = 50024;
    public static final int RESULT_50025 = 50025;
    public static final int RESULT_51004 = 51004;
    public static final int RESULT_51011 = 51011;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int RESULT_60000 = 60000;
    public static final int RESULT_60001 = 60001;
    public static final int RESULT_61001 = 61001;
    public static final int RESULT_70000 = 70000;
    public static final int RESULT_70001 = 70001;
    public static final int RESULT_70002 = 70002;
    public static final int RESULT_70003 = 70003;
    public static final int RESULT_70005 = 70005;
    public static final int RESULT_70006 = 70006;
    public static final int RESULT_70007 = 70007;
    public static final int RESULT_70008 = 70008;
    public static final int RESULT_70009 = 70009;
    public static final int RESULT_70011 = 70011;
    public static final int RESULT_70012 = 70012;
    public static final int RESULT_70013 = 70013;
    public static final int RESULT_70014 = 70014;
    public static final int RESULT_70018 = 70018;
    public static final int RESULT_70020 = 70020;
    public static final int RESULT_70021 = 70021;
    public static final int RESULT_70022 = 70022;
    public static final int RESULT_70023 = 70023;
    public static final int RESULT_70024 = 70024;
    public static final int RESULT_70025 = 70025;
    public static final int RESULT_70026 = 70026;
    public static final int RESULT_70027 = 70027;
    public static final int RESULT_70029 = 70029;
    public static final int RESULT_70030 = 70030;
    public static final int RESULT_70031 = 70031;
    public static final int RESULT_70032 = 70032;
    public static final int RESULT_70033 = 70033;
    public static final int RESULT_70034 = 70034;
    public static final int RESULT_70035 = 70035;
    public static final int RESULT_70036 = 70036;
    public static final int RESULT_70037 = 70037;
    public static final int RESULT_70038 = 70038;
    public static final int RESULT_70039 = 70039;
    public static final int RESULT_70040 = 70040;
    public static final int RESULT_70100 = 70100;
    public static final int RESULT_70200 = 70200;
    public static final int RESULT_71005 = 71005;
    public static final int RESULT_71014 = 71014;
    public static final int RESULT_71008 = 71008;
    public static final int RESULT_71037 = 71037;
    public static final int RESULT_71027 = 71027;
    public static final int RESULT_71021 = 71021;
    public static final int RESULT_71041 = 71041;
    public static final int RESULT_75001 = 75001;
    public static final int RESULT_75002 = 75002;
    public static final int RESULT_80001 = 80001;
    public static final int RESULT_81001 = 81001;
    public static final int LIMIT_1000 = 1000;
    /**
     * All ERROR_NEG_ codes are negative, so composeCode sends them through toLegacyCode and adds
     * their magnitude: -200 gives 70200 and -872 gives 70872. The eight codes -401, -411 to -414,
     * -431, -703 and -704 get base 50000 instead, so -413 gives 50413.
     */
    public static final int ERROR_NEG_200 = -200;
    public static final int ERROR_NEG_201 = -201;
    public static final int ERROR_NEG_300 = -300;
    public static final int ERROR_NEG_301 = -301;
    public static final int ERROR_NEG_310 = -310;
    public static final int ERROR_NEG_311 = -311;
    public static final int ERROR_NEG_312 = -312;
    public static final int ERROR_NEG_320 = -320;
    public static final int ERROR_NEG_321 = -321;
    public static final int ERROR_NEG_322 = -322;
    public static final int ERROR_NEG_323 = -323;
    public static final int ERROR_NEG_400 = -400;
    public static final int ERROR_NEG_401 = -401;
    public static final int ERROR_NEG_410 = -410;
    public static final int ERROR_NEG_411 = -411;
    public static final int ERROR_NEG_412 = -412;
    public static final int ERROR_NEG_413 = -413;
    public static final int ERROR_NEG_414 = -414;
    public static final int ERROR_NEG_420 = -420;
    public static final int ERROR_NEG_421 = -421;
    public static final int ERROR_NEG_422 = -422;
    public static final int ERROR_NEG_430 = -430;
    public static final int ERROR_NEG_431 = -431;
    public static final int ERROR_NEG_500 = -500;
    public static final int ERROR_NEG_501 = -501;
    public static final int ERROR_NEG_502 = -502;
    public static final int ERROR_NEG_503 = -503;
    public static final int ERROR_NEG_504 = -504;
    public static final int ERROR_NEG_600 = -600;
    public static final int ERROR_NEG_601 = -601;
    public static final int ERROR_NEG_602 = -602;
    public static final int ERROR_NEG_603 = -603;
    public static final int ERROR_NEG_604 = -604;
    public static final int ERROR_NEG_605 = -605;
    public static final int ERROR_NEG_700 = -700;
    public static final int ERROR_NEG_701 = -701;
    public static final int ERROR_NEG_702 = -702;
    public static final int ERROR_NEG_703 = -703;
    public static final int ERROR_NEG_704 = -704;
    public static final int ERROR_NEG_705 = -705;
    public static final int ERROR_NEG_800 = -800;
    public static final int ERROR_NEG_801 = -801;
    public static final int ERROR_NEG_802 = -802;
    public static final int ERROR_NEG_803 = -803;
    public static final int ERROR_NEG_810 = -810;
    public static final int ERROR_NEG_811 = -811;
    public static final int ERROR_NEG_812 = -812;
    public static final int ERROR_NEG_813 = -813;
    public static final int ERROR_NEG_820 = -820;
    public static final int ERROR_NEG_821 = -821;
    public static final int ERROR_NEG_822 = -822;
    public static final int ERROR_NEG_823 = -823;
    public static final int ERROR_NEG_830 = -830;
    public static final int ERROR_NEG_831 = -831;
    public static final int ERROR_NEG_832 = -832;
    public static final int ERROR_NEG_833 = -833;
    public static final int ERROR_NEG_840 = -840;
    public static final int ERROR_NEG_841 = -841;
    public static final int ERROR_NEG_842 = -842;
    public static final int ERROR_NEG_843 = -843;
    public static final int ERROR_NEG_850 = -850;
    public static final int ERROR_NEG_851 = -851;
    public static final int ERROR_NEG_852 = -852;
    public static final int ERROR_NEG_860 = -860;
    public static final int ERROR_NEG_861 = -861;
    public static final int ERROR_NEG_862 = -862;
    public static final int ERROR_NEG_870 = -870;
    public static final int ERROR_NEG_871 = -871;
    public static final int ERROR_NEG_872 = -872;
    /**
     * composeCode returns STATUS_0 unchanged; STATUS_1 to STATUS_8 are below 101 and, with scale
     * 0, become 70001 to 70008.
     */
    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;
    public static final int STATUS_3 = 3;
    public static final int STATUS_4 = 4;
    public static final int STATUS_5 = 5;
    public static final int STATUS_6 = 6;
    public static final int STATUS_7 = 7;
    public static final int STATUS_8 = 8;
    /**
     * 999 takes the three-digit path instead and keeps only 99 on base 70000: composeCode(999, 0)
     * gives 70099.
     */
    public static final int STATUS_999 = 999;
    public static final int SCALE_1000 = 1000;
    public static final int SCALE_2000 = 2000;
    public static final int SCALE_3000 = 3000;
    public static final int SCALE_4000 = 4000;
    /**
     * composeCode does not accept 5000 as a scale and treats it as 0.
     */
    public static final int SCALE_5000 = 5000;
    public static final int DETAIL_0 = 0;
    public static final int DETAIL_20 = 20;
    public static final int DETAIL_21 = 21;
    public static final int DETAIL_22 = 22;
    public static final int DETAIL_19 = 19;
    public static final int DETAIL_40 = 40;
    public static final int DETAIL_41 = 41;
    public static final int DETAIL_42 = 42;
    public static final int DETAIL_43 = 43;
    public static final int DETAIL_44 = 44;
    public static final int DETAIL_27 = 27;
    public static final int DETAIL_31 = 31;
    public static final int DETAIL_40301 = 40301;
}
