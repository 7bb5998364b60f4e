/*
 * Accepts exactly the result codes 1, 2, 4 and 8, kept in a list filled at construction, and
 * rejects every other code.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import java.util.ArrayList;

public class MultiCodeFilter extends CodeFilter {
    ArrayList<Integer> allowedCodes = new ArrayList<Integer>() {
        {
            add(8);
            add(2);
            add(1);
            add(4);
        }
    };

    @Override
    public boolean accepts(int resultCode) {
        return this.allowedCodes.contains(Integer.valueOf(resultCode));
    }
}
