// Stand-in for the UI engine's method call handler (the engine's embedding is not served here).
package channel;

import response.MethodResult;
import runtime.MethodCall;

public interface MethodCallHandler {
    void handleCall(MethodCall call, MethodResult result);
}
