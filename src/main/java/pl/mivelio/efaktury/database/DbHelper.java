/*
 * Opens, creates and migrates the "mailbox" SQLite database through one shared helper.
 * SQLiteOpenHelper compares the file's stored version with DATABASE_VERSION and calls onCreate for
 * a new file or onUpgrade for an older one. onUpgrade drops tables and then reuses onCreate, whose
 * IF NOT EXISTS statements rebuild only what was dropped.
 */
package pl.mivelio.efaktury.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open call onUpgrade with the stored value as oldVersion.
     */
    private static final int DATABASE_VERSION = 35;
    private static final String DATABASE_NAME = "mailbox";
    private static DbHelper mInstance;

    /**
     * Creates the helper on the first call and returns the same one afterwards; keeping the
     * application context stops the static field from retaining a short-lived Activity.
     */
    public static DbHelper getInstance(Context context){
        if(mInstance==null){
            mInstance = new DbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(DbContract.Messages.SQL_CREATE);
        db.execSQL(DbContract.RecipientAddress.SQL_CREATE);
        db.execSQL(DbContract.Subscriptions.SQL_CREATE);
        db.execSQL(DbContract.Products.SQL_CREATE);
        db.execSQL(DbContract.Attachments.SQL_CREATE);
        db.execSQL(DbContract.Folders.SQL_CREATE);
        db.execSQL(DbContract.Parcel.SQL_CREATE);

        initFolders(db);

    }

    /**
     * Every call runs on a folders table that is new or was just dropped, so the seven UNIQUE
     * names never collide and no insert returns -1.
     */
    private void initFolders(SQLiteDatabase db) {
        final String[] folderNames = {
                "INBOX",
                "SCANNED",
                "SENT",
                "PENDING_OUTBOX",
                "DRAFT",
                "CONFIRMATIONS",
                "TRASH"
        };

        for (String folderName : folderNames) {
            ContentValues cv = new ContentValues();

            cv.put(DbContract.Folders.Cols.NAME, folderName);
            cv.put(DbContract.Folders.Cols.UNREAD_COUNT, 0);
            cv.put(DbContract.Folders.Cols.MESSAGES_COUNT, 0);
            db.insert(DbContract.Folders.TABLE_NAME, null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are chosen by oldVersion, so every step after the stored version is applied in
        // turn until DATABASE_VERSION is reached.
        if (oldVersion < 21) {
            db.execSQL("ALTER TABLE " + DbContract.Messages.TABLE_NAME + " ADD COLUMN " + DbContract.Messages.Cols.HAS_ATTACHMENTS + " INTEGER");
        }
        // From version 32, the <34, <35 and <33 blocks all run in source order, so folders is
        // dropped and reseeded three times; from version 34 only the <35 block runs.
        if (oldVersion < 34) {
            db.execSQL("ALTER TABLE " + DbContract.Messages.TABLE_NAME + " ADD COLUMN " + DbContract.Messages.Cols.CART_ORDER_NUMBER + " TEXT");
            db.execSQL("ALTER TABLE " + DbContract.Messages.TABLE_NAME + " ADD COLUMN " + DbContract.Messages.Cols.PAYMENT_STATUS + " TEXT");
            db.execSQL("ALTER TABLE " + DbContract.Messages.TABLE_NAME + " ADD COLUMN " + DbContract.Messages.Cols.TRASH + " INTEGER");
            db.execSQL("DROP TABLE IF EXISTS " + DbContract.Folders.TABLE_NAME);
            onCreate(db);
        }
        if (oldVersion < 35) {
            db.execSQL("DROP TABLE IF EXISTS  " + DbContract.Folders.TABLE_NAME);
            onCreate(db);
        }

        // messages and recipient_address are never dropped, so their rows survive every upgrade.
        if (oldVersion < 33) {
            db.execSQL("DROP TABLE IF EXISTS " + DbContract.Subscriptions.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + DbContract.Products.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + DbContract.Attachments.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + DbContract.Folders.TABLE_NAME);
            onCreate(db);
        }
    }

}
