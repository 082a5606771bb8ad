package data;

/**
 * A row of a contact's detail list: the name row, or a number with its type (1 phone, 2 mobile, 3 work).
 */
public class DetailEntry {
    private String name = "", number;
    private int type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
