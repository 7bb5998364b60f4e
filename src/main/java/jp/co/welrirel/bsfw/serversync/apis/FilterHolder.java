/*
 * Holds a replaceable CodeFilter and answers whether a result code is allowed. With no filter set,
 * every code passes; otherwise the filter decides. Every read and write is synchronized on the
 * holder.
 */
package jp.co.welrirel.bsfw.serversync.apis;

public class FilterHolder {
    private CodeFilter filter;
    private boolean defaultResult = true;

    public synchronized boolean isAllowed(int resultCode) {
        CodeFilter codeFilter = this.filter;
        if (codeFilter == null) {
            return this.defaultResult;
        }
        return codeFilter.accepts(resultCode);
    }

    public synchronized CodeFilter getFilter() {
        return this.filter;
    }

    public synchronized void setFilter(CodeFilter filter) {
        this.filter = filter;
    }

    public FilterHolder(CodeFilter filter) {
        this.filter = filter;
    }

    public FilterHolder() {
    }
}
