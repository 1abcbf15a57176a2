/*
 * Compares a plan template's milestones with a project's milestone tasks and creates the missing
 * ones. The check and the import both read the template's milestone entry and the numbers of the
 * project's tasks with milestone schedule type. Matching is by number only, so a task with the
 * same number but another name counts as present.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划模板的里程碑：读入项目的里程碑任务。
 */
public final class MileStoneTplHelper {
    /**
     * Schedule type code of milestone tasks, used both to find existing ones and to mark new ones.
     */
    private static final String MILESTONE = "3";

    private MileStoneTplHelper() {
    }

    /** 模板的里程碑是否都已读入项目。 */
    public static boolean isImport(long tplId, long projectId) {
        Set<String> existing = milestoneNumbers(projectId);
        // A template that is missing or has no milestones counts as fully imported.
        for (DynamicObject m : milestones(tplId)) {
            if (!existing.contains(m.getString("number"))) {
                return false;
            }
        }
        return true;
    }

    /** 把模板中项目还没有的里程碑保存为项目的里程碑任务（计划类型取甘特图的过滤值）。 */
    public static void importTplDatas(IFormView view, long tplId, long projectId) {
        Set<String> existing = milestoneNumbers(projectId);
        // The plan type is read from the filter of the page the view shows.
        Object planType = GanttUtils.getFilterValue("plantype.id", view.getPageId());
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject m : milestones(tplId)) {
            if (existing.contains(m.getString("number"))) {
                continue;
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
            task.set("number", m.getString("number"));
            task.set("name", m.getString("name"));
            task.set("projectnum", projectId);
            task.set("plantype", planType);
            task.set("scheduletype", MILESTONE);
            tasks.add(task);
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> milestones(long tplId) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmpd_plantpl");
        // A missing template gives a fresh empty list, so callers can loop without a null check.
        return tpl == null ? new ArrayList<>() : tpl.getDynamicObjectCollection("milestoneentry");
    }

    private static Set<String> milestoneNumbers(long projectId) {
        QFilter filter = new QFilter("projectnum", "=", projectId).and("scheduletype", "=", MILESTONE);
        Set<String> numbers = new HashSet<>();
        QueryServiceHelper.query("pmts_task", "number", filter.toArray()).forEach(t -> numbers.add(t.getString("number")));
        return numbers;
    }
}
