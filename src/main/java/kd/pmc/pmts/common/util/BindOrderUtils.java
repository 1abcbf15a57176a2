/*
 * Reads the project and plan type picked in the Gantt filter and tracks how process entries of
 * sfc_mromanuftech orders are bound to pmts_task records through the tasks' src_entryentity rows.
 * getUnBindEntryIds removes every bound entry id from the project's order entries, and
 * getBatchSourceBillEntryIds lists the entries bound to given tasks.
 */
package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务绑卡：甘特图过滤的项目与计划类型，工单工序分录与任务的绑定（任务来源分录）。
 */
public final class BindOrderUtils {
    private static final String ORDER = "sfc_mromanuftech";

    private BindOrderUtils() {
    }

    public static long getProjectId(IFormView view) {
        return filterId(view, "projectnum.id");
    }

    public static long getPlanTypeId(IFormView view) {
        return filterId(view, "plantype.id");
    }

    private static long filterId(IFormView view, String field) {
        Object filterValue = GanttUtils.getFilterValue(field, view.getPageId());
        // Any value that isn't a Long, including no value at all, gives 0, so an unset filter
        // looks the same as id 0.
        return filterValue instanceof Long ? (long) filterValue : 0L;
    }

    /** 项目工单中未绑定任务的工序分录，给出归集类型时只取该类型的分录。 */
    public static Set<Long> getUnBindEntryIds(long projectId, String collectType) {
        // Bound ids come from tasks of every project, since the query filters only on the source
        // bill type.
        Set<Long> bound = new HashSet<>();
        QFilter source = new QFilter("src_entryentity.sourcebilltype", "=", ORDER);
        QueryServiceHelper.query("pmts_task", "src_entryentity.sourcebillentryid entryid", source.toArray())
                .forEach(r -> bound.add(r.getLong("entryid")));
        // A LinkedHashSet keeps entries in order-then-row order and drops repeats.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject order : BusinessDataServiceHelper.load(ORDER, "id,entryentity", new QFilter("project", "=", projectId).toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                // A null collectType keeps every type; otherwise collecttype must match exactly.
                if (!bound.contains(entry.getLong("id")) && (collectType == null || collectType.equals(entry.getString("collecttype")))) {
                    ids.add(entry.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** 任务绑定的某来源单据的分录。 */
    public static List<String> getBatchSourceBillEntryIds(List<String> taskIds, String entity) {
        // Entry ids come back as strings in query order, and the list keeps repeats.
        QFilter filter = new QFilter("id", "in", stringToLong(taskIds)).and("src_entryentity.sourcebilltype", "=", entity);
        List<String> ids = new ArrayList<>();
        QueryServiceHelper.query("pmts_task", "src_entryentity.sourcebillentryid entryid", filter.toArray())
                .forEach(r -> ids.add(r.getString("entryid")));
        return ids;
    }

    public static List<Long> stringToLong(List<String> ids) {
        List<Long> longs = new ArrayList<>(ids.size());
        // A null or non-numeric element, e.g. "12a", throws NumberFormatException.
        ids.forEach(id -> longs.add(Long.parseLong(id)));
        return longs;
    }
}
