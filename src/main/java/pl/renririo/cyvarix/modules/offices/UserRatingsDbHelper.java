package pl.renririo.cyvarix.modules.offices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own office ratings (table oceny), kept apart from the offices database, which a
 * download replaces. sent_status: 0 sent, or the action still to send (1 add, 2 change, 3 delete).
 */
public class UserRatingsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "oceny.db";
    private static final int DATABASE_VERSION = 1;
    private static UserRatingsDbHelper instance;

    public static synchronized UserRatingsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserRatingsDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private UserRatingsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE oceny (office_id INTEGER UNIQUE, wystawiona_ocena REAL, sent_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
