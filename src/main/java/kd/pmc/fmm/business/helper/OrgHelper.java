/*
 * Collects an organization's id and the ids of every organization below it through the parent
 * link.
 */
package kd.pmc.fmm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织：组织及其全部下级组织（bos_org 的上级组织 parent）。
 */
public final class OrgHelper {
    private OrgHelper() {
    }

    public static List<Long> getAllSubordinateOrgs(DynamicObject org) {
        List<Long> ids = new ArrayList<>();
        if (org == null) {
            return ids;
        }
        ids.add(org.getLong("id"));
        // The list serves as both queue and result, since the loop re-reads its size as children
        // are appended. The result is the root, then each level in turn; the contains check skips
        // repeats.
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "=", ids.get(i)).toArray())) {
                if (!ids.contains(child.getLong("id"))) {
                    ids.add(child.getLong("id"));
                }
            }
        }
        return ids;
    }
}
