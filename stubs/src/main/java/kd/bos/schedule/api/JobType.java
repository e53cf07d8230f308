// Stand-in for the host platform's API: the kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
