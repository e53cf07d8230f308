package kd.mmc.mds.common.productfamily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Rules shared by the product family (mds_productfamily) plug-ins.
 */
public class ProductFamilyCommons {

    /**
     * True when no other product family row carries the plan BOM name; an empty name is unique.
     */
    public static boolean checkPbomnameEditOnly(DynamicObject dataObj, String pbomnameedit) {
        if (StringUtils.isEmpty(pbomnameedit)) {
            return true;
        }
        // Excludes the row's own id, so saving a row again keeps its name.
        QFilter filter = new QFilter("pbomnameedit", "=", pbomnameedit).and("id", "!=", dataObj.getPkValue());
        return QueryServiceHelper.query("mds_productfamily", "id", new QFilter[]{filter}).isEmpty();
    }
}
