// Stand-in for the host's service factory: the code rule and org services answer from the store;
// the application log service prints each entry.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.log.api.ILogService;
import kd.bos.org.api.IOrgService;
import kd.bos.stub.Host;
import kd.bos.stub.service.CodeRuleService;
import kd.bos.stub.service.OrgService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new CodeRuleService();
        }
        if (type == IOrgService.class) {
            return (T) new OrgService();
        }
        if (type == ILogService.class) {
            return (T) (ILogService) info -> Host.print("app log " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
