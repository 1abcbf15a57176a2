// Stand-in for the host platform's request context (not rebuilt): the current user and org, settable by a run.
package kd.bos.context;

public class RequestContext {
    /**
     * One context shared by every thread, user 1 and org 100 until set, unlike the platform, where
     * each request has its own.
     */
    private static volatile RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100L;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
