package data;

/**
 * One of the numbers the user may call from (the settings' 802Phone_numbers).
 */
public class Account2 {
    private String number = "";
    private boolean active;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    @Override
    public String toString() { return number; }
}
