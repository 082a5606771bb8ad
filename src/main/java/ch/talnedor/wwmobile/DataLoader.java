/*
 * Runs one server request on a background thread and applies its result to the shared app state,
 * the local SQLite caches and the UI. doInBackground builds an authenticated HTTPS GET (or a plain
 * GET for request type 76), decodes the Base64 reply, remembers the server's session id and
 * timestamp for the next request, and hands the text to processResponse. processResponse writes
 * the databases, sets the change flags and keeps the raw XML blocks in fields. onPostExecute then
 * runs handleResponse on the UI thread, which either starts a retry loader for the same URL or
 * parses the kept blocks into adapters, sends local broadcasts and starts follow-up loaders.
 * requestType picks the connection kind, the busy flag, the follow-ups and several type-specific
 * branches, while the static busy flags, session data and auth failure count are shared by all
 * instances.
 */
package ch.talnedor.wwmobile;

import data.AnnouncementEntry;
import data.BuddyDatabase;
import data.Buddy;
import data.BuddyGroup;
import data.BuddyGroupComparator;
import data.ContactDatabase;
import data.DiversionEntry;
import data.LegendItem;
import data.OverrideControlComparator;
import data.Account2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * The String parameter is the URL list, of which only the first is used, and the Object result is
 * either the reply text or a fixed failure message, always a String.
 */
public class DataLoader extends AsyncTask<String, Void, Object> {

	/**
	 * App-wide state whose lists, adapters and flags handleResponse updates; it is handed on to
	 * every retry and follow-up loader.
	 */
	private AppState state;
	/**
	 * Set by fetchUrl before connecting, so a retry in handleResponse can repeat exactly the same
	 * request.
	 */
	private String url;
	/**
	 * The password is never put in the URL as is; fetchUrl sends an MD5 of it joined with the last
	 * server timestamp.
	 */
	private String user,password;
	/**
	 * Highest ins or mod value seen by storeCallHistory in this instance, starting from 0 for
	 * every new loader.
	 */
	long lastTimestamp=0;
	/**
	 * Attempt counter carried from loader to loader: readBase64Response resets it to 0 on a usable
	 * reply and raises it on a 401 reply, and handleResponse raises it after an I/O failure and
	 * retries while it lies between 1 and 7.
	 */
	int retryCount;
	/**
	 * Only compared against fixed values; it chooses the connection kind, the busy flag and which
	 * follow-up and response branches run.
	 */
	int requestType;
	/**
	 * Static, so the session id and timestamp from the last reply of any loader sign the next
	 * request of any loader.
	 */
	static String timestamp,sessionId;
    /**
     * Raw blocks cut out by processResponse on the worker thread and parsed later by
     * handleResponse on the UI thread; lookupNumber and resultText carry the input and output of
     * types 76 and 112.
     */
    private String diversionsXml,overrideControlsXml,announcementsXml,presenceXml,settingsXml,lookupNumber,resultText;
	/**
	 * Consecutive 401 replies across all loaders; any usable reply resets it, and getSyncMessage
	 * reports a failed login once it exceeds 4.
	 */
	static int authFailures;
    /**
     * Set to 1 by processResponse when the reply held the matching block and read by
     * handleResponse to decide what to rebuild; callHistoryResult instead keeps the
     * storeCallHistory code, or 0 when no call block came.
     */
    int callHistoryResult=0, groupsChanged=0, buddyStatesChanged=0,buddyGroupsChanged=0, diversionsChanged=0,
            announcementsChanged=0, overrideControlsChanged=0, settingsChanged=0;
    /**
     * Set when the reply held a <ps> block, which presenceXml then keeps for handleResponse.
     */
    int presenceChanged;
	/**
	 * Static busy flags per category, set in onPreExecute and cleared in handleResponse, read
	 * through synchronized getters so other code can tell whether a load of that kind is running.
	 */
	private static boolean callsLoading,buddiesLoading,overrideLoading,diversionsLoading;
	/**
	 * Becomes true once the fetch starts and false again only after an IOException, letting
	 * handleResponse tell a failed connection from a received reply.
	 */
	private boolean requestActive;

	/**
	 * Writes text to a file in the app's private files directory, replacing earlier content, and
	 * reports an IOException as false instead of throwing.
	 */
	private boolean writeFile(String text , String filename, Context context){
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(text);
			outputStreamWriter.close();
			return true;
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
			return false;
		}
	}

	/**
	 * Returns true whenever the file existed before the delete call, whatever File.delete reports,
	 * and false for a missing file or an exception; the path is built from the application's files
	 * directory.
	 */
	private boolean deleteFile(String filename, Context context){
		try{
			File file = new File(wwmobile.getInstance().getFilesDir()+"/"+filename);
			if(file.exists()){
				file.delete();
				return true;
			}
		} catch (Exception e){
			Log.e("Exception", "File delete failed: " + e.toString());
		}
		return false;
	}

	/**
	 * Performs the request synchronously and feeds the reply to processResponse before returning
	 * it, so all database writes happen on the worker thread. The URL is stored first so a retry
	 * can repeat it. Types other than 76 get the session id, the user and an MD5 of password plus
	 * the last server timestamp appended as query parameters, and their body is read as Base64
	 * through readBase64Response. Any IOException propagates to fetchInBackground.
	 */
	private String fetchUrl(String myurl) throws IOException {

		this.url = myurl;
		InputStream is = null;
		String contentAsString = null;

		try {

            // Type 76 carries no session or credential parameters, and its body is read as plain
            // text rather than Base64.
            if(this.requestType==76){
				HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(4000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				try {
					// A failed connect is only logged; getResponseCode and getInputStream below
					// connect again on their own and throw an IOException if that still fails.
					conn.connect();
				} catch (Exception e) {
					Log.d("wwlookup",e.toString());
				}

				// Reading the response code forces the request to complete before the body stream
				// is requested.
				conn.getResponseCode();
				is = conn.getInputStream();

				// Convert the InputStream into a string.
                BufferedReader in=new BufferedReader(new InputStreamReader(is));
                StringBuilder result=new StringBuilder();
                String line;
                // Every line gets a trailing newline, so the text ends with '\n' even when the
                // body did not.
                while ((line = in.readLine()) != null) {
                    result.append(line).append('\n');
                }
                contentAsString = result.toString();
            }else{
                // Create client connection.
                HttpsURLConnection conn = (HttpsURLConnection) new URL(myurl+"&sid="+sessionId+"&authUser="+user+"&authPassword="+md5(password+timestamp)).openConnection();
                // Same timeouts as the plain branch: 4 s to connect and 10 s per read.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(4000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Start connection.
                conn.connect();

                // Retrieve response code.
                conn.getResponseCode();

                // Get content if available.
                is = conn.getInputStream();
                // A reply without a length (chunked) is read to its end.
                String length = conn.getHeaderField("Content-Length");
                // The header value caps the number of decoded bytes read, e.g. a value of 10000
                // stops the read after at most 10000 decoded bytes.
                contentAsString = readBase64Response(is, length == null ? Integer.MAX_VALUE : Integer.parseInt(length));
            }

			// process content and store the parts needed later on the UI thread
			processResponse(contentAsString);

    	} finally {
            // Closing in finally also runs when reading or processResponse throws, so the stream
            // is released on every path that opened it.
            if (is != null) {
                is.close();
                is = null;
            }
        }

        // The same text processResponse saw becomes the task result that handleResponse receives.
        return contentAsString;
    }

    /**
     * Asks the ResourcesLoader service to download the avatar of one buddy id, passing the SIP
     * user, password and host from AppState as extras; it is called once per <buddy> entry with an
     * id while the buddy list is parsed. If the service cannot be started, that avatar is skipped
     * and only a debug line is logged.
     */
    private void loadAvatar(int avatarId){
        // set up intent
        Intent load_avatar_intent = new Intent(wwmobile.getInstance(), ResourcesLoader.class);
        load_avatar_intent.setAction("ch.talnedor.wwmobile.LOAD_AVATAR");
        // put dataloader params as extras
        load_avatar_intent.putExtra("id",avatarId);
        load_avatar_intent.putExtra("username", AppState.sipUser);
        load_avatar_intent.putExtra("password", AppState.sipPassword);
        load_avatar_intent.putExtra("server", AppState.host);

        // start for download
        try {
            wwmobile.getInstance().startService(load_avatar_intent);
        } catch (Exception e) {
            Log.d("DataLoader","could not load avatar as we could not start a new service");
        }
    }
	
	/**
	 * Used for requests that need a number, such as type 76, whose title result handleResponse
	 * stores as the name for lookupNumber; retries also go through this constructor so the number
	 * survives. The context argument is not stored.
	 */
	public DataLoader(Context context,String user,String password, AppState state, int retryCount, int requestType, String lookupNumber){
		
        this.presenceChanged = 0;
        this.requestActive = false;
		this.user = user;
		this.password = password;
		this.retryCount = retryCount;
		this.requestType = requestType;
        this.state = state;
        this.lookupNumber = lookupNumber;
        this.resultText = "";
		
	}

	/**
	 * Same as the constructor above but with lookupNumber set to an empty string, so later code
	 * never sees null there.
	 */
	public DataLoader(Context context,String user,String password, AppState state, int retryCount, int requestType){
		
        this.lookupNumber = "";
        this.resultText = "";
        this.presenceChanged = 0;
        this.requestActive = false;
		this.user = user;
		this.password = password;
		this.retryCount = retryCount;
		this.requestType = requestType;
        this.state = state;
		
	}
	
	/**
	 * Static synchronized like the mark and clear methods below, so all reads and writes of the
	 * busy flags lock the same class object.
	 */
	public static synchronized boolean isCallsLoading(){
		return callsLoading;
	}

    public static synchronized boolean isDiversionsLoading(){
        return diversionsLoading;
    }
	public static synchronized boolean isBuddiesLoading(){
		return buddiesLoading;
	}
	public static synchronized boolean isOverrideLoading(){
		return overrideLoading;
	}
	
	/**
	 * Chooses the message attached to refresh broadcasts: after more than four consecutive 401
	 * replies it returns the login-failed text and resets the count to 0, so the warning appears
	 * once per run of failures; otherwise it returns the sync-done text.
	 */
	private String getSyncMessage(){
		if(authFailures>4){
			authFailures = 0;
			return wwmobile.getInstance().getString(R.string.sync_login_failed);
		}
		return wwmobile.getInstance().getString(R.string.sync_done);
	}
	
	/**
	 * Clears or prunes a call table, then stores every <call .../> entry from replyText, and
	 * returns a code for handleResponse: -1 if the lock or database cannot be had, 2 if at least
	 * one entry was read or a foreground sync (background 0) found none, else 1. With background
	 * non-zero and an existing sync mark, only rows older than 31 days are deleted and entries are
	 * upserted; otherwise the whole table is emptied first. The newest ins or mod value becomes
	 * AppState.lastCallSync.
	 */
	private int storeCallHistory(String replyText,String table,int background){
		
		// acquire lock and open db
		if(!CallDatabase.acquireLock()){
			return -1;
		}
		// The lock is held from here on, and every return below releases CallDatabase.dbLock,
		// including the failure paths.
		CallDatabase calldb = CallDatabase.getInstance(wwmobile.getInstance());
		SQLiteDatabase db;
		try{
			db = calldb.getWritableDatabase();
		} catch (Exception e){
			CallDatabase.dbLock.unlock();
			return -1;
		}
		if (db==null){
			CallDatabase.dbLock.unlock();
			return -1;			
		}
		
        // delete old
        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
        // The cutoff is today minus 31 days formatted as yyyyMMdd, and the delete compares it with
        // start as text, so rows whose start sorts lower are removed.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -31);
        String before = df.format(cal.getTime());

  		int i = 0,j = 0;

        try{
		    // Incremental mode keeps recent rows only for a background sync with a remembered sync
		    // mark; a first sync or a task list (background 0) starts from an empty table.
		    if(background!=0 && !AppState.lastCallSync.equals("")){
		  		db.execSQL("DELETE FROM "+table+" WHERE start<'"+before+"'");

		  		// 2678400 seconds is 31 × 86400, so VACUUM runs at most once per 31 days; the time
		  		// of the last run is persisted in the "_" preferences so the interval survives
		  		// restarts.
		  		if(AppState.lastVacuum <  (Instant.now().getEpochSecond() - 2678400)){
		  			db.execSQL("VACUUM");
		  			AppState.lastVacuum = Instant.now().getEpochSecond();
		  			SharedPreferences settings = wwmobile.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE);
		  			settings.edit().putLong( "last_vacuum", AppState.lastVacuum ).apply();
		  		}
			}else{
				db.execSQL("DELETE FROM "+table);
			}
		}catch(Exception e){
			// A failing delete returns before the transaction starts, so no entries are added to a
			// table in an unknown state.
			calldb.closeDatabase(db);
            CallDatabase.dbLock.unlock();
			return -1;
		}

  		// begin transaction
  		db.beginTransaction();

		// count records
		int result = 1;
		// result starts at 1, meaning nothing new, and becomes 2 as soon as one call entry is
		// read, whether or not its insert succeeds.
		int count = 0;
		String last_mod = "";

        // Each <call tag is read up to its next "/>" and the scan continues from there, so entries
        // must be self-closing and the index j always advances.
        while((i=replyText.indexOf("<call ",j))>-1){
            j=replyText.indexOf("/>",i);
            String call = replyText.substring(i,j);
            String id = extractAttribute(call,"id");
            String start = extractAttribute(call,"start");
            String end = extractAttribute(call,"end");
            String src = extractAttribute(call,"src");
            String dst = extractAttribute(call,"dst");
            String billsec = extractAttribute(call,"billsec");
            String pickup = extractAttribute(call,"pickup");
            String outgoing_user = extractAttribute(call, "outgoing_user");
            String has_note = extractAttribute(call, "has_note");
            // The leading space keeps the lookup from matching the has_note attribute, since
            // extractAttribute takes the first "note=" it finds and "has_note=" contains that
            // text.
            String note = extractAttribute(call, " note");
            String uid = extractAttribute(call, "uid");
            String ins = extractAttribute(call, "ins");
            String mod = extractAttribute(call, "mod");
            String db_nr = extractAttribute(call, "db");

            // db_nr replaces the outgoing user flag when present
            if(outgoing_user.equals("1") && !db_nr.equals("") && db_nr.length()<=40){
                // When outgoing_user is "1" and a db value of at most 40 characters is present,
                // that value is stored in the outgoing_user column instead of the flag.
                outgoing_user = db_nr;
            }

            // lookup contact name
            String nameString;
            wwmobile wwmobile_a = wwmobile.getInstance();
            if(wwmobile_a!=null){
                // An empty or "0" outgoing_user treats the call as incoming, so the caller (src)
                // is looked up; any other value looks up the dialled number (dst). Without an
                // application instance no lookup happens and the name stays empty.
                if(outgoing_user.equals("") || outgoing_user.equals("0")){
                    nameString = ContactLookup.lookupName(src, wwmobile_a);
                }else{
                    nameString = ContactLookup.lookupName(dst, wwmobile_a);
                }
            }else{
                nameString = "";
            }

            long ins_nr = 0;
            long mod_nr = 0;

            if(!ins.equals("")) {
                try {
                    ins_nr = Long.parseLong(ins);
                } catch (Exception e) {
                    ins_nr = 0;
                }
            }

            // last_mod always holds the text of the largest ins or mod value parsed so far: an ins
            // above lastTimestamp raises it, otherwise ins is replaced by last_mod, and then
            // last_mod takes mod if that is larger still, else ins. A missing or non-numeric value
            // parses as 0 and so never wins.
            if(!ins.equals("") && ins_nr>this.lastTimestamp) {
                this.lastTimestamp = ins_nr;
            } else {
                ins = last_mod;
            }

            if(!mod.equals("")) {
                try {
                    mod_nr = Long.parseLong(mod);
                } catch (Exception e) {
                    mod_nr = 0;
                }
            }

            // Example: entries (ins 100), (ins 90, mod 120) and (ins 80, mod 110) give last_mod
            // "100", then "120", then "120" again, so "120" becomes the sync mark.
            if(!mod.equals("") && mod_nr>this.lastTimestamp) {
                this.lastTimestamp = mod_nr;
                last_mod = mod;
            } else {
                last_mod = ins;
            }

            try{
                // Incremental syncs upsert, so a re-sent call replaces its stored row on a key
                // clash; full syncs insert into the emptied table. An SQLiteException on one row
                // is ignored so one bad entry does not stop the batch.
                if(background!=0 && AppState.lastCallSync !=""){
                    db.execSQL("INSERT OR REPLACE INTO " + table + " (id,start,end,src,dst,billsec,pickup,outgoing_user,has_note,note,uid,display_name) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
                            new String[] {id,start,end,src, dst,billsec,pickup,outgoing_user,has_note,note,uid,nameString});
                }else{
                    db.execSQL("INSERT INTO " + table + " (id,start,end,src,dst,billsec,pickup,outgoing_user,has_note,note,uid,display_name) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
                            new String[] {id,start,end,src, dst,billsec,pickup,outgoing_user,has_note,note,uid,nameString});
                }

            }catch(SQLiteException e){

            }
            count++;
            result = 2;
        }

  		
  		// set result and end transaction - never fail due to constraints
  		if(background==0 && count==0){
  			// A foreground sync with no entries still reports 2, so handleResponse reloads the now
  			// empty table instead of leaving old rows on screen.
  			result = 2;
  		}
  		// The transaction is always marked successful, committing every row that did insert; an
  		// exception while ending it is ignored.
  		db.setTransactionSuccessful();
		try{
			db.endTransaction();
		}catch (Exception e){

		}
  		
  		// update last sync timestamp
  		if(!last_mod.equals("")){
  			// The mark only moves when some entry carried an ins or mod value; processResponse
  			// saves settings after a result of 2 so it persists.
  			AppState.lastCallSync = last_mod;
  		}
  		
  		// close db
		calldb.closeDatabase(db);
        CallDatabase.dbLock.unlock();
        
		return result;
		
	}

    /**
     * Reads every <dir_entry .../> in dirXml, Base64-decodes its number and title as UTF-8, and
     * registers the title as the display name of that number through ContactLookup.setOverride.
     * AppState.directoryTimestamp is raised to the largest ts seen and never lowered. An entry
     * whose ts is not an integer or whose fields fail to decode is skipped by the empty catch.
     */
    private void parseDirectory(String dirXml){
        int pos = 0;

        while (true) {
            // search first match
            int start = dirXml.indexOf("<dir_entry ", pos);
            if (start < 0) {
                break;
            }

            int end = dirXml.indexOf("/>", start);
            try {
                String dirEntry = dirXml.substring(start, end);

                // extract field contents
                int ts = Integer.parseInt(extractAttribute(dirEntry, "ts"));
                String enc_number = extractAttribute(dirEntry, "number");
                String name = extractAttribute(dirEntry, "title");

                // Base64 decode
                byte[] decoded = Base64.decode(enc_number,Base64.DEFAULT);
                enc_number = new String(decoded,"UTF-8");

                byte[] decoded_name = Base64.decode(name,Base64.DEFAULT);
                // The decoded title is unescaped again because extractAttribute only unescaped the
                // Base64 text, not the text inside it.
                name = new String(decoded_name,"UTF-8").replace("&amp;","&");

                ContactLookup.setOverride(enc_number, name);
                if(ts > AppState.directoryTimestamp){
                    AppState.directoryTimestamp = ts;
                }

            } catch (Exception e) {
            }
            pos = end;
        }
    }
	
    /**
     * Holds the worker-thread logic that doInBackground delegates to; on an IOException it returns
     * a fixed message, and because processResponse never ran for that attempt no change flag is
     * set.
     */
    protected String fetchInBackground(String... urls) {
        // Type 1111 is started by handleResponse once a type 111 request has finished and waits
        // one second before it fetches.
        if(this.requestType == 1111){
            try {
                Thread.sleep(1000);
            } catch (Exception e){
            }
        }
        try {
        	// Raised before the fetch so handleResponse counts an attempt as failed only when the
        	// catch below lowered it again.
        	requestActive = true;
            return fetchUrl(urls[0]);
        } catch (IOException e) {
        	requestActive = false;
            return "Unable to retrieve web page. URL may be invalid.";
        }
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Whatever fetchInBackground returns, the reply or the failure message, is the value
        // onPostExecute receives.
        return fetchInBackground(urls);
    }

    /**
     * Each mark and clear method is static synchronized, pairing with the getters above on the
     * same class lock.
     */
    private static synchronized void markCallsLoading(){
    	callsLoading = true;
    }

    private static synchronized void markDiversionsLoading(){
        diversionsLoading = true;
    }

    private static synchronized void markBuddiesLoading(){
    	buddiesLoading = true;
    }

    private static synchronized void markOverrideLoading(){
    	overrideLoading = true;
    }
    
    private static synchronized void clearCallsLoading(){
    	callsLoading = false;
    }

    /**
     * Removes the CA certificate, client key and client certificate files; accountChanged is
     * raised only when all three existed, because deleteFile reports false for a missing file. It
     * runs when the server offers no TLS while local certificates exist, and on a <no_tls/> reply.
     */
    private void updateTlsFiles(){
        boolean error = false;
        if(!deleteFile("ca.crt",wwmobile.getInstance())){
            error = true;
        }
        if(!deleteFile("client.key",wwmobile.getInstance())){
            error = true;
        }
        if(!deleteFile("client.crt",wwmobile.getInstance())){
            error = true;
        }
        if(!error){
            wwmobile.accountChanged = true;
        }
    }


    private static synchronized void clearDiversionsLoading(){
        diversionsLoading = false;
    }
    private static synchronized void clearBuddiesLoading(){
    	buddiesLoading = false;
    }
    private static synchronized void clearOverrideLoading(){
    	overrideLoading = false;
    }


    /**
     * Returns the raw resource as text with '\n' after every line, an empty string when it cannot
     * be opened, and the lines read so far when reading fails; it supplies the bundled CA list
     * appended to a downloaded CA certificate.
     */
    public String readRawResource(int resource_id){
        String result = "";
        InputStream inputStream;
        BufferedReader in;
        try {
            inputStream = wwmobile.getInstance().getResources().openRawResource(resource_id);
            in = new BufferedReader(new InputStreamReader(inputStream));
        } catch (Exception e){
            return result;
        }
        try {
            String receiveString;

            while ( (receiveString = in.readLine()) != null ) {
                result += receiveString+"\n";

            }

            inputStream.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
	/**
	 * Runs on the UI thread before the fetch and raises the busy flag for the types that have one:
	 * 3 and 5 share the calls flag, 4 diversions, 11 override controls and 2 buddies; every other
	 * type sets none.
	 */
	@Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	switch(this.requestType){
	    	case 3:
			case 5:
	    		markCallsLoading();
	    		break;
            case 4:
                markDiversionsLoading();
                break;
			case 11:
				markOverrideLoading();
				break;
	    	case 2:
	    		markBuddiesLoading();
	    		break;
	    }
    }

    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(Object result) {
    	// doInBackground only returns Strings, so the cast always holds.
    	handleResponse((String)result);
    }
	
    /**
     * Runs on the UI thread once per attempt. It clears the busy flag, then either starts a retry
     * loader for the same URL or, once the outcome is final, starts type-specific follow-ups and
     * applies every block that processResponse flagged. Follow-up loaders start with retryCount 0
     * and the current SIP user and password from AppState. Every broadcast goes through
     * LocalBroadcastManager, and a failure to send is ignored.
     */
    protected void handleResponse(String result){
    	
    	// reset the loading state of the request kind
        switch(this.requestType){
	    	// The flag is cleared even when a retry follows; the retry loader has the same type
	    	// and sets it again in its own onPreExecute.
	    	case 2:
                clearBuddiesLoading();
                break;
            case 11:
				clearOverrideLoading();
				break;
            case 3:
			case 5:
                clearCallsLoading();
                break;
            case 4:
                clearDiversionsLoading();
                break;
		}
        
        // increase retry counter if necessary
        if(!requestActive) retryCount++;
    	
        // there are up to seven attempts to connect
        if(retryCount>0 && retryCount<8){
            // read data from server on retries
            if(retryCount>1){
                // From the second retry on, each new attempt is delayed by 250 ms on the UI thread
                // before it is started.
                try{
                    Thread.sleep(250);
                } catch (Exception e){
                }
            }
            // A connection failure adds one to retryCount just above, a 401 reply was already
            // counted in readBase64Response, and a usable reply reset it to 0. Starting from 0,
            // failures lift the count to 1 through 7, each starting a new loader with the same
            // user, password, state, type, lookupNumber and saved url; at 8 the chain ends and the
            // branch below handles this attempt's outcome.
            DataLoader loader = new DataLoader(null,user,password, state,retryCount,requestType,lookupNumber);
            loader.execute(new String[]{url});
        }else{

            Intent inform;

            // A type 79 request is followed by a type 75 settings fetch only while
            // AppState.settingsRequested is set.
            if(this.requestType == 79 && AppState.settingsRequested ){
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, 75).execute(new String[]{"https://" + AppState.host + "/cti.php?function=get_settings&user=" + AppState.sipUser});
            }

            // Type 77 refreshes the buddy states as type 2, passing the last state timestamp
            // buddyStatesTs as ts, and the own presence as type -79.
            if(this.requestType == 77){
                // update buddy status
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, 2).execute(new String[]{"https://" + AppState.host + "/cti.php?function=get_online_states&want_pinfo=1&fullpresence=1&tiny=1&ts=" + this.state.buddyStatesTs + "&user=" + AppState.sipUser});

                // update presence
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, -79).execute(new String[]{"https://" + AppState.host + "/cti.php?function=get_presence_info"});
            }

            // reload the contact timestamp after contact change
            if(this.requestType == 81){
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, 97).execute(new String[]{"https://" + AppState.host + "/cti.php?function=get_contact_ts"});
            }

            // update presence
            if(this.requestType == 82){
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, -79).execute(new String[]{"https://" + AppState.host + "/cti.php?function=get_presence_info"});
            }

            // get call tasklist
            if(this.requestType == 78){
                // The type 3 follow-up returns a <tasklist> block, which processResponse stores in
                // the call_tasks table.
                new DataLoader(null,AppState.sipUser,AppState.sipPassword,this.state,0,3).execute(new String[]{"https://" +AppState.host +"/cti.php?function=get_call_tasklist&xmlmode=2&user=" +AppState.sipUser });
            }

            // The error broadcasts below fire when a request ended without its block: no <bs> for
            // type 2, no call block for type 3 or 5 (callHistoryResult still 0), no <diversions>
            // for 4 and no <override_controls> for 11. A callHistoryResult of -1 from a database
            // failure is not 0 and sends none.
            if(this.requestType == 2 && buddyStatesChanged == 0) {

                inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                inform.putExtra("cat", "buddies");

                try{
                	LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(inform);
                } catch (Exception e){
                }

            }

            if(this.requestType == 3 && callHistoryResult==0){

                inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                inform.putExtra("cat","calls");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(inform);
                } catch (Exception e){
                }

            }

            if(this.requestType == 4 && diversionsChanged==0){

                inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                inform.putExtra("cat","diversions");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(inform);
                } catch (Exception e){
                }

            }

            if(this.requestType == 11 && overrideControlsChanged==0){

                inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                inform.putExtra("cat","override_controls");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(inform);
                } catch (Exception e){
                }

            }

            // Type 5 reports its failure under the mobile_data category rather than calls.
            if(this.requestType == 5 && callHistoryResult==0){

                inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                inform.putExtra("cat","mobile_data");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(inform);
                } catch (Exception e){
                }

            }

            // After a type 5 sync that stored call data, a pending TLS resync set by the <has_tls>
            // branch starts a type 33 certificate request; clientCertSum is passed as csum only
            // when calist.crt exists, otherwise csum is sent empty.
            if(this.requestType == 5 && callHistoryResult!=0 && this.state.resyncTls){
                Log.d("wwmobile","resync tls");

                if(new File(wwmobile.getInstance().getFilesDir() + "/calist.crt").exists()){
                    new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, 33).execute(new String[]{"https://"+ AppState.host +"/cti.php?function=get_cert&csum="+AppState.clientCertSum});
                }else{
                    new DataLoader(null, AppState.sipUser, AppState.sipPassword, this.state, 0, 33).execute(new String[]{"https://"+ AppState.host +"/cti.php?function=get_cert&csum="});
                }

            }

            // Type 7 chains a diversion reload as type 4, using main.appState instead of
            // this.state.
            if(this.requestType == 7){

                // then update diversions
                new DataLoader(null, AppState.sipUser, AppState.sipPassword, main.appState, 0, 4).execute(new String[]{"https://"+AppState.host+"/cti.php?function=get_diversion_new2&user=" +AppState.sipUser });

            }

            // For type 76 a non-empty title found by processResponse becomes the display name of
            // lookupNumber, and a directory-result broadcast follows.
            if(this.requestType == 76){

                if(this.resultText!=null && !this.resultText.equals("")){

                    try{
                        ContactLookup.setOverride(this.lookupNumber, this.resultText);
                        inform = new Intent("ch.talnedor.wwmobile.task.loader_error");
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(new Intent("ch.talnedor.wwmobile.action.directoryresult"));

                    } catch (Exception e){

                    }
                }
            }

            // buddyGroupsChanged is only set at the very end of the <bg> block, after its database
            // write and list update.
            if(buddyGroupsChanged!=0){
                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                intent.putExtra("cat","buddy_groups");
                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                } catch (Exception e){
                }
                Log.d("DataLoader","add buddy group: inform gui");
            }

            // groupsChanged is set by both the <bg> and <buddylist> blocks; reloading with
            // notifications off makes the adapter refresh once instead of once per added buddy.
            if(groupsChanged!=0){
                // we should update the group spinner
                this.state.buddyAdapter.setNotifyOnChange(false);
                this.state.loadBuddies();
                this.state.buddyAdapter.setNotifyOnChange(true);
                this.state.buddyAdapter.notifyDataSetChanged();
            }

            // Only buddy-state and override-control changes are persisted, through one
            // saveSettings call near the end of this method.
            boolean need_save = false;

            // The reply's states were applied to loadedBuddies; here they are copied by id into
            // allBuddies and filteredBuddies, each search stopping at the first match, so a buddy
            // absent from a displayed list is skipped. The cost grows with the product of the list
            // sizes.
            if(buddyStatesChanged!=0){

                // Kept in milliseconds, like the other update times set in this method.
                AppState.buddyStatesUpdated = System.currentTimeMillis();

                // update buddy groups
                if(this.state.buddyAdapter!=null){
                    this.state.buddyAdapter.setNotifyOnChange(false);
                }

                // copy the loaded states to the displayed lists
                for(int k =0;k<this.state.loadedBuddies.size();k++){

                    int id = this.state.loadedBuddies.get(k).getId();
                    int status = this.state.loadedBuddies.get(k).getStatus();
                    int cstatus = this.state.loadedBuddies.get(k).getCallStatus();
                    int follow = this.state.loadedBuddies.get(k).getFollow();
                    String pinfo = this.state.loadedBuddies.get(k).getPresenceInfo();

                    for(int l=0;l<this.state.allBuddies.size();l++){
                        if(id==this.state.allBuddies.get(l).getId()){
                            this.state.allBuddies.get(l).setStatus(status);
                            this.state.allBuddies.get(l).setCallStatus(cstatus);
                            this.state.allBuddies.get(l).setFollow(follow);
                            this.state.allBuddies.get(l).setPresenceInfo(pinfo);
                            break;
                        }
                    }

                    for(int l=0;l<this.state.filteredBuddies.size();l++){
                        if(id==this.state.filteredBuddies.get(l).getId()){
                            this.state.filteredBuddies.get(l).setStatus(status);
                            this.state.filteredBuddies.get(l).setCallStatus(cstatus);
                            this.state.filteredBuddies.get(l).setFollow(follow);
                            this.state.filteredBuddies.get(l).setPresenceInfo(pinfo);
                            break;
                        }
                    }

                }

                if(this.state.buddyAdapter!=null){
                    this.state.buddyAdapter.setNotifyOnChange(true);
                    this.state.buddyAdapter.notifyDataSetChanged();
                }

                // refresh GUI
                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                intent.putExtra("cat","buddy_states");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                } catch (Exception e){
                }

                need_save = true;
            }

            // The announcement list is rebuilt from scratch; entries without an id are dropped,
            // and announcementsXml is emptied afterwards so the text is not kept.
            if(announcementsChanged!=0){
                this.state.announcements.clear();

                // parse announcements xml
                int j;
                int contactsFirstMatch = 0;

                // Each scan starts at the previous "/>" index, so indexOf finds the next tag; the
                // settings, override control and diversion parsers below use the same pattern.
                while( (contactsFirstMatch = announcementsXml.indexOf("<announcement ",contactsFirstMatch))>=0){

                    // get end of tag index
                    j = announcementsXml.indexOf("/>",contactsFirstMatch);
                    // get text between tag ends
                    String contactEntry = announcementsXml.substring(contactsFirstMatch,j);

                    String id = extractAttribute(contactEntry,"id");
                    String name = extractAttribute(contactEntry, "name");
                    if(!id.equals("")){
                        AnnouncementEntry announcement = new AnnouncementEntry();
                        announcement.setId(Integer.parseInt(id));
                        announcement.setName(name);
                        this.state.announcements.add(announcement);
                    }

                    contactsFirstMatch = j;
                }
                announcementsXml = "";
            }

            // Identity numbers are reconciled with the semicolon-separated 802Phone_numbers value.
            // The last list element acts as the default identity: it is created first when the
            // list is empty, new numbers are inserted before it, and the marking loop skips it, so
            // the pruning pass keeps it. Example: [A, B, default] with value "B;C" marks A and B
            // inactive, reactivates B, inserts C before default, then removes A, leaving [B, C,
            // default].
            if(settingsChanged!=0){

                // mark all numbers except the default one as inactive so we can prune them when they are not contained in the new settings
                for(int j=0;j<AppState.identityNumbers.size()-1;j++){
                    AppState.identityNumbers.get(j).setActive(false);
                }

                int j;
                int contactsFirstMatch = 0;

                while( (contactsFirstMatch = settingsXml.indexOf("<d ",contactsFirstMatch))>=0){

                    // get end of tag index
                    j = settingsXml.indexOf("/>",contactsFirstMatch);
                    // get text between tag ends
                    String xmlEntry = settingsXml.substring(contactsFirstMatch,j);

                    String name = extractAttribute(xmlEntry,"n");
                    String value = extractAttribute(xmlEntry, "v");
                    String numbers = "";

                    if(name.equals("802Phone_numbers")){

                        // process number list
                        if(AppState.identityNumbers.size()==0){
                            Account2 account = new Account2();
                            account.setActive(true);
                            account.setNumber(wwmobile.getInstance().getString(R.string.identity_default));
                            AppState.identityNumbers.add(account);
                        }

                        ArrayList<String> newNumbers;

                        // An empty value clears signallingNumber and reactivates nothing, so the
                        // pruning below leaves only the last entry.
                        if(value.equals("")){
                            AppState.signallingNumber = "";
                        }else{
                            numbers = value;
                            String[] splits = numbers.split(";");
                            newNumbers = new ArrayList<String>();
                            newNumbers.addAll(Arrays.asList(splits));

                            // test if numbers are already in
                            for(int u=0;u<newNumbers.size();u++){
                                for(int p=0;p<AppState.identityNumbers.size();p++){
                                    if(AppState.identityNumbers.get(p).getNumber().equals(newNumbers.get(u))){
                                        AppState.identityNumbers.get(p).setActive(true);
                                        newNumbers.set(u,null);
                                        break;
                                    }
                                }

                                // add number
                                if(newNumbers.get(u)!=null){
                                    Account2 account = new Account2();
                                    account.setActive(true);
                                    account.setNumber(newNumbers.get(u));
                                    AppState.identityNumbers.add(AppState.identityNumbers.size()-1,account);
                                }
                            }


                        }

                        // Pruning runs backwards so a removal does not shift the entries still to
                        // be checked.
                        for(int p=AppState.identityNumbers.size()-1;p>=0;p--){
                            if(!AppState.identityNumbers.get(p).isActive()){
                                AppState.identityNumbers.remove(p);
                            }
                        }

                    }

                    // The raw features value is kept as text; the type 1 branch later searches it
                    // for ",anorecord,".
                    if(name.equals("features")){
                        this.state.serverFeatures = value;
                    }

                    contactsFirstMatch = j;
                }

                settingsXml = "";

                // update settings
                try{
                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","voip_identity");
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                } catch (Exception e){
                }
            }

            // Override controls are rebuilt with adapter notifications off, sorted with
            // OverrideControlComparator and then pushed to the adapter in one notification.
            if(overrideControlsChanged !=0){
                AppState.overrideControlsUpdated = System.currentTimeMillis();

                this.state.overrideAdapter.setNotifyOnChange(false);

                this.state.overrideControls.clear();

                // parse override controls xml
                int j;
                int contactsFirstMatch = 0;

                while( (contactsFirstMatch = this.overrideControlsXml.indexOf("<override_control ",contactsFirstMatch))>=0){

                    // get end of tag index
                    j = this.overrideControlsXml.indexOf("/>",contactsFirstMatch);
                    // get text between tag ends
                    String contactEntry = this.overrideControlsXml.substring(contactsFirstMatch,j);

                    String controlId = extractAttribute(contactEntry,"id");
                    String name = extractAttribute(contactEntry, "name");
                    String active = extractAttribute(contactEntry,"active");

                    if(!controlId.equals("")){
                        boolean ispickup = false;

                        // A name longer than seven characters starting with the seven-character
                        // group prefix gets the localized group label in front of the rest of the
                        // name from its colon on, e.g. "Gruppe:Sales" becomes the label followed
                        // by ":Sales", and the control is flagged as a pickup.
                        if(name!=null && name.length()>7 && name.substring(0,7).equals("Gruppe:")){

                            // change text
                            name = wwmobile.getInstance().getString(R.string.group_label) + name.substring(6);

                            // change label
                            ispickup = true;
                        }

                        LegendItem control = new LegendItem();
                        control.setId(Integer.parseInt(controlId));
                        control.setName(name);
                        // Precondition: id and active must be integer strings, otherwise parseInt
                        // throws here on the UI thread.
                        control.setActive(Integer.parseInt(active));
                        control.setPickup(ispickup  ? 1 : 0);
                        this.state.overrideControls.add(control);
                    }

                    contactsFirstMatch = j;
                }

                this.overrideControlsXml = "";

                this.state.overrideControls.sort(new OverrideControlComparator());

                this.state.overrideAdapter.setNotifyOnChange(true);
                this.state.overrideAdapter.notifyDataSetChanged();

                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                intent.putExtra("cat","overwrite");
                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                } catch (Exception e){
                }

                need_save = true;
            }

            // Each diversion's description depends on whether its number equals this loader's user
            // and then on route and dp_overwrite: a route wins, then dp_overwrite 2, then 3, else
            // none. Example for the user's own number with route "100" and timeout "20": the
            // after-text, " 20 ", the seconds word, the to-word and the formatted route.
            if(diversionsChanged!=0){
                AppState.diversionsUpdated = System.currentTimeMillis();

                this.state.diversionAdapter.setNotifyOnChange(false);

                // parse diversions xml
                int j;
                int contactsFirstMatch = 0;
                this.state.diversions.clear();

                while( (contactsFirstMatch = this.diversionsXml.indexOf("<diversion ",contactsFirstMatch))>=0){

                    // get end of tag index
                    j = diversionsXml.indexOf("/>",contactsFirstMatch);
                    // get text between tag ends
                    String diversionEntry = diversionsXml.substring(contactsFirstMatch,j);

                    String number = extractAttribute(diversionEntry,"number");
                    String route = extractAttribute(diversionEntry,"route");
                    String store_vm = extractAttribute(diversionEntry, "store_vm");
                    String email = extractAttribute(diversionEntry, "email");
                    String dp_overwrite = extractAttribute(diversionEntry, "dp_overwrite");
                    String vm_greeting = extractAttribute(diversionEntry, "vm_greeting");
                    String timeout = extractAttribute(diversionEntry, "timeout");
                    if(!number.equals("")) {
                        DiversionEntry diversion = new DiversionEntry();
                        diversion.setNumber(number);
                        diversion.setRoute(route);
                        diversion.setStoreVm(store_vm);
                        diversion.setEmail(email);
                        diversion.setDpOverwrite(dp_overwrite);
                        diversion.setVmGreeting(vm_greeting);
                        diversion.setTimeout(timeout);
                        // compareTo returns 0 only for identical strings, so any other number,
                        // such as a second line, gets the shorter descriptions without a timeout.
                        if(number.compareTo(this.user)!=0){
                            if(!route.equals("")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_forwarded_to) + " " + AppState.formatPhoneNumber(route));
                            }else if(dp_overwrite.equals("2")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_voicemail_email));
                            }else if(dp_overwrite.equals("3")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_voicemail));
                            } else {
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_none));
                            }
                        }else{
                            if(!route.equals("")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_after) + " " +timeout +" "+ wwmobile.getInstance().getString(R.string.div_seconds) + " "+wwmobile.getInstance().getString(R.string.div_to) + " " + AppState.formatPhoneNumber(route));
                            }else if(dp_overwrite.equals("2")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_voicemail_email_after) + " " +timeout +" "+ wwmobile.getInstance().getString(R.string.div_seconds));
                            }else if(dp_overwrite.equals("3")){
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_voicemail_after) + " " +timeout +" "+ wwmobile.getInstance().getString(R.string.div_seconds));
                            } else {
                                diversion.setDescription(wwmobile.getInstance().getString(R.string.div_none));
                            }
                        }
                        this.state.diversions.add(diversion);
                    }

                    contactsFirstMatch = j;
                }

                diversionsXml = "";

                this.state.diversionAdapter.setNotifyOnChange(true);
                this.state.diversionAdapter.notifyDataSetChanged();

                // refresh GUI
                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                intent.putExtra("cat","diversions");

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                } catch (Exception e){
                }
            }

            // A result of 2 means rows were rewritten, so the history is reloaded and
            // main.fullRefreshNeeded reset; 1 means nothing new, and only a type 5 request
            // reloads. Both send a refresh that carries getSyncMessage, while -1 does nothing
            // here.
            if(callHistoryResult !=0){
                if(callHistoryResult==2){

                    // make callHistoryAdapter pick up changes reset dial limit and inform GUI

                    main.fullRefreshNeeded = 0;
                    this.state.callHistoryAdapter.setNotifyOnChange(false);

                    this.state.loadCallHistory(true);

                    this.state.callHistoryAdapter.setNotifyOnChange(true);
                    this.state.callHistoryAdapter.notifyDataSetChanged();

                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","callhist2");
                    intent.putExtra("msg",this.getSyncMessage());

                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                    } catch (Exception e){
                    }

                }else if(callHistoryResult==1){

                    // reload the call history only for the mobile data request

                    if(this.requestType==5){
                        main.fullRefreshNeeded = 0;
                        this.state.callHistoryAdapter.setNotifyOnChange(false);

                        this.state.loadCallHistory(true);

                        this.state.callHistoryAdapter.setNotifyOnChange(true);
                        this.state.callHistoryAdapter.notifyDataSetChanged();
                    }

                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","callhist1");
                    intent.putExtra("msg",this.getSyncMessage());

                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                    } catch (Exception e){
                    }
                }
            }

            // Only the first <p .../> entry is read: s becomes presenceState, 0 when it is not an
            // integer, and i is Base64-decoded into presenceInfo.
            if(presenceChanged!=0){
                int presence_first_match = presenceXml.indexOf("<p ",0);
                int presence_last_match = presenceXml.indexOf("/>",presence_first_match);
                String presence_entry = presenceXml.substring(presence_first_match,presence_last_match);
                String presence_state = extractAttribute(presence_entry,"s");
                String presence_info = extractAttribute(presence_entry,"i");
                int presence_state_i = 0;

                try{
                    presence_state_i = Integer.parseInt(presence_state);
                }catch(Exception e){
                }

                AppState.presenceState  = presence_state_i;
                if(presence_info!=null) {
                    // The value " . 0" counts as no info and clears presenceInfo, while a decoding
                    // failure keeps the previous text.
                    if(presence_info.equals(" . 0")){
                        presence_info = "";
                    }
                    if(!presence_info.equals("")){
                        try{
                            byte[] decoded = Base64.decode(presence_info,Base64.DEFAULT);
                            AppState.presenceInfo = new String(decoded,"UTF-8");
                        } catch (Exception e){
                        }
                    }else{
                        AppState.presenceInfo = "";
                    }
                }

                // refresh GUI
                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                intent.putExtra("cat","presence");
                intent.putExtra("msg",this.getSyncMessage());

                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                } catch (Exception e){
                }

            }

            // Type 1: when the features list contains ",anorecord,", dialNumber starts with the
            // prefix checked here and recordMode is 1, a fixed code replaces the dial number and a
            // VoIP call starts; otherwise a phone call to ctNumber is launched. Any exception,
            // such as a missing call permission, is swallowed.
            if (this.requestType==1){

                try{
                    if(this.state.serverFeatures.contains(",anorecord,") && AppState.dialNumber.startsWith("*222") && AppState.recordMode ==1){
                        AppState.dialNumber ="*200#000";
						AppState.pendingNumber = "";
						Log.d("anorecord","want start to "+AppState.dialNumber);
						AppState.mainActivity.startVoipCall(AppState.dialNumber );
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:"+ AppState.ctNumber ));
                        Context wwmobileContext = wwmobile.getInstance();
                        Log.d("wwmobile/callthrough", "start intent");
                        if(wwmobileContext!=null){
                            wwmobileContext.startActivity(intent);
                        }
                    }
                } catch (Exception e){

                }
            }

            // Type 6 always reports through the loader_error action, with a message chosen by
            // contactsStored, which the <contacts> block sets once a contact list was written.
            if (this.requestType==6) {
                Intent intent = new Intent("ch.talnedor.wwmobile.task.loader_error");
                intent.putExtra("cat", "contacts");
                if(this.state.contactsStored){
                    intent.putExtra("msg", wwmobile.getInstance().getString(R.string.contacts_loaded));
                }else{
                    intent.putExtra("msg", wwmobile.getInstance().getString(R.string.contacts_load_failed));
                }
                try{
                    LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                } catch (Exception e){

                }
            }

            // One save covers both the buddy-state and override-control changes above.
            if(need_save){
                AppState.saveSettings(wwmobile.getInstance());
            }

            // Type 111 is followed by a type 1111 override control reload, which waits a second in
            // fetchInBackground before fetching.
            if (this.requestType==111){
                // reload the override controls
                new DataLoader(null,AppState.sipUser,AppState.sipPassword,this.state,0,1111).execute(new String[]{"https://" +AppState.host +"/cti.php?function=get_override_controls&m=2&globdp_all=1&user=" +AppState.sipUser });

            }

            // note request result
            if (this.requestType==112){
                // processResponse stored the whole reply text for type 112; only the exact text
                // "1" counts as success.
                if( this.resultText!=null && this.resultText.equals("1") ){

                    // force refresh of call history view
                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","callhist3");
                    intent.putExtra("msg",this.getSyncMessage());
                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                    } catch (Exception e){

                    }

                } else {

                    // inform user about error
                    Intent intent = new Intent("ch.talnedor.wwmobile.task.loader_error");
                    intent.putExtra("cat","note");

                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                    } catch (Exception e){
                    }

                }

            }
        }

    }

    /**
     * Scans the reply for every known block and handles each one present, so one reply can update
     * several areas. Database blocks (<bg>, <buddylist>, <contacts>, <calls>, <tasklist>) are
     * written here on the worker thread, while UI-bound blocks are only flagged and cut out into
     * fields for handleResponse. A block runs from its opening tag up to, not including, its
     * closing tag; without a closing tag nothing is inserted. A failed database lock or open
     * returns at once and the later blocks of that reply are not handled.
     */
    public void processResponse(String result){

        // content-type dependent Processing
        if(result.contains("<bg>")){

            // we always require the buddy group database
            if(!BuddyDatabase.acquireLock()) return;

            // Once the lock is held, both the open-failure path and the normal end of this block
            // release BuddyDatabase.dbLock.
            BuddyDatabase budb = BuddyDatabase.getInstance(wwmobile.getInstance());
            SQLiteDatabase db;

            // open buddy group database
            try{
                db = budb.getWritableDatabase();
            } catch (Exception e){
                BuddyDatabase.dbLock.unlock();
                return;
            }

            // flag groups as changed
            groupsChanged = 1;

            // mark groups as unmatched, the default group is kept
            for(int j=1;j<AppState.buddyGroupList.size();j++){
                // Index 0 is taken as the default group and never unmarked or removed; every other
                // group must be matched again by an id in this reply to stay.
                AppState.buddyGroupList.get(j).setMatched(false);
            }

            // set default group
            if(AppState.buddyGroupList.size()==0){
                // An empty list first gets the default group with id 0, so index 0 is the default
                // from the start.
                BuddyGroup defaultGroup = new BuddyGroup();
                try{
                    defaultGroup.setName( wwmobile.getInstance().getResources().getString(R.string.group_default));
                    defaultGroup.setId(0);
                    defaultGroup.setMatched(true);
                    AppState.buddyGroupList.add(defaultGroup);
                }catch(Exception e){
                }
            }

            // delete current buddy groups
            db.execSQL("DELETE FROM buddy_groups");

            // get buddy group data
            int buddyGroupFirstMatch = result.indexOf("<bg>");
            int buddyGroupLastMatch = result.indexOf("</bg>",buddyGroupFirstMatch);
            if (buddyGroupFirstMatch>-1 && buddyGroupLastMatch>-1) {
                String sub = result.substring(buddyGroupFirstMatch,buddyGroupLastMatch);
                int pos = 0;

                // begin transaction
                db.beginTransaction();

                while (true) {
                    // search group entry
                    int start = sub.indexOf("<g ", pos);
                    if (start < 0) {
                        break;
                    }
                    int end = sub.indexOf("/>", start);
                    pos = end;
                    String entry = sub.substring(start, end);

                    // extract fields
                    String groupName = extractAttribute(entry, "n");
                    int groupId = 0;

                    // A name that is not valid Base64 stays as the raw attribute text.
                    try{
                        byte[] decoded = Base64.decode(groupName,Base64.DEFAULT);
                        groupName= new String(decoded,"UTF-8").trim();
                    } catch (Exception e){
                    }

                    // A missing or non-numeric i attribute gives id 0.
                    try{
                        groupId = Integer.parseInt(extractAttribute(entry,"i"));
                    } catch (Exception e){
                        groupId = 0;
                    }

                    try{
                        db.execSQL("INSERT INTO buddy_groups (id,name) VALUES (?,?);",
                                    new String[] {Integer.toString(groupId), groupName});
                        // Id 0 rows are still written to the table but leave the in-memory list
                        // alone, which keeps its own default; a failed insert skips the entry, so
                        // that group stays unmatched and is removed below.
                        if(groupId==0){
                        	continue;
				        }
                    }catch(SQLiteException e){
                        continue;
				    }

                    // search group
                    boolean bgFound = false;
                    for(int j=0;j<AppState.buddyGroupList.size();j++){
                        if(AppState.buddyGroupList.get(j).getId()==groupId){
                        	if(!AppState.buddyGroupList.get(j).getName().equals(groupName)){
                        		AppState.buddyGroupList.get(j).setName(groupName);
                        	}
                            AppState.buddyGroupList.get(j).setMatched(true);
                            bgFound = true;
                            break;
                        }
                    }

                    // create group
                    if(!bgFound){
                        BuddyGroup newBg = new BuddyGroup();
                        newBg.setName(groupName);
                        newBg.setId(groupId);
                        newBg.setMatched(true);
                        AppState.buddyGroupList.add(newBg);
                        Log.d("DataLoader","add buddy group "+groupName);
                    }
                }

                // remove not matched buddy groups
                int k;
                // Walking down to index 1 removes unmatched groups without shifting unvisited ones
                // and leaves index 0 in place.
                for(k=AppState.buddyGroupList.size()-1;k>0;k--){
                    if(!AppState.buddyGroupList.get(k).isMatched()){
                        AppState.buddyGroupList.remove(k);
                    }
                }

                // Sorting happens after pruning, so the comparator decides the final order,
                // including where the default group ends up.
                AppState.buddyGroupList.sort(new BuddyGroupComparator());

                // mark end of transaction
                db.setTransactionSuccessful();
                db.endTransaction();

            }

            // close database
            budb.closeDatabase(db);
            BuddyDatabase.dbLock.unlock();

            // flag buddy groups as changed
            buddyGroupsChanged = 1;
        }

        // Only the token whose uid equals AppState.uid matters: an s value of "1" sets tokenValid,
        // anything else clears it, a refresh is broadcast and the scan stops. Without a matching
        // token tokenValid keeps its value, though tokenInfoUpdated is still set.
        if(result.contains("<token_info>")){
            int token_info_first = result.indexOf("<token_info>");
            int token_info_last = result.indexOf("</token_info>",token_info_first);
            if (token_info_first>-1 && token_info_last>-1) {
                AppState.tokenInfoUpdated = System.currentTimeMillis();

                String token_info_sub = result.substring(token_info_first,token_info_last);

                int tk_index = 0;

                while(true){
                    tk_index = token_info_sub.indexOf("<token ",tk_index);
                    if(tk_index < 0){
                        break;
                    }
                    int tk_index_last = token_info_sub.indexOf("/>",tk_index);
                    String tk_entry = token_info_sub.substring(tk_index,tk_index_last);
                    String tk_uid = extractAttribute(tk_entry,"uid");
                    String tk_valid = extractAttribute(tk_entry,"s");

                    if(tk_uid.compareTo(AppState.uid)==0){

                        if(tk_valid.compareTo("1")!=0){
                            AppState.tokenValid = false;
                        }else{
                            AppState.tokenValid = true;
                        }

                        // inform gui
                        Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                        intent.putExtra("cat","token_info");
                        intent.putExtra("msg","");
                        try{
                            LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                        } catch (Exception e){
                        }
                        break;
                    }

                    tk_index = tk_index_last;
                }
            }
        }

        // Rebuilds the buddylist table and loadedBuddies from two entry kinds in the same
        // <buddylist> block: <buddy> entries stored with src 0 and <pc> entries stored with src 1.
        // Each kind is read in its own pass and transaction over the same block text, and
        // groupsChanged makes handleResponse reload the buddies from the database.
        if(result.contains("<buddylist>")){

            // load database unconditionally
            Log.d("DataLoader","load buddylist");

            // we always require the buddy database
            if(!BuddyDatabase.acquireLock()) return;

            // Once the lock is held, both the open-failure path and the end of this block release
            // BuddyDatabase.dbLock.
            BuddyDatabase budb = BuddyDatabase.getInstance(wwmobile.getInstance());

            // open buddy database
            SQLiteDatabase db;
            try{
                db = budb.getWritableDatabase();
            } catch (Exception e){
                BuddyDatabase.dbLock.unlock();
                return;
            }

            groupsChanged = 1;

            // delete old cache
            this.state.loadedBuddies.clear();

            // delete current buddy database
            db.execSQL("DELETE FROM buddylist");

            try {
                // Same 31-day VACUUM interval as the call table, tracked under a separate
                // preference key.
                if  (AppState.lastVacuumBuddylist <  (Instant.now().getEpochSecond() - 2678400)) {
                db.execSQL("VACUUM");
                AppState.lastVacuumBuddylist = Instant.now().getEpochSecond();
                SharedPreferences settings = wwmobile.getInstance().getSharedPreferences("_", Context.MODE_PRIVATE);
                settings.edit().putLong("last_vacuum_buddylist",AppState.lastVacuumBuddylist ).apply();
              }
            } catch(Exception e){
            }

            // try to get array of buddies in result text
            int buddyListFirstMatch = result.indexOf("<buddylist>");
            int buddyListLastMatch = result.indexOf("</buddylist>",buddyListFirstMatch);
            if (buddyListFirstMatch>-1 && buddyListLastMatch>-1) {
                String sub = result.substring(buddyListFirstMatch,buddyListLastMatch);
                int pos = 0;

                // begin transaction
                db.beginTransaction();

                while (true) {
                    // search buddy entry
                    int start = sub.indexOf("<buddy ", pos);
                    if (start < 0) {
                        break;
                    }
                    int end = sub.indexOf("/>", start);
                    String entry = sub.substring(start, end);

                    // extract fields
                    String user = extractAttribute(entry, "user");
                    String nick = extractAttribute(entry, "nick");
                    String number = extractAttribute(entry,"number");
                    int group_id = 0;

                    try{
                        group_id = Integer.parseInt(extractAttribute(entry,"group"));
                    } catch (Exception e){
                    }

                    // An empty nick falls back to the user name.
                    if(nick.equals("")){
                        nick = user;
                    }

                    // The id attribute is inserted as given, so an entry without id is still
                    // stored; only entries with an id get an avatar request and a list entry.
                    db.execSQL("INSERT INTO buddylist (id,user,nick,number,group_id,src) VALUES (?,?,?,?,?,0);",
                            new String[] {extractAttribute(entry, "id"),user,nick,number,Integer.toString(group_id)});
                    Log.d("insert sql","insert sql");

                    // get avatar
                    if(!extractAttribute(entry, "id").equals("")) loadAvatar(Integer.parseInt(extractAttribute(entry, "id")));

                    if(!extractAttribute(entry, "id").equals("") && !nick.equals("")){
                        Buddy newBuddy = new Buddy();
                        newBuddy.setNick(nick);
                        newBuddy.setNumber(number);
                        newBuddy.setUser(user);
                        newBuddy.setId(Integer.parseInt(extractAttribute(entry, "id")));
                        newBuddy.setGroupId(group_id);
                        // -3 is the starting value for both statuses, the same one the <bs> block
                        // uses when seeding; a later state for this id overwrites it.
                        newBuddy.setCallStatus(-3);
                        newBuddy.setStatus(-3);
                        newBuddy.setFollow(0);
                        newBuddy.setPresenceInfo("");

                        Log.d("DataLoader","add buddy: "+user+" group: "+group_id);
                        this.state.loadedBuddies.add(newBuddy);
                    }

                    // prepare search of next buddy
                    pos = end;
                }

                // mark end of transaction
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // get array of abbreviated numbers in result text
            buddyListFirstMatch = result.indexOf("<buddylist>");
            buddyListLastMatch = result.indexOf("</buddylist>",buddyListFirstMatch);
            if (buddyListFirstMatch>-1 && buddyListLastMatch>-1) {
                String abbrec_sub = result.substring(buddyListFirstMatch,buddyListLastMatch);
                int abbrec_pos = 0;

                // begin transaction
                db.beginTransaction();

                while (true) {
                    // search abbrec entry
                    int abbrec_start = abbrec_sub.indexOf("<pc ", abbrec_pos);
                    if (abbrec_start < 0) {
                        break;
                    }
                    int abbrec_end = abbrec_sub.indexOf("/>", abbrec_start);
                    String abbrec_entry = abbrec_sub.substring(abbrec_start, abbrec_end);

                    // extract fields
                    String first_name = extractAttribute(abbrec_entry,"f");
                    String surname = extractAttribute(abbrec_entry,"s");
                    String company = extractAttribute(abbrec_entry,"c");
                    String phone6 = extractAttribute(abbrec_entry,"n");
                    String phone7 = extractAttribute(abbrec_entry,"o");
                    String phone8 = extractAttribute(abbrec_entry,"m");

                    int abbrec_group_id = 0;

                    try{
                        abbrec_group_id = Integer.parseInt(extractAttribute(abbrec_entry,"g"));
                    } catch (Exception e){
                    }

                    // idx chooses the number: 1 takes n, 2 takes o, 3 takes m, each only when
                    // non-empty; otherwise the first non-empty of n, o, m is used. Example: idx 2
                    // with o empty and n "100" falls through to n and gives "100".
                    int idxi = 0;

                    try{
                        idxi = Integer.parseInt(extractAttribute(abbrec_entry,"idx"));
                    } catch (Exception e){

                    }

                    // Name examples: f "Anna", s "Meier", c "Co" gives "Anna Meier - Co"; f "Anna"
                    // with s "Meier" gives "Anna Meier"; f empty gives s, else c; f "Anna" with s
                    // empty stays "Anna" whatever c holds.
                    if(!first_name.equals("") && !surname.equals("") && !company.equals("")){
                        first_name = first_name + " " + surname + " - " +company;
                    }else if(!first_name.equals("") && !surname.equals("")){
                        first_name = first_name + " " + surname;
                    }else if(first_name.equals("")){
                        if(!surname.equals("")){
                            first_name = surname;
                        }else if(!company.equals("")){
                            first_name = company;
                        }else{
                            first_name = "";
                        }
                    }

                    // choose the number selected by idx, else the first one available
                    if(idxi==1 && phone6!=null && !phone6.equals("")){
                        phone8 = phone6;
                    }else if(idxi==2 && phone7!=null && !phone7.equals("")){
                        phone8 = phone7;
                    }else if(idxi==3 && phone8!=null && !phone8.equals("")){
                        // keep the "m" number
                    }else if(phone6==null || phone6.equals("")){
                        if(phone7==null || phone7.equals("")){
                            if(phone8==null || phone8.equals("")){
                                phone8 = "";
                            }
                        }else{
                            phone8 = phone7;
                        }
                    } else {
                        phone8 = phone6;
                    }

                    String id = extractAttribute(abbrec_entry, "id");

                    if(!phone8.equals("") && !first_name.equals("") && !id.equals("")){

                        // In the table the chosen number goes into the user column and the n
                        // attribute into number, while the Buddy gets the chosen number as both
                        // user and number.
                        db.execSQL("INSERT INTO buddylist (id,user,nick,number,group_id,src) VALUES (?,?,?,?,?,1);",
                                new String[] {id,phone8,first_name,phone6,Integer.toString(abbrec_group_id)});

                        if(!id.equals("") && !first_name.equals("")){

                            Buddy abbrecBuddy = new Buddy();
                            abbrecBuddy.setNick(first_name);
                            abbrecBuddy.setNumber(phone8);
                            abbrecBuddy.setUser(phone8);
                            abbrecBuddy.setId(Integer.parseInt(id));
                            abbrecBuddy.setSource(1);
                            abbrecBuddy.setGroupId(abbrec_group_id);
                            abbrecBuddy.setCallStatus(-3);
                            abbrecBuddy.setStatus(-3);
                            abbrecBuddy.setFollow(0);
                            abbrecBuddy.setPresenceInfo("");

                            this.state.loadedBuddies.add(abbrecBuddy);
                        }
                    }

                    // prepare search of next entry
                    abbrec_pos = abbrec_end;
                }

                // mark end of transaction
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // close database
            budb.closeDatabase(db);
            BuddyDatabase.dbLock.unlock();
        }

        // States are applied only to loadedBuddies here; handleResponse copies them into the
        // displayed lists on the UI thread.
        if( result.contains("<bs>")){
            // we do not need to persist this data so we directly load to cache
            Log.d("DataLoader","load busy states");

            // flag buddy states as changed
            buddyStatesChanged = 1;

            // With no loaded buddy list but a non-empty displayed list, loadedBuddies is seeded
            // from allBuddies with the -3 starting status, so states can still be matched by id
            // without a buddylist reply.
            if(this.state.loadedBuddies.size()==0 && this.state.allBuddies.size()>0){
                for(int je=0;je<this.state.allBuddies.size();je++){
                    Buddy entry = this.state.allBuddies.get(je);
                    Buddy newBuddy = new Buddy();
                    newBuddy.setNick(entry.getNick());
                    newBuddy.setNumber(entry.getNumber());
                    newBuddy.setUser(entry.getUser());
                    newBuddy.setId(entry.getId());
                    newBuddy.setCallStatus(-3);
                    newBuddy.setStatus(-3);
                    newBuddy.setFollow(0);
                    newBuddy.setPresenceInfo("");
                    this.state.loadedBuddies.add(newBuddy);
                }
            }

            // try to get array of buddy states in result text
            int buddyListFirstMatch = result.indexOf("<bs>");
            int buddyListLastMatch = result.indexOf("</bs>",buddyListFirstMatch);

            if (buddyListFirstMatch>-1 && buddyListLastMatch>-1) {
                String buddy_status_list = result.substring(buddyListFirstMatch,buddyListLastMatch);
                int buddy_status_index = 0;

                while(true){
                    buddy_status_index = buddy_status_list.indexOf("<s ",buddy_status_index);
                    if(buddy_status_index < 0){
                        break;
                    }
                    int entry_end = buddy_status_list.indexOf("/>",buddy_status_index);


                    String buddy_status_line = buddy_status_list.substring(buddy_status_index,entry_end);
                    String i = extractAttribute(buddy_status_line,"i");
                    String s = extractAttribute(buddy_status_line,"s");
                    String b = extractAttribute(buddy_status_line,"b");
                    String t = extractAttribute(buddy_status_line,"t");
                    String m = extractAttribute(buddy_status_line,"m");
                    String pi = extractAttribute(buddy_status_line,"pi");

                    // The latest t value is kept in buddyStatesTs and sent as ts with the type 2
                    // request that handleResponse starts after type 77.
                    if(!t.equals("")){
                        this.state.buddyStatesTs = t;
                    }

                    // The s attribute becomes the call status and b the status; m sets follow, 0
                    // when absent, and pi is Base64-decoded presence info, kept unchanged when
                    // decoding fails and cleared when absent.
                    if(!s.equals("") && !b.equals("") && !i.equals("")){

                        int buddy_id = Integer.parseInt(i);

                        for(int k =0;k<this.state.loadedBuddies.size();k++){
                            if(this.state.loadedBuddies.get(k).getId()==buddy_id){
                                this.state.loadedBuddies.get(k).setStatus(Integer.parseInt(b));
                                this.state.loadedBuddies.get(k).setCallStatus(Integer.parseInt(s));
                                if(!m.equals("")){
                                    this.state.loadedBuddies.get(k).setFollow(Integer.parseInt(m));
                                }else{
                                    this.state.loadedBuddies.get(k).setFollow(0);
                                }

                                if(pi!=null && !pi.equals("")){
                                    try{
                                        byte[] decoded = Base64.decode(pi,Base64.DEFAULT);
                                        pi=new String(decoded,"UTF-8");
                                        this.state.loadedBuddies.get(k).setPresenceInfo(pi);
                                    } catch (Exception e){
                                    }
                                }else{
                                    this.state.loadedBuddies.get(k).setPresenceInfo("");
                                }

                                break;
                            }
                        }

                    }

                    buddy_status_index = entry_end;
                }

            }

        }

        // Replaces the whole contacts table with the reply's <contact> entries inside one
        // transaction.
        if( result.contains("<contacts>")){

            // load contacts into database unconditionally
            if(!ContactDatabase.acquireLock()) return;

            ContactDatabase cdb = ContactDatabase.getInstance(wwmobile.getInstance());

            // open contact database
            SQLiteDatabase db;
            try{
                db = cdb.getWritableDatabase();
            } catch (Exception e){
                ContactDatabase.dbLock.unlock();
                return;
            }

            // delete current contacts
            db.execSQL("DELETE FROM contacts");
            // Unlike the buddy and call tables, the contacts table is vacuumed on every contact
            // load.
            db.execSQL("VACUUM");

            // try to get array of contacts in result text
            int contactsFirstMatch = result.indexOf("<contacts>");
            int contactsLastMatch = result.indexOf("</contacts>",contactsFirstMatch);

            if (contactsFirstMatch>-1 && contactsLastMatch>-1) {
                String sub = result.substring(contactsFirstMatch,contactsLastMatch);
                String entry;
                String[] fields;
                int pos = 0;

                // begin transaction
                db.beginTransaction();

                while (true) {
                    // search contact entry
                    int start = sub.indexOf("<contact ", pos);
                    if (start < 0) {
                        break;
                    }
                    int end = sub.indexOf("/>", start);
                    entry = sub.substring(start,end);

                    // Columns follow the INSERT order below; an absent attribute becomes an empty
                    // string rather than NULL.
                    fields = new String[6];
                    fields[0] = extractAttribute(entry,"firstname");
                    fields[1] = extractAttribute(entry,"surname");
                    fields[2] = extractAttribute(entry,"company");
                    fields[3] = extractAttribute(entry,"number");
                    fields[4] = extractAttribute(entry,"office");
                    fields[5] = extractAttribute(entry, "mobile");

                    db.execSQL("INSERT INTO contacts (firstname,surname,company,number,office,mobile) VALUES (?,?,?,?,?,?)",fields);

                    // prepare search of next contact
                    pos = end;
                }

                // mark end of transaction
                db.setTransactionSuccessful();
                db.endTransaction();

                // Both synchronizeDone and contactsStored are only set after the block was parsed
                // and committed, so a reply without a closing tag leaves them untouched.
                AppState.synchronizeDone = "1";
                AppState.saveSettings(wwmobile.getInstance());

                this.state.contactsStored = true;

            }

            // close contact database
            cdb.closeDatabase(db);
            ContactDatabase.dbLock.unlock();

        }

        if( result.contains("<contact_ts>")){

            int contactTsFirstMatch = result.indexOf("<contact_ts>");
            int contactTsLastMatch = result.indexOf("</contact_ts>",contactTsFirstMatch);

            if (contactTsFirstMatch>-1 && contactTsLastMatch>-1) {
                // 12 is the length of "<contact_ts>", so sub is the text between the tags; unlike
                // the synced value below it is not saved to settings here.
                String sub = result.substring(contactTsFirstMatch+12,contactTsLastMatch);

                if(sub != null && sub.length()>0){

                	AppState.contactTimestamp = sub;
                	
                    // update GUI
                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","contact_ts");
                    intent.putExtra("msg","");
                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                    } catch (Exception e){
                    }
                }
            }

        }

        if( result.contains("<synced_contact_ts>")){

            int contactSyncTsFirstMatch = result.indexOf("<synced_contact_ts>");
            int contactSyncTsLastMatch = result.indexOf("</synced_contact_ts>",contactSyncTsFirstMatch);

            if (contactSyncTsFirstMatch>-1 && contactSyncTsLastMatch>-1) {
                // 19 is the length of "<synced_contact_ts>"; an empty value leaves syncedContactTs
                // unchanged and sends no refresh.
                String sub = result.substring(contactSyncTsFirstMatch+19,contactSyncTsLastMatch);

                if(sub != null && sub.length()>0){

                    AppState.syncedContactTs = sub;

                    AppState.saveSettings(wwmobile.getInstance());

                    // update GUI
                    Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                    intent.putExtra("cat","contact_ts");
                    intent.putExtra("msg","");
                    try{
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                    } catch (Exception e){
                    }
                }
            }

        }

        if( result.contains("<contact_access>")){

            int contactAccessFirstMatch = result.indexOf("<contact_access>");
            int contactAccessLastMatch = result.indexOf("</contact_access>",contactAccessFirstMatch);

            if (contactAccessFirstMatch>-1 && contactAccessLastMatch>-1) {
                String sub = result.substring(contactAccessFirstMatch+16,contactAccessLastMatch);
            }

        }

        if( result.contains("<an_access>")){

            int anAccessFirstMatch = result.indexOf("<an_access>");
            int anAccessLastMatch = result.indexOf("</an_access>",anAccessFirstMatch);

            if (anAccessFirstMatch>-1 && anAccessLastMatch>-1) {
                String sub = result.substring(anAccessFirstMatch+11,anAccessLastMatch);
            }

        }

        // Only the text between <dir> and </dir> is handed on, and each entry in it updates a name
        // override.
        if( result.contains("<dir>")){

            // read names from global directory
            int dirFirstMatch = result.indexOf("<dir>");
            int dirLastMatch = result.indexOf("</dir>",dirFirstMatch);

            if (dirFirstMatch>-1 && dirLastMatch>-1) {
                String sub = result.substring(dirFirstMatch,dirLastMatch);
                parseDirectory(sub);
            }

        }

        // parse call history xml
        if( result.contains("<calls>")){
            int callsFirstMatch = result.indexOf("<calls>");
            int callsLastMatch = result.indexOf("</calls>",callsFirstMatch);
            if (callsFirstMatch>-1 && callsLastMatch>-1) {
                String sub = result.substring(callsFirstMatch,callsLastMatch);

                // History replies are merged incrementally with background 1.
                callHistoryResult = storeCallHistory(sub,"call_history",1);

                // save the new sync timestamp
                if(callHistoryResult==2){
                    AppState.saveSettings(wwmobile.getInstance());
                }

            }
        }

        // parse tasklist xml
        if( result.contains("<tasklist>")){
            int callsFirstMatch = result.indexOf("<tasklist>");
            int callsLastMatch = result.indexOf("</tasklist>",callsFirstMatch);
            if (callsFirstMatch>-1 && callsLastMatch>-1) {
                String sub = result.substring(callsFirstMatch,callsLastMatch);

                // Task lists use background 0, which always empties call_tasks first and reports 2
                // even for an empty list.
                callHistoryResult = storeCallHistory(sub,"call_tasks",0);
            }
        }

        // parse diversions xml
        if( result.contains("<diversions>")){

            // The flag is set even when the closing tag is missing; the kept text is then empty
            // and handleResponse clears the list without adding entries. The override control,
            // announcement, settings and presence blocks below work the same way.
            diversionsChanged = 1;

            int diversionsFirstMatch = result.indexOf("<diversions>");
            int diversionsLastMatch = result.indexOf("</diversions>",diversionsFirstMatch);
            if (diversionsFirstMatch>-1 && diversionsLastMatch>-1) {
                diversionsXml = result.substring(diversionsFirstMatch,diversionsLastMatch);
            }else{
                diversionsXml = new String("");
            }
        }

        // parse override controls xml
        if( result.contains("<override_controls>")){

            overrideControlsChanged = 1;

            int overrideControlsMatch = result.indexOf("<override_controls>");
            int overrideControlsLastMatch = result.indexOf("</override_controls>",overrideControlsMatch);
            if (overrideControlsMatch>-1 && overrideControlsLastMatch>-1) {
                overrideControlsXml = result.substring(overrideControlsMatch,overrideControlsLastMatch);
            }else{
                overrideControlsXml = new String("");
            }
        }

        // parse announcements xml
        if( result.contains("<announcements>")){

            announcementsChanged = 1;

            int announcementsMatch = result.indexOf("<announcements>");
            int announcementsLastMatch = result.indexOf("</announcements>",announcementsMatch);
            if (announcementsMatch>-1 && announcementsLastMatch>-1) {
                announcementsXml = result.substring(announcementsMatch,announcementsLastMatch);
            }else{
                announcementsXml = new String("");
            }
        }

        // parse settings xml
        if( result.contains("<settings>")){

            settingsChanged = 1;

            int settingsMatch = result.indexOf("<settings>");
            int settingsLastMatch = result.indexOf("</settings>",settingsMatch);
            if (settingsMatch>-1 && settingsLastMatch>-1) {
                settingsXml = result.substring(settingsMatch,settingsLastMatch);
            }else{
                settingsXml = new String("");
            }
        }

        // parse has-tls xml
        if( result.contains("<has_tls>")){

            Log.d("wwmobile","<has_tls>");

            boolean has_tls,use_tls;

            // 9 is the length of "<has_tls>", so the substring starts right after the opening tag.
            int hasTlsMatch = result.indexOf("<has_tls>")+9;
            int hasTlsLastMatch = result.indexOf("</has_tls>",hasTlsMatch);
            if (hasTlsMatch>-1 && hasTlsLastMatch>-1) {
                // Only a value of exactly 1 enables hasTls; any other integer disables it.
                if(Integer.parseInt(result.substring(hasTlsMatch,hasTlsLastMatch))==1){
                    this.state.hasTls = true;
                }else{
                    this.state.hasTls = false;
                }
            }else{
                this.state.hasTls = false;
            }

            // Four cases follow: server TLS without local certificates requests a resync, local
            // certificates without server TLS delete them, both present checks the CA sum and the
            // sync age, and neither changes nothing.
            use_tls = AppState.hasCertificates();
            has_tls = this.state.hasTls;

            if(has_tls && !use_tls){

                Log.d("wwmobile","has_tls and !use_tls");

                this.state.resyncTls = true;

            }else if(!has_tls && use_tls){

                Log.d("wwmobile", "!has_tls and use_tls");
                this.updateTlsFiles();
                this.state.resyncTls = false;

            }else if (has_tls && use_tls) {

                Log.d("wwmobile", "has_tls and use_tls");

                if(result.contains("<ca_sum>")){
                    int caSumMatch = result.indexOf("<ca_sum>")+8;
                    int caSumLastMatch = result.indexOf("</ca_sum>",caSumMatch);
                    if (caSumMatch>-1 && caSumLastMatch>-1) {
                        String ca_sum = result.substring(caSumMatch,caSumLastMatch);
                        // A stored caHash is replaced only when it is non-empty and differs from
                        // the reply's sum, so an empty stored hash never triggers a resync here.
                        if(!AppState.caHash.equals("") && !AppState.caHash.equals(ca_sum)){
                            AppState.caHash = ca_sum;
                            this.state.resyncTls = true;
                            Log.d("wwmobile", "should resync certs");
                        }
                    }
                }

                // 43200 seconds is 12 hours; lastCertSync is in seconds, and abs makes a sync time
                // more than 12 hours in the future trigger a resync too.
                if(StrictMath.abs((System.currentTimeMillis()/1000)-AppState.lastCertSync)>43200){
                    this.state.resyncTls = true;
                }
            }

        }

        // parse presence xml
        if( result.contains("<ps>")){

            presenceChanged = 1;

            int presenceFirstMatch = result.indexOf("<ps>");
            int presenceLastMatch = result.indexOf("</ps>",presenceFirstMatch);
            if (presenceFirstMatch>-1 && presenceLastMatch>-1) {
                presenceXml = result.substring(presenceFirstMatch,presenceLastMatch);
            }else{
                presenceXml = new String("");
            }
        }

        // parse get_cert data
        if(this.requestType == 33){
            // certificates are unchanged when the server sends neither new ones nor a tls removal
            boolean unchanged = !result.contains("<no_tls/>") && !result.contains("<ca_crt>") && AppState.hasCertificates();
            // tlsAvailable turns false only when new certificate material was expected but the CA,
            // client certificate or key could not be written, or TLS was removed; lastCertSync
            // only advances while it stays true.
            boolean tlsAvailable = true;

            if(!unchanged){
                boolean written = false;
                String cacData = null;

                try{
                    if(result.contains("<ca_crt>")){
                        Log.d("wwmobile","ca_crt found");
                        int caCrtFirstMatch = result.indexOf("<ca_crt>")+8;
                        int caCrtLastMatch = result.indexOf("</ca_crt>",caCrtFirstMatch);
                        // 8 is the length of "<ca_crt>"; the closing tag must lie after the start,
                        // so empty content writes nothing and written stays false.
                        if (caCrtFirstMatch>-1 && caCrtLastMatch>caCrtFirstMatch) {
                            cacData = result.substring(caCrtFirstMatch,caCrtLastMatch);
                            written = this.writeFile(cacData,"ca.crt",wwmobile.getInstance());
                        }
                    }
                } catch (Exception e){
                    cacData = null;
                    written = false;
                }

                // bundle the CA certificate with the built-in CA list
                if(cacData != null){
                    // calist.crt holds the downloaded CA followed by the bundled list from
                    // R.raw.ca_bundle; its existence decides whether handleResponse sends
                    // clientCertSum with get_cert.
                    try{
                        String cacList = cacData + this.readRawResource(R.raw.ca_bundle);
                        this.writeFile(cacList,"calist.crt",wwmobile.getInstance());
                    } catch (Exception e){
                    }
                }

                String cltData = null;
                boolean clientWritten = false;

                try{
                    if(result.contains("<client_crt>")){
                        Log.d("wwmobile","client crt found");
                        int clientCrtFirstMatch = result.indexOf("<client_crt>")+12;
                        int clientCrtLastMatch = result.indexOf("</client_crt>",clientCrtFirstMatch);
                        if (clientCrtFirstMatch>-1 && clientCrtLastMatch>clientCrtFirstMatch) {
                            cltData = result.substring(clientCrtFirstMatch,clientCrtLastMatch);
                            clientWritten = this.writeFile(cltData,"client.crt",wwmobile.getInstance());
                        }
                    }
                } catch (Exception e){
                    cltData = null;
                }

                // Each digest byte becomes two lowercase hex digits, e.g. 0x0A gives "a", padded
                // to "0a", so the sum always has 32 characters.
                if(cltData != null){
                    MessageDigest md = null;
                    try {
                        md = MessageDigest.getInstance("MD5");
                        md.update(cltData.getBytes());
                        byte byteData[] = md.digest();
                        //convert the byte to hex format
                        StringBuilder sb = new StringBuilder();
                        for (byte b : byteData) {
                            String h = Integer.toHexString(b & 0xFF);
                            while (h.length() < 2)
                                h = "0" + h;
                            sb.append(h);
                        }
                        // clientCertSum is sent as csum on later type 33 requests.
                        AppState.clientCertSum = sb.toString();
                    } catch (Exception e) {
                    }
                }

                // written ends true only if the CA, the client certificate and the key were all
                // written and no <no_tls/> came.
                if(!clientWritten){
                    written = false;
                }

                try{
                    if(result.contains("<client_key>")){
                        Log.d("wwmobile","client key found");
                        int clientKeyFirstMatch = result.indexOf("<client_key>")+12;
                        int clientKeyLastMatch = result.indexOf("</client_key>",clientKeyFirstMatch);
                        if (clientKeyFirstMatch>-1 && clientKeyLastMatch>clientKeyFirstMatch) {
                            String cltKey = result.substring(clientKeyFirstMatch,clientKeyLastMatch);
                            if(!this.writeFile(cltKey,"client.key",wwmobile.getInstance())){
                                written = false;
                            }
                        }else{
                            written = false;
                        }
                    }else{
                        written = false;
                    }
                } catch (Exception e){
                    written = false;
                }

                boolean keepTls;
                try{
                    // A <no_tls/> reply removes the local certificate files through updateTlsFiles
                    // and marks TLS as unavailable.
                    if(result.contains("<no_tls/>")){
                        written = false;
                        this.updateTlsFiles();
                        keepTls = false;
                    }else{
                        keepTls = true;
                    }
                } catch (Exception e){
                    keepTls = true;
                }

                // accountChanged is raised whenever TLS is kept and tlsEnable is non-zero, even
                // when some file could not be written.
                if(keepTls && AppState.tlsEnable !=0) {
                    wwmobile.accountChanged = true;
                }

                if(!written){
                    Log.d("wwmobile","tls not available");
                    tlsAvailable = false;
                }
            }

            // In the unchanged case nothing was written, yet the sync time is still refreshed,
            // which postpones the 12-hour resync check.
            if(tlsAvailable){
                // update timestamp
                AppState.lastCertSync = System.currentTimeMillis()/1000;
                wwmobile wwmobile_a = wwmobile.getInstance();
                if(wwmobile_a!=null){
                    AppState.saveSettings(wwmobile_a);
                }
                if(unchanged){
                    Log.d("wwmobile","tls certs did not change");
                }else{
                    Log.d("wwmobile","tls certs did change");
                }
            }
        }

        // The type 112 reply is kept whole so handleResponse can compare it with "1".
        if(this.requestType == 112){
            this.resultText = result;
        }

        try {
            // The text between the '>' that closes the first <title ...> tag and </title> inside
            // the first <entry> becomes resultText, with &amp; unescaped; e.g. <entry><title
            // type="text">A &amp; B</title></entry> gives "A & B". Malformed input leaves
            // resultText at its empty starting value.
            if(this.requestType == 76 && result.contains("<entry>")){
                int firstMatch = result.indexOf("<entry>");
                int lastMatch = result.indexOf("</entry>",firstMatch);
                if (firstMatch>-1 && lastMatch>firstMatch) {
                    String entry = result.substring(firstMatch,lastMatch);
                    int titleStart = entry.indexOf("<title ",0);
                    if(titleStart>=0){
                        int titleEnd = entry.indexOf("</title>",titleStart);
                        if(titleEnd>=0 && titleEnd>titleStart){
                            int textStart = entry.indexOf(">",titleStart);
                            if(textStart>titleStart && textStart<titleEnd){
                                String title = entry.substring(textStart+1,titleEnd);
                                if(title!=null && !title.equals("")){
                                    this.resultText =  title.replace("&amp;","&");
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
        }

    }
    
    /**
     * Returns the value of the first name= found in xml, read up to the next copy of whichever
     * character follows the '=', so both quote styles work; &amp; becomes &. Example: name "nick"
     * in <buddy id="4" nick='Bo' gives "Bo". A name that ends another attribute's name matches
     * that one if it comes first. Returns "" when name= is absent or the closing quote is missing,
     * and throws StringIndexOutOfBoundsException if '=' is the last character.
     */
    public String extractAttribute(String xml, String name){
        int i;
        if((i=xml.indexOf(name+"="))==-1){
            return "";
        }
        char delim = xml.charAt(i+name.length()+1);
        int j=i+(name.length()+2);
        int k=xml.indexOf(delim,j);
        if(k>-1){
            // handle XML entities
            String contents = xml.substring(j,k);
            contents = contents.replace("&amp;","&");
            return contents;
        }else{
            return "";
        }
    }

    /**
     * Hex MD5 of the UTF-8 bytes; %032x on a positive BigInteger keeps leading zeros, so a digest
     * starting with byte 0x00 still yields 32 digits. Returns "" if the platform has no MD5.
     */
    public String md5(String string) {

        // Create MD5 Hash
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(string.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1,digest.digest()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Decodes the Base64 body, then strips and stores the session header: the text between
     * <sessionData> and <sessionData/> supplies the static timestamp and sessionId that sign the
     * next request, and only what follows the end marker is returned. A body containing the 401
     * text raises retryCount and authFailures and yields "", so processResponse finds no blocks;
     * any other body resets both counters.
     */
    public String readBase64Response(InputStream is,int length) throws IOException{
    	// read up to the announced number of decoded bytes
    	Base64InputStream b64in = new Base64InputStream(is, Base64.DEFAULT);
    	ByteArrayOutputStream slurp = new ByteArrayOutputStream();
    	byte[] chunk = new byte[8192];
    	int bytesRead,totalBytesRead=0;

        // Each read asks for at most the bytes still allowed, e.g. a limit of 10000 reads 8192 and
        // then at most 1808; the loop also ends at end of stream.
        while(totalBytesRead<length && (bytesRead=b64in.read(chunk,0,Math.min(chunk.length,length-totalBytesRead)))>-1){
            slurp.write(chunk,0,bytesRead);
            totalBytesRead += bytesRead;
        }
        
        if(totalBytesRead>length) return "";
        
        String data_result = slurp.toString("UTF-8");
        
        // store timestamp and session for next auth
        int session_end;
        if(data_result.contains("<sessionData>")){
        	int first_match = data_result.indexOf("<sessionData>");
        	// The end marker is the self-closing <sessionData/>, not </sessionData>; 13 is the
        	// length of the opening tag and 14 that of the end marker.
        	session_end = data_result.indexOf("<sessionData/>");
        	if(first_match>-1 && session_end>-1){
				first_match+=13;
				String s = data_result.substring(first_match,session_end);
				// Values sit in angle brackets after "Timestamp: " and "Session: ", 12 and 10
				// characters counting the '<', and end at the next '>', e.g. "Session: <abc>"
				// gives "abc".
				if(s.contains("Timestamp: <")){
					int value_start = s.indexOf("Timestamp: <")+12;
					int value_end = s.indexOf(">",value_start);
					if(value_start>-1 && value_end>-1){
						timestamp = s.substring(value_start,value_end);
					}
				}
				if(s.contains("Session: <")){
					int value_start = s.indexOf("Session: <")+10;
					int value_end = s.indexOf(">",value_start);
					if(value_start>-1 && value_end>-1){
						sessionId = s.substring(value_start,value_end);
					}
				}
			}
        }else{
            // session_end is 0 here and -1 when only the opening tag exists; either way the whole
            // text is returned below.
            session_end = 0;
        }
        
        // handle authorization required reply
        if(data_result.contains("HTTP/1.1 401 Authentication Required")){
            // Counting the failure here leaves requestActive true, so handleResponse does not add
            // a second increment for the same attempt.
            retryCount++;
            authFailures++;
        	return "";
        }
        
        // reset retry counter and return text
        retryCount = 0;
        // Any reply without the 401 text counts as authenticated, so both counters restart at 0.
        authFailures = 0;

        if(session_end>0){
        	return data_result.substring(session_end+14);
        } else {
        	return data_result;
        }

    }

}
