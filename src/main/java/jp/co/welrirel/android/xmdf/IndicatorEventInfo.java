/*
 * Declares an empty class with no fields or behaviour.
 */
package jp.co.welrirel.android.xmdf;

public class IndicatorEventInfo {

}
