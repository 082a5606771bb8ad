package data;

import java.util.Comparator;

/**
 * Orders override controls: plain ones before pickup groups, each by name.
 */
public class OverrideControlComparator implements Comparator<LegendItem> {
    @Override
    public int compare(LegendItem a, LegendItem b) {
        if (a.getPickup() != b.getPickup()) return Integer.compare(a.getPickup(), b.getPickup());
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
