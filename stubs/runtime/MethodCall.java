// Stand-in for the UI engine's method call (the engine's embedding is not served here): a method
// name and its arguments, as the UI sends them.
package runtime;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key when the arguments are a map, else null. */
    public Object argument(String key) {
        // Non-map arguments give null here; the engine throws instead, except for JSONObject.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
