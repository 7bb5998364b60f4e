/*
 * Empty final class with no members, fields or methods; it holds no state and defines no
 * behaviour.
 */
package jp.co.welrirel.bsfw.serversync;

public final class SyncMarker {
}
