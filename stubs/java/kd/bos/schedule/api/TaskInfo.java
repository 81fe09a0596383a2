// Stand-in for the host's scheduler task state, as the progress form returns it (JSON).
package kd.bos.schedule.api;

public class TaskInfo {
    private String status;
    private boolean taskEnd;
    private String data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The task's custom data (JSON). */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
