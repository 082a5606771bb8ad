/*
 * Turns phone numbers and route ids into display names and searches contacts, drawing on an app
 * contact table, a buddy list (in memory in main.appState, or the buddylist table) and the device
 * address book. Three static lists of data.CacheEntry hold state across calls. routeCache and
 * lookupCache memoize resolveRoute and lookupName results, misses included, until clearCaches
 * empties them. overrideCache holds values set through setOverride and survives clearCaches.
 * searchContacts merges app and device matches into one sorted list and asks for contact
 * permission when it is missing. toDialNumber normalizes device numbers into the digit form the
 * other methods compare.
 */
package ch.talnedor.wwmobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ContactLookup {

    /**
     * Key is one route part, value is the matching buddy nick or the part itself when no buddy
     * matched.
     */
    private static ArrayList routeCache = new ArrayList();
    /**
     * Key is a number, value is the resolved name, or "" for a number that nothing matched, so a
     * miss is not looked up again until clearCaches.
     */
    private static ArrayList lookupCache = new ArrayList();
    /**
     * Each entry carries a changed flag that setOverride raises whenever it stores a new or
     * different value.
     */
    private static ArrayList overrideCache = new ArrayList();

    /**
     * Linear search by key. An existing entry is updated and flagged changed only when the value
     * differs, so setting the same value again leaves the flag as it was; an unknown key is
     * appended with changed set.
     */
    public static synchronized void setOverride(String key, String value) {
        boolean found = false;

        for (int i = 0; i < overrideCache.size(); i++) {
            if (((data.CacheEntry)(overrideCache.get(i))).getKey().equals(key)) {
                found = true;
                if (!((data.CacheEntry)(overrideCache.get(i))).getValue().equals(value)) {
                    ((data.CacheEntry)(overrideCache.get(i))).setValue(value);
                    ((data.CacheEntry)(overrideCache.get(i))).setChanged(true);
                }
                break;
            }
        }

        if (found) {
            return;
        }

        data.CacheEntry c = new data.CacheEntry();
        c.setKey(key);
        c.setValue(value);
        c.setChanged(true);
        overrideCache.add(c);
    }


    /**
     * Only the lookup memos are emptied; overrideCache keeps its entries.
     */
    public static synchronized void clearCaches() {
        routeCache.clear();
        lookupCache.clear();
    }



    /**
     * Returns the contacts matching query, app contacts (source 0) first, then device contacts
     * (source 1), sorted by data.Contact's natural order. mode 1 treats query as a regular
     * expression on names and digits as a number fragment; any other mode does a substring match
     * on names. An empty query lists contacts unfiltered. Only entries with at least one of
     * number, office or mobile set are returned.
     */
    public static ArrayList searchContacts(String query, Activity activity, int mode, String digits) {
        ArrayList<data.Contact> contacts = new ArrayList<data.Contact>();
        ArrayList<data.Contact> phoneContacts = new ArrayList<data.Contact>();
        data.ContactDatabase manager = data.ContactDatabase.getInstance(activity);
        SQLiteDatabase db = manager.getReadableDatabase();

        Cursor res = null;
        try {
            if (!query.equals("")) {
                if (!query.isEmpty()) {
                    // Mode 1 matches the regular expression against four orderings of first name,
                    // surname and company, or digits as a substring of any of the three number
                    // columns, and keeps at most 10 rows.
                    if (mode == 1) {
                        String ap = "%" + digits + "%";
                        res = db.rawQuery("SELECT firstname,surname,company,number,office,mobile FROM contacts WHERE (number not like '' OR office not like '' or mobile not like '') AND ((firstname || ' ' || surname || ' ' || company REGEXP ? OR surname || ' ' || firstname || ' ' || company REGEXP ? OR company || ' ' || surname || ' ' || firstname REGEXP ? OR company || ' ' || firstname || ' ' || surname REGEXP ?) OR (number like ?) OR (office like ?) OR (mobile like ?)) ORDER BY firstname,surname,company LIMIT 10", new String[] {query,query,query,query,ap,ap,ap});
                    } else {
                        // Substring match on the same four name orderings, so "Muster Anna" and
                        // "Anna Muster" both match a query of "anna mu"; at most 200 rows.
                        String ap = "%" + query + "%";
                        res = db.rawQuery("SELECT firstname,surname,company,number,office,mobile FROM contacts WHERE (number not like '' OR office not like '' or mobile not like '') AND (firstname || ' ' || surname || ' ' || company LIKE ? OR surname || ' ' || firstname || ' ' || company LIKE ? OR company || ' ' || surname || ' ' || firstname LIKE ? OR company || ' ' || firstname || ' ' || surname LIKE ?) ORDER BY firstname,surname,company LIMIT 200", new String[] {ap,ap,ap,ap});
                    }
                } else {
                    // Without a filter the 200 alphabetically first contacts with a number are
                    // returned.
                    res = db.rawQuery("SELECT firstname,surname,company,number,office,mobile FROM contacts WHERE (number not like '' OR office not like '' or mobile not like '') ORDER BY firstname,surname,company LIMIT 200", null);
                }
            } else {
                res = db.rawQuery("SELECT firstname,surname,company,number,office,mobile FROM contacts WHERE (number not like '' OR office not like '' or mobile not like '') ORDER BY firstname,surname,company LIMIT 200", null);
            }
            res.moveToFirst();

            while (!res.isAfterLast()) {
                // Each row is checked again in Java for a non-empty number column before it
                // becomes a Contact.
                if (!res.getString(3).equals("") || !res.getString(4).equals("") || !res.getString(5).equals("")) {
                    data.Contact con = new data.Contact();
                    con.setFirstname(res.getString(0));
                    con.setSurname(res.getString(1));
                    con.setCompany(res.getString(2));
                    con.setNumber(res.getString(3));
                    con.setOffice(res.getString(4));
                    con.setMobile(res.getString(5));
                    con.setSource(0);
                    contacts.add(con);
                }
                res.moveToNext();
            }

        } catch (Exception e) {

        } finally {
            // The cursor is closed in finally so a failed query or row read still releases it; any
            // such failure leaves contacts holding the rows read so far.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                }
            }
        }
        manager.closeDatabase(db);
        // Records how many results came from the app table alone, before any device contacts are
        // added.
        main.appContactCount = contacts.size();


        int usedContacts = 0;

        // Without contact permission, the permission is requested and only the app contacts are
        // returned, unsorted; device results appear only on a later call after the user grants
        // access.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_CONTACTS}, 2);
            return contacts;
        }

        try {
            if (query.equals("")) {
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                };

                // The limit is appended to the sort order and counts phone rows, not people, so
                // 300 rows can give fewer distinct contacts.
                Cursor cursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,    // Which columns to return
                        null,
                        null,
                        "display_name Limit 300");      // Order the results
                cursor.moveToFirst();

                while(!cursor.isAfterLast()) {
                    String callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String callerNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    String callerType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    data.Contact cd = null;
                    boolean exists = false;
                    // Device rows come one per phone number, so rows are grouped by display name,
                    // kept in the firstname field. For example rows (Ann, type 2) and (Ann, type
                    // 1) give one Contact with both mobile and number filled.
                    for (int i = 0; i < phoneContacts.size(); i++) {
                        if (phoneContacts.get(i).getFirstname().equals(callerName)) {
                            cd = phoneContacts.get(i);
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        cd = new data.Contact();

                        cd.setFirstname(callerName);
                        cd.setSurname("");
                        cd.setCompany("");
                        cd.setNumber("");
                        cd.setOffice("");
                        cd.setMobile("");
                        cd.setSource(1);
                    }

                    // Type codes 1 and 12 fill number, 2 fills mobile, 3 fills office; other types
                    // are dropped. A later row of the same type for the same name overwrites the
                    // earlier number.
                    if (callerNumber != null && callerType != null) {
                        if (callerType.equals("1") || callerType.equals("12")) {
                            cd.setNumber(toDialNumber(callerNumber));
                        } else if (callerType.equals("2")) {
                            cd.setMobile(toDialNumber(callerNumber));
                        } else if (callerType.equals("3")) {
                            cd.setOffice(toDialNumber(callerNumber));
                        }
                    }
                    if (!exists) {
                        phoneContacts.add(cd);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

            } else if (mode == 1) {
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                };


                // Mode 1 on the device applies the regular expression to the display name, or
                // matches digits against the stored number with spaces removed, limited to 10
                // phone rows.
                Cursor cursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,    // Which columns to return
                        ContactsContract.Contacts.DISPLAY_NAME + " REGEXP ? OR replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ','') LIKE ?",
                        new String[] {query, "%" + digits + "%"},
                        ContactsContract.Contacts.DISPLAY_NAME +" Limit 10");      // Order the results
                cursor.moveToFirst();

                while(!cursor.isAfterLast()) {
                    String callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String callerNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    String callerType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    data.Contact cd = null;
                    boolean exists = false;
                    for (int i = 0; i < phoneContacts.size(); i++) {
                        if (phoneContacts.get(i).getFirstname().equals(callerName)) {
                            cd = phoneContacts.get(i);
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        cd = new data.Contact();
                        cd.setFirstname(callerName);
                        cd.setSurname("");
                        cd.setCompany("");
                        cd.setNumber("");
                        cd.setOffice("");
                        cd.setMobile("");
                        cd.setSource(1);
                    }

                    if (callerNumber != null && callerType != null) {
                        if (callerType.equals("1") || callerType.equals("12")) {
                            cd.setNumber(toDialNumber(callerNumber));
                        } else if (callerType.equals("2")) {
                            cd.setMobile(toDialNumber(callerNumber));
                        } else if (callerType.equals("3")) {
                            cd.setOffice(toDialNumber(callerNumber));
                        }
                    }
                    if (!exists) {
                        phoneContacts.add(cd);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

            } else if (!query.isEmpty()) {
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                };


                // Plain substring match on the display name, up to 300 phone rows.
                Cursor cursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,    // Which columns to return
                        ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                        new String[] {"%" + query + "%"},
                        ContactsContract.Contacts.DISPLAY_NAME +" Limit 300");      // Order the results
                cursor.moveToFirst();

                while(!cursor.isAfterLast()) {
                    String callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String callerNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    String callerType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    data.Contact cd = null;
                    boolean exists = false;
                    for (int i = 0; i < phoneContacts.size(); i++) {
                        if (phoneContacts.get(i).getFirstname().equals(callerName)) {
                            cd = phoneContacts.get(i);
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        cd = new data.Contact();
                        cd.setFirstname(callerName);
                        cd.setSurname("");
                        cd.setCompany("");
                        cd.setNumber("");
                        cd.setOffice("");
                        cd.setMobile("");
                        cd.setSource(1);
                    }

                    if (callerNumber != null && callerType != null) {
                        if (callerType.equals("1") || callerType.equals("12")) {
                            cd.setNumber(toDialNumber(callerNumber));
                        } else if (callerType.equals("2")) {
                            cd.setMobile(toDialNumber(callerNumber));
                        } else if (callerType.equals("3")) {
                            cd.setOffice(toDialNumber(callerNumber));
                        }
                    }
                    if (!exists) {
                        phoneContacts.add(cd);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

            }

            // Device contacts whose types all fell outside the three slots have no number and are
            // skipped here.
            for(int i = 0; i < phoneContacts.size(); i++) {
                data.Contact cur = phoneContacts.get(i);
                if (cur.getMobile().equals("") && cur.getNumber().equals("") && cur.getOffice().equals("")) {
                    continue;
                }
                contacts.add(cur);
                usedContacts = usedContacts + 1;

                // The counter is raised after each add and checked for exceeding 200, so at most
                // 201 device contacts are appended.
                if (usedContacts > 200) {
                    break;
                }
            }

            Collections.sort(contacts);

            return contacts;
        } catch (java.lang.Exception ignored) {
        }

        // Reached when a device query or sort throws; contacts then holds whatever was collected,
        // unsorted.
        return contacts;
    }

    /**
     * Maps a route id to a buddy nick. With hops 0 a route made of several parts joined by the
     * arrow separator is split and each part resolved on its own with hops 1, so the recursion
     * stops after one level. Only single parts are cached; the joined result is rebuilt on every
     * call.
     */
    public static String resolveRoute(String toc, Integer hops) {
        // Split a multi-hop route and resolve each part
        if (hops == 0 && toc.contains(" \u2192 ")) {
            String parts[] = toc.split(" \u2192 ");

            String resolved = null;
            for (int i = 0; i < parts.length; i++) {
                if (resolved != null) {
                    resolved = resolved.concat(" \u2192 " + resolveRoute(parts[i], hops + 1));
                } else {
                    resolved = resolveRoute(parts[i], hops + 1);
                }
            }
            // split drops trailing empty strings, so a toc that is exactly the separator yields no
            // parts and is returned unchanged.
            if (resolved == null) {
                return toc;
            }
            return resolved;
        }

        // A cache hit returns the stored value, which may be the id itself from an earlier miss.
        for (int i = 0; i < routeCache.size(); i++) {
            if (((data.CacheEntry)(routeCache.get(i))).getKey().equals(toc)) {
                return ((data.CacheEntry)(routeCache.get(i))).getValue();
            }
        }

        boolean found = false;
        data.CacheEntry c = new data.CacheEntry();
        c.setKey(toc);

        String route = "";

        // The buddy list is searched only when main.appState has loaded a non-empty one; otherwise
        // the id is its own result.
        if (main.appState != null) {
            if (main.appState.allBuddies != null) {
                if (main.appState.allBuddies.size() > 0) {
                    for (int i = 0; i < main.appState.allBuddies.size(); i++) {
                        if (main.appState.allBuddies.get(i).getUser().equals(toc)) {
                            route = main.appState.allBuddies.get(i).getNick();
                            c.setValue(main.appState.allBuddies.get(i).getNick());
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!found) {
            route = toc;
            c.setValue(toc);
        }
        routeCache.add(c);

        return route;
    }

    /**
     * Keeps digits and the dial characters *, # and comma, turns a leading + into 00 and drops
     * everything else. For example "+41 44 123-45#" becomes "00414412345#".
     */
    public static String toDialNumber(String number) {
        int i = 0;
        String out = new String();
        while (i < number.length()) {
            char ch = number.charAt(i);
            if (ch == '+') {
                out = out.concat("00");
                i++;
                continue;
            }
            if (ch > 47 && ch < 58) {
                //digit, keep
                out = out.concat(number.substring(i, i+1));
                i++;
                continue;
            }
            // Spaces, dashes, brackets and letters fall through to the increment and are dropped.
            if (ch == '*' || ch == '#' || ch == ',') {
                out = out.concat(number.substring(i, i+1));
            }
            i++;
        }
        return out;
    }

    /**
     * Returns "" when no entry exists, so an override stored as "" cannot be told apart from no
     * override.
     */
    public static synchronized String getOverride(String num) {
        for (int i = 0; i < overrideCache.size(); i++) {
            if (((data.CacheEntry)(overrideCache.get(i))).getKey().equals(num)) {
                return ((data.CacheEntry)(overrideCache.get(i))).getValue();
            }
        }
        return "";
    }

    /**
     * Resolves a number to a name, trying in turn the lookup cache, buddies, the app contacts
     * table and the device address book, and returns "" when none match. The result is cached
     * either way.
     */
    public static String lookupName(String number, Context finalContext) {
        for (int i = 0; i < lookupCache.size(); i++) {
            if (((data.CacheEntry)(lookupCache.get(i))).getKey().equals(number)) {
                return ((data.CacheEntry)(lookupCache.get(i))).getValue();
            }
        }

        boolean found = false;
        data.CacheEntry c = new data.CacheEntry();
        c.setKey(number);

        String name = "";

        // When buddies are in memory, only they are searched and the buddylist table is skipped;
        // the table is read only when the in-memory list is missing or empty.
        if (main.appState != null && main.appState.allBuddies != null && main.appState.allBuddies.size() > 0) {
            for (int i = 0; i < main.appState.allBuddies.size(); i++) {
                if (main.appState.allBuddies.get(i).getNumber().equals(number)) {
                    name = main.appState.allBuddies.get(i).getNick();
                    c.setValue(main.appState.allBuddies.get(i).getNick());
                    found = true;
                    break;
                }
            }
        } else {
            data.BuddyDatabase manager = data.BuddyDatabase.getInstance(finalContext);
            SQLiteDatabase db = manager.getReadableDatabase();

            Cursor res = null;
            try {
                // A failed query leaves res null, which skips straight to the contact table.
                res = db.rawQuery("SELECT nick FROM buddylist WHERE number = ? LIMIT 1", new String[] { number });
            } catch (Exception e) {

            }
            if (res != null) {
                if (res.getCount() > 0) {
                    res.moveToFirst();
                    name = res.getString(0);
                    found = true;
                    c.setValue(name);
                }
                res.close();
            }
            manager.closeDatabase(db);
        }

        if (!found) {
            data.ContactDatabase manager = data.ContactDatabase.getInstance(finalContext);
            SQLiteDatabase db = manager.getReadableDatabase();

            Cursor res = null;
            try {
                // The number is compared exactly with each of the three number columns, so it must
                // be in the same form as stored there.
                res = db.rawQuery("SELECT firstname,surname,company FROM contacts WHERE number = ? OR office = ? OR mobile = ? LIMIT 1", new String[] { number, number, number });
            } catch (Exception e) {

            }
            if (res != null) {
                if (res.getCount() > 0) {
                    res.moveToFirst();
                    String firstname = res.getString(0);
                    String surname = res.getString(1);
                    String company = res.getString(2);

                    // Non-empty parts are joined as "first surname - company": ("", "Muster",
                    // "Acme") gives "Muster - Acme", and a row with all three empty is still a
                    // hit, cached as "".
                    if (!firstname.equals("")) {
                        name = firstname;
                    }
                    if (!surname.equals("")) {
                        if (!name.equals("")) {
                            name = name.concat(" " + surname);
                        } else {
                            name = surname;
                        }
                    }
                    if (!company.equals("")) {
                        if (!name.equals("")) {
                            name = name.concat(" - " + company);
                        } else {
                            name = company;
                        }
                    }
                    found = true;
                    c.setValue(name);
                }
                res.close();
            }
            manager.closeDatabase(db);
        }

        if (!found) {
            // Unlike searchContacts, this does not request the permission; without it the device
            // book is simply not searched.
            if (ContextCompat.checkSelfPermission(finalContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                String lookupNumber = number;
                // A number in 00 form longer than six characters is rewritten to + form for the
                // device lookup, for example "0041441234567" becomes "+41441234567".
                if (number.length() > 6 && number.substring(0,2).equals("00")) {
                    lookupNumber = "+".concat(number.substring(2));
                }
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupNumber));
                String[] projection = new String[] {
                        ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.NORMALIZED_NUMBER,
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };
                Cursor cursor = finalContext.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    // The first row with a non-null display name wins.
                    while(!cursor.isAfterLast()) {
                        String callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        if (callerName != null) {
                            found = true;
                            c.setValue(callerName);
                            name = callerName;
                            break;
                        }
                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            }
        }

        if (!found) {
            // A miss is cached as "", so later calls return "" without repeating the queries.
            c.setValue("");
        }
        lookupCache.add(c);

        return name;
    }
}
