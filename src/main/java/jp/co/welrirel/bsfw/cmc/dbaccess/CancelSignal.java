/*
 * Carries a cancel flag between threads; both accessors are synchronized, so a flag set on one
 * thread is seen by the reader on another.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

/**
 * 処理のキャンセルをスレッド間で伝達する。
 * 必要なくなったDBアクセスをキャンセルする。
 *
 */
public class CancelSignal {
	private boolean cancelled=false;
	
	public CancelSignal(){}
	public CancelSignal(boolean flag){
		cancelled=flag;
	}
	public synchronized boolean isCancelled(){
		return cancelled;
	}
	public synchronized void setCancelled(boolean flag){
		cancelled=flag;
	}
}
