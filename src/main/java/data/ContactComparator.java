/*
 * Sorts buddies alphabetically by nick, ignoring case.
 */
package data;

import java.util.Comparator;

/**
 * Orders buddies by name.
 */
public class ContactComparator implements Comparator<Buddy> {
    @Override
    public int compare(Buddy a, Buddy b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
