// Stand-in for the host's delete helper: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            n += Store.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
