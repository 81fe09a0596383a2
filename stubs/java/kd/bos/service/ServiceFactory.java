// Stand-in for the host's service factory: the application log service prints each entry.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.stub.Host;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return (ILogService) info -> Host.print("app log " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
