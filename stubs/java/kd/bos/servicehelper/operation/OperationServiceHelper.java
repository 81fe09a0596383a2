// Stand-in for the host's operation helper: "save" stores the objects, "delete" removes them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    /**
     * Only save and delete act here; option is ignored and no operation plugins or validations
     * run.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            if ("save".equals(operationKey)) {
                result.getSuccessPkIds().add(Store.save(o));
            } else if ("delete".equals(operationKey) && Store.delete(entityNumber, o.getPkValue())) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        }
        return result;
    }
}
