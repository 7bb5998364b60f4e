/*
 * Lookup contract that returns a DownloadEntry either by content id or by index id;
 * implementations report a failed mapping by throwing MappingException.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController.DownloadEntry;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController.MappingException;

public interface ContentLookup {
    
    DownloadEntry findContent(Integer id) throws MappingException;
    DownloadEntry findContentByIndex(Integer indexID) throws MappingException;
}
