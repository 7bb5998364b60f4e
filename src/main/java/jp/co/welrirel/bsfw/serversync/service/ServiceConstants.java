/*
 * Declares a final class in this package that holds no members.
 */
package jp.co.welrirel.bsfw.serversync.service;

public final class ServiceConstants {
}
