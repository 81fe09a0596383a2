// Stand-in for the shared tax library's app parameter reader (host rows bos_app_param: app, key, org, value), written from its callers.
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamUtil {
    /** The app parameter's value for the org, or null. */
    public static Object getAppParameter(String app, String key, long orgId) {
        return getAppParameterBatch(app, key, java.util.Collections.singletonList(orgId)).get(orgId);
    }

    /** The app parameter's value by org, for the orgs that have one. */
    public static Map<Long, Object> getAppParameterBatch(String app, String key, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_app_param", "id", new QFilter[] {new QFilter("app", "=", app),
            new QFilter("key", "=", key), new QFilter("org", "in", orgIds)})) {
            values.put(row.getLong("org"), row.get("value"));
        }
        return values;
    }
}
