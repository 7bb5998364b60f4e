/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.welrirel.exapps.notifyapp;

public final class NotifyAppHolder {
}
