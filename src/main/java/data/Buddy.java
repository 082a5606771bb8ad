package data;

/**
 * A buddy of the presence list (source 0) or a phone book entry of the buddy list (source 1), with its
 * last known presence (status), call state and presence text.
 */
public class Buddy {
    private int id, groupId, status, callStatus, follow, source;
    private String nick = "", number = "", user = "", presenceInfo = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getNick() { return nick; }
    public void setNick(String nick) { this.nick = nick; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getCallStatus() { return callStatus; }
    public void setCallStatus(int callStatus) { this.callStatus = callStatus; }
    public int getFollow() { return follow; }
    public void setFollow(int follow) { this.follow = follow; }
    public String getPresenceInfo() { return presenceInfo; }
    public void setPresenceInfo(String presenceInfo) { this.presenceInfo = presenceInfo; }
    public void setSource(int source) { this.source = source; }

    public String getName() { return nick; }
    public String getDisplayName() { return nick; }
    public String getAlternativeNumber() { return user; }
    public int getContactId() { return id; }
    public int getPresence() { return status; }
    public int getKind() { return callStatus; }
    public int getMissedCount() { return follow; }
    public String getStatusMessage() { return presenceInfo; }
    public int hasPhoto() { return source; }

    /** Lower case name and number, which the list's text filter searches. */
    @Override
    public String toString() { return (nick + " " + number).toLowerCase(); }
}
