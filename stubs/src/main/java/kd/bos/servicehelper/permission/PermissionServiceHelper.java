// Stand-in for the host platform's API: the permission check; 1 when granted, 0 when not.
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        RequestContext ctx = RequestContext.get();
        boolean granted = ctx.getCurrUserId() == userId
                && ctx.getPermissions().contains(appId + "/" + entityNum + "/" + permItemId);
        return granted ? 1 : 0;
    }
}
