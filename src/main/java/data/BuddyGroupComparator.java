package data;

import java.util.Comparator;

/**
 * Orders buddy groups with group 0 first, then by name.
 */
public class BuddyGroupComparator implements Comparator<BuddyGroup> {
    @Override
    public int compare(BuddyGroup a, BuddyGroup b) {
        if (a.getId() == 0 || b.getId() == 0) return Integer.compare(a.getId() == 0 ? 0 : 1, b.getId() == 0 ? 0 : 1);
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
