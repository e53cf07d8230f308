// Stand-in for the host platform's API: the current user, org and granted permissions.
package kd.bos.context;

import java.util.HashSet;
import java.util.Set;

public class RequestContext {
    /**
     * One context is shared by all threads, unlike the platform, which keeps one per request.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;
    private final Set<String> permissions = new HashSet<>();

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId, Set<String> permissions) {
        current = new RequestContext();
        current.currUserId = userId;
        current.orgId = orgId;
        current.permissions.addAll(permissions);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** Granted permissions as "app/form/permissionItem". */
    public Set<String> getPermissions() {
        return permissions;
    }
}
