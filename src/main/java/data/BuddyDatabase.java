package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The buddy list and buddy groups of the last server load (tables buddylist, buddy_groups).
 */
public class BuddyDatabase extends SQLiteOpenHelper {

    private static BuddyDatabase instance;
    public static Lock dbLock = new ReentrantLock();

    /** Waits up to about 2 s for the lock; the caller unlocks after a true result. */
    public static boolean acquireLock() {
        try {
            return dbLock.tryLock(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private BuddyDatabase(Context context) {
        super(context, "buddies.db", null, 1);
    }

    public static synchronized BuddyDatabase getInstance(Context context) {
        if (instance == null) instance = new BuddyDatabase(context.getApplicationContext());
        return instance;
    }

    /** The database stays open for the next caller. */
    public void closeDatabase(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE buddylist (id integer, user varchar(40), nick varchar(150), number varchar(40), group_id integer, src integer)");
        db.execSQL("CREATE TABLE buddy_groups (id integer primary key, name varchar(150))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
