// Stand-in for the host's remote service call: the services other apps serve are small working
// replacements in this process, found by "cloud.app.service" and called by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("taxc.tctb.OrgService", "kd.bos.stub.service.TctbOrgService");
        SERVICES.put("taxc.bdtaxr.TdmBalanceFilterService", "kd.bos.stub.service.TdmBalanceFilterService");
    }

    /**
     * Only the two mapped services answer, in this process rather than by a remote call, through a
     * static method picked by name and parameter count alone.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        String cls = SERVICES.get(cloud + "." + app + "." + service);
        if (cls == null) {
            throw new IllegalArgumentException("no service " + cloud + "." + app + "." + service);
        }
        try {
            for (Method m : Class.forName(cls).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + method + " in " + service);
    }
}
