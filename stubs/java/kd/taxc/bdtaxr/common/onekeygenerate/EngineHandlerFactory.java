// Stand-in for the shared tax library's one-key generation engine factory, written from its callers.
package kd.taxc.bdtaxr.common.onekeygenerate;

public class EngineHandlerFactory {
    public static EngineHandler createHandler(String templateType) {
        return new EngineHandler(templateType);
    }
}
