/*
 * Holds one person or call entry for the app's lists. It is filled either field by field through
 * the setters, or all at once from a call-history cursor row by the constructor. The cursor
 * constructor picks the partner number by call direction and falls back to a formatted number when
 * there is no name. It also chooses the icon type and builds a label with date, time, duration and
 * note. The getters only return the stored values.
 */
package ch.talnedor.wwmobile;

import android.database.Cursor;

class ContactInfo {
    /**
     * Row id from cursor column 0; only the cursor constructor sets it.
     */
    int callId;
    String uid;
    String note;
    String src;
    String dst;
    /**
     * True only when the has_note column holds exactly "1".
     */
    boolean hasNote;
    String displayName;
    String label;
    int type;
    String group;
    String number;
    int status;
    boolean online;
    /**
     * Starts false for every new instance; only setSelected changes it.
     */
    boolean selected = false;
    String street;
    String email;
    String city;
    String country;
    String photoUrl;
    String company;
    boolean favorite;
    int rank;
    String department;

    public void setDisplayName (String nameStr) {
        this.displayName = nameStr;
    }

    public void setLabel (String label) {
        this.label = label;
    }

    public void setDepartment (String dep) {
        this.department = dep;
    }

    public int getType () {
        return this.type;
    }

    public String getNumber () {
        return this.number;
    }

    public boolean isSelected () {
        return this.selected;
    }

    public String getStreet () {
        return this.street;
    }

    public String getCity () {
        return this.city;
    }

    public String getCountry () {
        return this.country;
    }

    public String getPhotoUrl () {
        return this.photoUrl;
    }

    public  String getCompany () {
        return this.company;
    }

    public boolean isFavorite () {return this.favorite;}

    public int getRank () {
        return this.rank;
    }

    public String getDisplayName () {
        return this.displayName;
    }

    public String getDepartment () {
        return this.department;
    }

    public void setStatus (int status) {
        this.status = status;
    }

    public void setType (int type) {this.type = type;}

    public void setGroup (String group) {
        this.group = group;
    }

    public void setNumber (String number) {
        this.number = number;
    }

    public void setOnline (boolean online) {
        this.online = online;
    }

    public void setSelected (boolean selected) {
        this.selected = selected;
    }

    public void setStreet (String street) {
        this.street = street;
    }

    public void setCity (String city) {
        this.city = city;
    }

    public void setCountry (String country) { this.country = country; }

    public void setPhotoUrl (String url) { this.photoUrl = url; }

    public void setCompany (String company) {
        this.company = company;
    }

    public void setFavorite (boolean fav) {this.favorite = fav;}

    public void setEmail (String email) { this.email = email; }

    public void setRank (int rank) {this.rank = rank;}

    /**
     * A row of the call or task list, from the columns id,start,end,src,dst,billsec,pickup,outgoing_user,
     * has_note,note,uid,display_name. The partner is dst on an outgoing call, else src; type is the
     * icon: 10 answered, 11 outgoing, 12 missed, 13 picked up.
     */
    ContactInfo (Cursor c) {
        this.callId = c.getInt(0);
        this.src = c.getString(3);
        this.dst = c.getString(4);
        int billsec = c.getInt(5);
        String pickup = c.getString(6);
        // Column 7 counts as outgoing unless it is empty or "0"; any other value marks the call as
        // outgoing.
        boolean outgoing = !(c.getString(7).equals("") || c.getString(7).equals("0"));
        this.hasNote = "1".equals(c.getString(8));
        this.note = c.getString(9);
        this.uid = c.getString(10);
        this.number = outgoing ? this.dst : this.src;
        // A null or empty display_name falls back to the partner number passed through
        // AppState.formatPhoneNumber.
        this.displayName = c.getString(11) != null && !c.getString(11).equals("") ? c.getString(11) : AppState.formatPhoneNumber(this.number);
        // The tests run in order, so outgoing beats pickup and pickup beats billsec. An incoming
        // call with no pickup and billsec 0 gets 12; the same call with billsec 30 gets 10.
        this.type = outgoing ? 11 : pickup != null && !pickup.equals("") ? 13 : billsec > 0 ? 10 : 12;
        String start = c.getString(1);
        // start is read as yyyyMMddHHmm… and shown as dd.MM.yyyy HH:mm; values shorter than 12
        // characters are kept as they are. A positive billsec adds minutes and zero-padded
        // seconds, so 125 becomes " (2:05)", and billsec 0 adds nothing.
        this.label = start.length() < 12 ? start : start.substring(6, 8) + "." + start.substring(4, 6) + "." + start.substring(0, 4) + " "
                + start.substring(8, 10) + ":" + start.substring(10, 12) + (billsec > 0 ? " (" + billsec / 60 + ":" + String.format("%02d", billsec % 60) + ")" : "");
        // A non-empty note is appended after the localized note marker, so the label shows the
        // note text as well.
        if (this.note != null && !this.note.equals("")) this.label += " " + wwmobile.getInstance().getString(R.string.history_note_marker) + " " + this.note;
    }

    public int getCallId () { return this.callId; }

    public String getUid () { return this.uid; }

    public String getNote () { return this.note; }

    public String getDialNumber () { return this.number; }

    public String getPartnerName () { return this.displayName; }

    public String getSourceNumber () { return this.src; }

    public String getTargetNumber () { return this.dst; }

    public String getLabel () { return this.label; }

    public boolean hasNote () { return this.hasNote; }
}
