/*
 * One constant that is always null, shared as a reply value.
 */
package collections;

/** The null reply of a method call. */
public final class Nulls {
    public static final Object VALUE = null;
}
