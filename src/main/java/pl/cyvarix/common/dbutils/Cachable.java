/*
 * Declares one method, cacheInDb, which implementers run with an Android Context.
 */
package pl.cyvarix.common.dbutils;

import android.content.Context;

public interface Cachable {
    public void cacheInDb(Context cxt);
}
