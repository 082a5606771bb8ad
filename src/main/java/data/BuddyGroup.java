package data;

/**
 * A group of buddies; matched marks the groups the last server list still holds.
 */
public class BuddyGroup {
    private int id;
    private String name = "";
    private boolean matched;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isMatched() { return matched; }
    public void setMatched(boolean matched) { this.matched = matched; }

    @Override
    public String toString() { return name; }
}
