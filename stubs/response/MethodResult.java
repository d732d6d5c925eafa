// Stand-in for the UI engine's method call reply (the engine's embedding is not served here).
package response;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
