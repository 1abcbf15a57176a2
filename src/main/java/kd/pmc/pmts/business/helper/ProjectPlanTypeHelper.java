/*
 * Marks the projects of edited plan tasks as no longer released.
 */
package kd.pmc.pmts.business.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.ProjectUtils;

/**
 * 项目计划：计划任务修改后，其项目的计划不再是已发布状态，需重新发布。
 */
public final class ProjectPlanTypeHelper {
    private ProjectPlanTypeHelper() {
    }

    public static void projectPlanTypeTaskEdit(List<Object> taskIds) {
        Set<Long> projects = new LinkedHashSet<>();
        // Only tasks whose project is currently released are read, and each project id is kept
        // once. The same id passed twice is saved only once by the project helper.
        QFilter filter = new QFilter("id", "in", taskIds).and("projectnum.isrelease", "=", Boolean.TRUE);
        for (DynamicObject task : QueryServiceHelper.query("pmts_task", "projectnum", filter.toArray())) {
            projects.add(task.getLong("projectnum"));
        }
        projects.forEach(id -> ProjectUtils.updateProjectRelease(id, id, false));
    }
}
