/*
 * Holds one number's diversion fields as strings. Two getters use other names than their fields:
 * getMode returns dpOverwrite, and getGreetingId returns vmGreeting. So code that sets a field
 * through one name reads it back through the other.
 */
package data;

/**
 * A call diversion of one number, as the server sends it, with its text for the list.
 */
public class DiversionEntry {
    private String number = "", route = "", storeVm = "", email = "", dpOverwrite = "", vmGreeting = "", timeout = "",
            description = "";

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getRoute() { return route; }
    public void setRoute(String route) { this.route = route; }
    public void setStoreVm(String storeVm) { this.storeVm = storeVm; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMode() { return dpOverwrite; }
    public void setDpOverwrite(String dpOverwrite) { this.dpOverwrite = dpOverwrite; }
    public String getGreetingId() { return vmGreeting; }
    public void setVmGreeting(String vmGreeting) { this.vmGreeting = vmGreeting; }
    public String getTimeout() { return timeout; }
    public void setTimeout(String timeout) { this.timeout = timeout; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
