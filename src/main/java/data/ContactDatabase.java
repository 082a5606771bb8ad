package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The server's contacts of the last contacts load (table contacts).
 */
public class ContactDatabase extends SQLiteOpenHelper {

    private static ContactDatabase instance;
    public static Lock dbLock = new ReentrantLock();

    /** Waits up to about 2 s for the lock; the caller unlocks after a true result. */
    public static boolean acquireLock() {
        try {
            return dbLock.tryLock(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private ContactDatabase(Context context) {
        super(context, "contacts.db", null, 1);
    }

    public static synchronized ContactDatabase getInstance(Context context) {
        if (instance == null) instance = new ContactDatabase(context.getApplicationContext());
        return instance;
    }

    /** The database stays open for the next caller. */
    public void closeDatabase(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (firstname varchar(100), surname varchar(100), company varchar(150), number varchar(40), office varchar(40), mobile varchar(40))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
