package data;

/**
 * An override control (Sonderschaltung): id, name, active state and whether it is a pickup group.
 */
public class LegendItem {
    private int id, active, pickup;
    private String name = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getState() { return active; }
    public void setActive(int active) { this.active = active; }
    public int getPickup() { return pickup; }
    public void setPickup(int pickup) { this.pickup = pickup; }
}
