/*
 * Maps a to-do node key to the entity to query and to the filters that pick the current user's
 * records for that node. getQueryName chooses the entity by key prefix and getQFilterList builds
 * the conditions for the exact key, so both should get the same key.
 */
package kd.pmc.pmts.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * 我的待办：各待办节点查询的实体与过滤条件（当前用户的线索、商机、WBS、任务）。
 */
public final class MyToDoBusinessHelper {
    private MyToDoBusinessHelper() {
    }

    /** 待办节点查询的实体。 */
    public static String getQueryName(String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("clue_")) {
            return "pmps_clueget";
        }
        if (key.startsWith("opportunity_")) {
            return "pmps_bismanage";
        }
        // Only the exact key my_wbs maps to pmts_wbs, while any key starting with task_ maps to
        // pmts_task; anything else, e.g. my_wbs_all, gives null.
        return "my_wbs".equals(key) ? "pmts_wbs" : key.startsWith("task_") ? "pmts_task" : null;
    }

    /** 待办节点的过滤条件（新列表，可追加）；未知节点为空列表。 */
    public static List<QFilter> getQFilterList(String key) {
        List<QFilter> filters = new ArrayList<>();
        // The current user id is read before the switch, so even an unknown key needs a request
        // context.
        long userId = RequestContext.get().getCurrUserId();
        // A null key is switched on as the empty string, which reaches default and yields the
        // empty list instead of a NullPointerException.
        switch (key == null ? "" : key) {
            case "clue_pending_allocation":
                filters.add(new QFilter("cluestatus", "=", "A"));
                filters.add(new QFilter("creator", "=", userId));
                break;
            case "clue_pending_confirmation":
                filters.add(new QFilter("cluestatus", "=", "B"));
                filters.add(new QFilter("follower", "=", userId));
                break;
            case "opportunity_pending_proce":
                filters.add(new QFilter("billstatus", "=", "A"));
                filters.add(new QFilter("creator", "=", userId));
                break;
            case "opportunity_pending_revie":
                filters.add(new QFilter("billstatus", "=", "B"));
                filters.add(new QFilter("creator", "=", userId));
                break;
            case "my_wbs":
                filters.add(new QFilter("responsperson", "=", userId));
                break;
            case "task_not_started":
                filters.add(new QFilter("finishpercent", "=", 0));
                filters.add(new QFilter("responsperson", "=", userId));
                break;
            case "task_in_progress":
                // The bounds are strict, so 0 counts only as not started and 100 or more only as
                // completed; the three task nodes never overlap.
                filters.add(new QFilter("finishpercent", ">", 0).and("finishpercent", "<", 100));
                filters.add(new QFilter("responsperson", "=", userId));
                break;
            case "task_completed":
                filters.add(new QFilter("finishpercent", ">=", 100));
                filters.add(new QFilter("responsperson", "=", userId));
                break;
            default:
                break;
        }
        return filters;
    }
}
