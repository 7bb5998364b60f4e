/*
 * A final class with no members; it holds no constants and no behavior.
 */
package jp.co.welrirel.bsfw.pcsync;

public final class PcSyncConstants
{
}
