/*
 * Keeps one SQLite helper per process for two tables, call_history and call_tasks, which have
 * identical columns. Callers take the shared instance from getInstance and open the database
 * through the synchronized getters. closeDatabase does nothing, so the helper's open connection is
 * reused by later callers. acquireLock hands out a separate static ReentrantLock with a bounded
 * wait. A schema version change rebuilds both tables and clears the stored call sync timestamps.
 */
package ch.talnedor.wwmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallDatabase extends SQLiteOpenHelper {

    private static CallDatabase instance;
    private static final String DB_NAME = "calls.db";
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on an existing database, which
     * deletes every row in both tables.
     */
    private static final int DB_VERSION = 11;

    public static Lock dbLock;

    /**
     * Polls tryLock up to 100 times with 20 ms sleeps, so it gives up and returns false after
     * roughly two seconds. True leaves the caller holding the lock, to be released with
     * dbLock.unlock. The lock is reentrant, so a thread that already holds it succeeds at once and
     * must unlock once per success. An interrupt during a sleep is swallowed and polling
     * continues.
     */
    public static boolean acquireLock() {
        // The lock is created lazily under the class monitor; the wait runs outside it, so the
        // holder can still reach getInstance, which takes the same monitor.
        synchronized(CallDatabase.class) {
            if (dbLock == null) {
                dbLock = new ReentrantLock();
            }
        }
        for (int i = 0; i < 100; i++) {
            if (dbLock.tryLock()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private CallDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CallDatabase getInstance(Context context) {
        if (instance == null) {
            // Storing the application context keeps the long-lived singleton from holding on to
            // the caller's Activity.
            instance = new CallDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    public synchronized void closeDatabase(SQLiteDatabase db) {
        // The database is kept open; nothing to do here
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuilder query = new StringBuilder();
        query.append("create table call_history (");
        query.append("id integer primary key autoincrement, ");
        query.append("start varchar(15), ");
        query.append("end varchar(15), ");
        query.append("src varchar(30), ");
        query.append("dst varchar(30), ");
        query.append("billsec integer, ");
        query.append("pickup varchar(40), ");
        query.append("outgoing_user varchar(40), ");
        query.append("has_note tinyint(1) default 0, ");
        query.append("note BLOB default '', ");
        query.append("uid varchar(40), ");
        query.append("display_name varchar(150)");
        query.append(")");
        db.execSQL(query.toString());

        query = new StringBuilder();
        query.append("create table call_tasks (");
        query.append("id integer primary key autoincrement, ");
        query.append("start varchar(15), ");
        query.append("end varchar(15), ");
        query.append("src varchar(30), ");
        query.append("dst varchar(30), ");
        query.append("billsec integer, ");
        query.append("pickup varchar(40), ");
        query.append("outgoing_user varchar(40), ");
        query.append("has_note tinyint(1) default 0, ");
        query.append("note BLOB default '', ");
        query.append("uid varchar(40), ");
        query.append("display_name varchar(150)");
        query.append(")");
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is ignored: any version change rebuilds both tables from scratch.
        db.execSQL("DROP TABLE IF EXISTS call_history");
        db.execSQL("DROP TABLE IF EXISTS call_tasks");
        onCreate(db);

        // Reset the sync timestamps so the call history is synced again
        AppState.callsTs = "";
        AppState.callsTsUid = "";
    }
}
