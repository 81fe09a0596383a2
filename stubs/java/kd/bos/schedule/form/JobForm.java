// Stand-in for the host's job dispatch with its progress form: the task class runs at once (its
// parameters travel as JSON, as to a scheduler), and the finished TaskInfo reaches the close
// callback as {"taskinfo": json}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

public class JobForm {
    /**
     * Unlike the host, which runs a job on its scheduler behind a progress form, this runs the
     * task on the calling thread, so the close callback fires before dispatch returns; an Error
     * from the task is not caught and skips the callback.
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        FormView v = (FormView) view;
        TaskInfo info = new TaskInfo();
        Host.print("[" + v.getFormId() + "] job " + jobInfo.getName() + " runs " + jobInfo.getTaskClassname());
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            @SuppressWarnings("unchecked")
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(jobInfo.getParams()), Map.class);
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
            info.setTaskEnd(true);
            info.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            info.setStatus("FAILED");
            Host.print("[" + v.getFormId() + "] job " + jobInfo.getName() + " failed: " + e);
        }
        Host.print("[" + v.getFormId() + "] job " + jobInfo.getName() + " " + info.getStatus() + (info.getData() == null ? "" : " data " + info.getData()));
        if (closeCallBack == null) {
            return;
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(info));
        v.fireClosedCallBack(closeCallBack, new ClosedCallBackEvent(v, closeCallBack.getActionId(), returnData));
    }
}
