// Small working replacement of the maker's manufacturing helper: warehouses of an org whose setup is
// initialised and started.
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class WarehouseHelper {
    private WarehouseHelper() {
    }

    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[] {
            new QFilter("org.id", "=", orgId), new QFilter("initstatus", "=", "B"),
            new QFilter("startstatus", "=", "B"), new QFilter("enable", "=", "1")});
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("warehouse.id");
        }
        return ids;
    }
}
