// Stand-in for the host's request context: the current user and org, set by the runner or a test.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId;

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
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

    /**
     * In this stub this and the three getters below return fixed text, where the host's context
     * gives the current request's values.
     */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public String getClientFullContextPath() {
        return "http://localhost/web";
    }

    public Object getLang() {
        return "zh_CN";
    }
}
