/*
 * Declares an empty final class that has no fields or methods.
 */
package jp.co.welrirel.exapps.bookshelfapp;

public final class Placeholder {

}
