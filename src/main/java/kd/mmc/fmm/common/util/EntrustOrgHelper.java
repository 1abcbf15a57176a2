/*
 * Looks up, in the organization business-relation entity, which organization a demand organization
 * entrusts for a given function, preferring the relation flagged as default.
 */
package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委托组织：需求组织按业务关系委托的组织
 */
public class EntrustOrgHelper {

    private EntrustOrgHelper() {
    }

    /**
     * 需求组织委托采购的组织（业务关系 bos_org_biz：需求组织 -> 采购职能 toViewType）
     *
     * @param fromViewType 需求组织的职能，空为不限
     * @param toViewType 委托组织的职能，如采购 02
     * @param demandOrgId 需求组织
     * @param onlyDefault 只取默认关系；否则无默认时取第一个
     * @return 委托组织，没有时为 0
     */
    public static Long demandEntrustPurchase(String fromViewType, String toViewType, long demandOrgId, boolean onlyDefault) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("fromorg", "=", demandOrgId));
        filters.add(new QFilter("toviewtype", "=", toViewType));
        if (StringUtils.isNotEmpty(fromViewType)) {
            filters.add(new QFilter("fromviewtype", "=", fromViewType));
        }
        // The value 0 doubles as the not-found result, so the first non-default target is kept
        // only while this is still 0.
        Long first = 0L;
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_biz", "toorg,isdefault", filters.toArray(new QFilter[0]))) {
            // A default relation wins at once, even after a non-default one was seen: with rows A
            // (not default) then B (default), B's target is returned.
            if (rel.getBoolean("isdefault")) {
                return rel.getLong("toorg");
            }
            // With onlyDefault true this never fires, so the method returns 0 unless a default
            // relation exists.
            if (first == 0L && !onlyDefault) {
                first = rel.getLong("toorg");
            }
        }
        return first;
    }
}
