// Stand-in for the UI engine's method channel (the engine's embedding is not served here): the
// engine side holds one handler per channel name, and invokeMethod plays a call from the UI.
package channel;

import java.util.HashMap;
import java.util.Map;

import response.MethodResult;
import runtime.MethodCall;

public final class MethodChannel {
    /**
     * One static map serves all instances, unlike the engine, which registers handlers per
     * messenger.
     */
    private static final Map<String, MethodCallHandler> HANDLERS = new HashMap<>();

    public final String name;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        HANDLERS.put(name, handler);
    }

    /** Hands the call to this channel's handler; with none, the call is not implemented. */
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        MethodCallHandler handler = HANDLERS.get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.handleCall(new MethodCall(method, arguments), result);
        }
    }
}
