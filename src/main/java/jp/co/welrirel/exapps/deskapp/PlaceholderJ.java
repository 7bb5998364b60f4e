/*
 * An empty final class with no members.
 */
package jp.co.welrirel.exapps.deskapp;

public final class PlaceholderJ {

}
