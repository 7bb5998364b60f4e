/*
 * Final class with no members; it holds no state or behavior.
 */
package jp.co.welrirel.exapps.deskapp;

public final class DeskAppMarkerA {
}
