/*
 * Holds one contact's names and numbers; the displayed name is built from the name parts and the
 * company, and that name also orders and renders contacts.
 */
package data;

/**
 * A contact from the server's contacts table (source 0) or the device's contacts (source 1).
 */
public class Contact implements Comparable<Contact> {
    private String firstname = "", surname = "", company = "", number = "", office = "", mobile = "";
    private int source;

    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getSurname() { return surname; }
    public void setSurname(String surname) { this.surname = surname; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getOffice() { return office; }
    public void setOffice(String office) { this.office = office; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }

    /** "first surname - company", empty parts left out. */
    public String getName() {
        // trim() removes the space when one name part is empty, so ("", "Muster") gives "Muster".
        String name = (firstname + " " + surname).trim();
        if (company.equals("")) return name;
        // With a company, "Muster" and "Muster AG" give "Muster - Muster AG"; with no name at all,
        // only the company is shown.
        return name.equals("") ? company : name + " - " + company;
    }

    public String getPhoneNumber() { return number; }
    public String getHomeNumber() { return number; }
    public String getWorkNumber() { return office; }
    public String getMobileNumber() { return mobile; }

    @Override
    public int compareTo(Contact other) {
        // Case-insensitive, so "anna" and "Anna" compare equal and their order after sorting
        // follows the sort's stability.
        return getName().compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() { return getName(); }
}
