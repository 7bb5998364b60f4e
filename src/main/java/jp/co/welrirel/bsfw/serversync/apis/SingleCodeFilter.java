/*
 * Accepts only result code 2, checked by lookup in a one-element list, and rejects any other code.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import java.util.ArrayList;

public class SingleCodeFilter extends CodeFilter {
    ArrayList<Integer> allowedCodes = new ArrayList<Integer>() {
        {
            add(2);
        }
    };

    @Override
    public boolean accepts(int resultCode) {
        return this.allowedCodes.contains(Integer.valueOf(resultCode));
    }
}
