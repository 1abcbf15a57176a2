// Small working replacement of the maker's purchase-parameter helper: the purchaser F7 lists the operators of
// the purchase org's purchase groups (bd_operatorgroup rows with createorg and operatorgrouptype CGZ).
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppParameterPurHelper {
    private AppParameterPurHelper() {
    }

    public static List<QFilter> getSupplierQFilter(Long purchaseOrgId, Long userId) {
        List<Long> groups = new ArrayList<>();
        for (DynamicObject g : QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[] {
            new QFilter("createorg", "=", purchaseOrgId), new QFilter("operatorgrouptype", "=", "CGZ")})) {
            groups.add(g.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("operatorgrpid", "in", groups));
        return filters;
    }
}
