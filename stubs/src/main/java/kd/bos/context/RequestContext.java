// Stand-in for the host platform API (kd.bos): the request context: the signed-in user and the current org.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext(0L, 0L);

    private final long currUserId;
    private final long orgId;

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return this.currUserId;
    }

    public long getOrgId() {
        return this.orgId;
    }
}
