/*
 * Sets the plan release flag on a project and on the project its plan belongs to, saving each one
 * that exists.
 */
package kd.pmc.pmpd.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目工具。
 */
public final class ProjectUtils {
    private ProjectUtils() {
    }

    /** 标记项目（及其计划所在项目）的计划发布状态。 */
    public static void updateProjectRelease(long projectId, long planProjectId, boolean released) {
        // The set removes the duplicate when both ids are equal, so that project is loaded and
        // saved once. An id that is not found is skipped.
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(projectId);
        ids.add(planProjectId);
        for (Long id : ids) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "pmpd_project");
            if (project != null) {
                project.set("isrelease", released);
                SaveServiceHelper.save(new DynamicObject[] {project});
            }
        }
    }
}
