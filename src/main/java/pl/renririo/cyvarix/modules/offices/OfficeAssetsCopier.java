/*
 * Sets up the shared AssetsCopier with the two database file names used for the offices data.
 */
package pl.renririo.cyvarix.modules.offices;

import android.content.Context;

import pl.renririo.cyvarix.modules.copyutils.AssetsCopier;

public class OfficeAssetsCopier extends AssetsCopier {

    private static final String OFFICE_DB_FILE = "baza.db";

    public OfficeAssetsCopier(Context context){
        super(context, "pocztapp.db", OFFICE_DB_FILE);
    }
}
