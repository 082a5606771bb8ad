/*
 * Plain holder that pairs a text label with a long total.
 */
package ch.talnedor.wwmobile;

public class TaggedValue {
    String label;
    long total;
}
