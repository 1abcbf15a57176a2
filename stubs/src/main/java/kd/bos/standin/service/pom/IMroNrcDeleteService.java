// Small working replacement of the order application's (pom) NRC service: after a project's dates change, its
// non-routine cards (rows of pom_mronrc) that are not audited are deleted; the audited ones stay and are named.
package kd.bos.standin.service.pom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Operations;
import kd.bos.standin.Rows;

public class IMroNrcDeleteService {
    /** Deletes the projects' unaudited NRCs; "msg" names the audited ones kept (empty when none). */
    public Map<String, Object> deleteNrc(Set<Object> projectIds) {
        List<Object> deleted = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (DynamicObject nrc : Rows.load("pom_mronrc", new QFilter("project", "in", projectIds).toArray())) {
            if ("C".equals(nrc.getString("billstatus"))) {
                kept.add(nrc.getString("billno"));
            } else {
                deleted.add(nrc.getPkValue());
            }
        }
        if (!deleted.isEmpty()) {
            Operations.delete("pom_mronrc", deleted.toArray());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("msg", kept.isEmpty() ? "" : "NRC单" + String.join("、", kept) + "已审核，未删除。");
        return result;
    }
}
