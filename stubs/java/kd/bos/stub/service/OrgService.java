// Part of the host stand-in: the org service, over the org views of bos_org_structure {org, view, parent}.
package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgService implements IOrgService {
    @Override
    public List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[] {new QFilter("view.number", "=", viewNumber)});
        List<Long> result = new ArrayList<>();
        List<Long> level = new ArrayList<>();
        orgIds.stream().filter(id -> id != null).forEach(level::add);
        if (includeSelf) {
            result.addAll(level);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (level.contains(row.getLong("parent")) && !result.contains(row.getLong("org"))) {
                    next.add(row.getLong("org"));
                    result.add(row.getLong("org"));
                }
            }
            level = next;
        }
        return result;
    }
}
