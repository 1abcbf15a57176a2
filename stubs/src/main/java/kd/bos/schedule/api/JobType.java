// Stand-in for the host platform's job kinds (not rebuilt).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
