// Stand-in for the host platform's org service (not rebuilt): business relations between orgs are rows of
// bos_org_biz (fromorg, toorg, fromviewtype, toviewtype, isdefault) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    private static List<DynamicObject> relations(long orgId, String from, String to, boolean toOrg) {
        return Rows.query("bos_org_biz", "fromorg,toorg,isdefault", new QFilter[] {
            new QFilter(toOrg ? "fromorg" : "toorg", "=", orgId), new QFilter("fromviewtype", "=", from),
            new QFilter("toviewtype", "=", to)}, null, -1);
    }

    private static boolean toOrg(OrgRelationParam p) {
        return !"fromorg".equals(p.getDirectViewType());
    }

    /** The orgs the org hands on to, from one view to another. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : relations(orgId, fromViewType, toViewType, true)) {
            ids.add(r.getLong("toorg"));
        }
        return ids;
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam p) {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject r : relations(p.getOrgId(), p.getFromViewType(), p.getToViewType(), toOrg(p))) {
            Map<String, Object> m = new HashMap<>();
            m.put("fromorg", r.getLong("fromorg"));
            m.put("toorg", r.getLong("toorg"));
            m.put("isdefault", r.getBoolean("isdefault"));
            data.add(m);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam p) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : relations(p.getOrgId(), p.getFromViewType(), p.getToViewType(), toOrg(p))) {
            ids.add(r.getLong(toOrg(p) ? "toorg" : "fromorg"));
        }
        return ids;
    }

    public static long getDefaultOrgRelation(OrgRelationParam p) {
        for (DynamicObject r : relations(p.getOrgId(), p.getFromViewType(), p.getToViewType(), toOrg(p))) {
            if (r.getBoolean("isdefault")) {
                return r.getLong(toOrg(p) ? "toorg" : "fromorg");
            }
        }
        return 0L;
    }
}
