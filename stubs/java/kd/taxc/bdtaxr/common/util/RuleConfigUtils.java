// Stand-in for the shared tax library's data-source field map (in-memory), written from its callers.
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {

    private static final String[] FLAGS = {"orgstate", "datastate", "yearstate", "monthstate"};

    /**
     * "entity" -> the data source's entity (tctb_custom_datasource name), and each flag (orgstate,
     * datastate, yearstate, monthstate) -> the field of the entry row that carries it.
     */
    public static Map<String, String> get(Long tableId) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource",
                "name,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                new QFilter[]{new QFilter("id", "=", tableId)})) {
            map.put("entity", row.getString("name"));
            for (String flag : FLAGS) {
                if (row.getBoolean("entryentity." + flag)) {
                    map.put(flag, row.getString("entryentity.fieldname"));
                }
            }
        }
        return map;
    }
}
