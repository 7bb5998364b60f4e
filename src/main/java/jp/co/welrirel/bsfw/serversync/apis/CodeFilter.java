/*
 * Declares a single test that decides whether an integer result code is accepted.
 */
package jp.co.welrirel.bsfw.serversync.apis;

public abstract class CodeFilter {
    public abstract boolean accepts(int i);
}
