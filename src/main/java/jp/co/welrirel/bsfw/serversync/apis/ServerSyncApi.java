/*
 * Joins LoginListener and ServerSyncListener into one type, adding no members.
 */
package jp.co.welrirel.bsfw.serversync.apis;

public interface ServerSyncApi extends LoginListener, ServerSyncListener {
}
