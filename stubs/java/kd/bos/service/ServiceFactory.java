// Stand-in for the host's service factory: the services answer from the in-memory store.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.org.api.IOrgService;
import kd.bos.stub.service.CodeRuleService;
import kd.bos.stub.service.OrgService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new CodeRuleService());
        SERVICES.put(IOrgService.class, new OrgService());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> cls) {
        return (T) SERVICES.get(cls);
    }
}
