/*
 * Appends both parts onto the caller's own StringBuilder, which keeps the added text, then returns
 * the joined string.
 */
package work;

/** Builds a log message from a prefix and two parts. */
public final class MessageBuilder {
    public static String build(StringBuilder prefix, String first, String second) {
        return prefix.append(first).append(second).toString();
    }
}
