package kd.mmc.mds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common helpers of the demand planning module.
 */
public class MDSUtils {

    /**
     * True when the current user holds the permission item on the form in the current org.
     */
    public static boolean checkPermission(String appId, String formId, String permissionItemId) {
        RequestContext ctx = RequestContext.get();
        // Only 1 counts as granted. Any other result refuses.
        return PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), appId, formId, permissionItemId) == 1;
    }
}
