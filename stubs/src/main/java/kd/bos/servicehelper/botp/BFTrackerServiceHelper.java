// Stand-in for the host platform's bill link tracker (not rebuilt): links are rows of botp_billtracker
// (sbillentity, sbillid, tbillentity, tbillid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;

public final class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        QFilter f = new QFilter("tbillentity", "=", entity).and("tbillid", "in", ids);
        for (DynamicObject link : Rows.load("botp_billtracker", f.toArray())) {
            found.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return found;
    }
}
