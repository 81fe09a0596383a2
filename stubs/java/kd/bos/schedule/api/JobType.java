// Stand-in for the host's scheduler job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
