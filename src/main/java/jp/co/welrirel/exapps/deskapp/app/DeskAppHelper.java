/*
 * Final class with no members, so it carries no state or behaviour.
 */
package jp.co.welrirel.exapps.deskapp.app;

public final class DeskAppHelper {}
