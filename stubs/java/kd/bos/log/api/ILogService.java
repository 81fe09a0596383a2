// Stand-in for the host's application log service.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
