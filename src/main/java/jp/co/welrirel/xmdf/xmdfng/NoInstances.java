/*
 * An empty final class: it declares no members and cannot be subclassed.
 */
package jp.co.welrirel.xmdf.xmdfng;

public final class NoInstances {

}
