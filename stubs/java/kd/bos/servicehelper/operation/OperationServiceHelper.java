// Stand-in for the host's operation helper: a "save" stores the objects, a "delete" removes them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) {
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, o.getPkValue());
            } else if ("save".equals(operationKey)) {
                Store.save(o);
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
