/*
 * Declares an empty final class with no members.
 */
package jp.co.welrirel.android.xmdf.depend;

public final class XmdfEmptyStubB {

}
