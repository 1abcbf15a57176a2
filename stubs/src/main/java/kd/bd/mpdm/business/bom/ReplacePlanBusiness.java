// Small working replacement of the maker's replace-plan service: writes the execution log (mpdm_replaceplan_log)
// of a batch replacement, one row per replace group with its BOM, plan and entry ids.
package kd.bd.mpdm.business.bom;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanBusiness {
    /** The id of the new log (status A, waiting), or 0 when there is no group to run. */
    public Long insertExecLogByBatch(Map<String, Long> groupPlanMap, Map<String, Set<Long>> groupEntryMap, Long orgId, String opKey) {
        if (groupEntryMap.isEmpty()) {
            return 0L;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan_log");
        log.set("org", orgId);
        log.set("createtime", new Date());
        log.set("optype", opKey);
        log.set("status", "A");
        for (Map.Entry<String, Set<Long>> e : groupEntryMap.entrySet()) {
            DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter("entry.id", "in", e.getValue()).toArray());
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("bomid", bom == null ? 0L : bom.getLong("id"));
            row.set("replaceplan", groupPlanMap.get(e.getKey()));
            row.set("replacegroup", e.getKey());
            row.set("entryids", String.join(",", new TreeSet<>(e.getValue()).stream().map(String::valueOf).toArray(String[]::new)));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }
}
