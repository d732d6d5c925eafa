/*
 * Static helpers that report whether tracing is on and clip a name to the trace-section length
 * limit.
 */
package tracing;

import androidx.tracing.Trace;

/** Trace helpers for the start-up initializers. */
public final class ResultUtils {
    // The platform's limit for a trace section name.
    private static final int MAX_SECTION_NAME_LENGTH = 127;

    public static boolean isTracing() {
        return Trace.isEnabled();
    }

    public static String sectionName(String name) {
        // Example: a 200-character name keeps its first 127 characters, and a name of 127 or fewer
        // passes unchanged.
        return name.length() <= MAX_SECTION_NAME_LENGTH ? name : name.substring(0, MAX_SECTION_NAME_LENGTH);
    }
}
