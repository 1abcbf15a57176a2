/*
 * Publishes a project plan as a version. Versions of the same project and plan type are either
 * replaced (same name) or lose current-publish status, then a new version row is saved. Copies of
 * the chosen working tasks are built, and their predecessor and successor rows are repointed to
 * the matching copies. Only then are the copies saved under the new version.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目计划发布：把计划任务保存为发布版本。
 */
public final class ProjectPlanReleaseHelper {
    private static final String VERSION = "mpdm_gantt_version_task";
    private static final String TASK = "pmts_task";

    /** 计划类型（预置，项目计划为 0）对应的发布版本类型（预置）。 */
    public static final Map<Long, Long> PLANTYPE_VERSIONTYPE = Map.of(0L, 901L, 911L, 902L, 912L, 903L, 913L, 904L);

    private ProjectPlanReleaseHelper() {
    }

    /**
     * 发布：项目同名版本被覆盖，此前的当前发布版本不再是当前发布；新版本保存所选任务的副本（编码加版本后缀，
     * 初始任务指向原任务，前后置关系指向副本）。
     */
    public static void release(Map<String, Object> returnData, long projectId, long planTypeId, Set<Long> dataIds, String filterStr) {
        String name = (String) returnData.get("name");
        // Only a Boolean true value counts as publish; a missing value or the string "true" does
        // not.
        boolean publish = Boolean.TRUE.equals(returnData.get("publish"));
        QFilter own = new QFilter("projectnum", "=", projectId).and("plantype", "=", planTypeId);
        for (DynamicObject old : BusinessDataServiceHelper.load(VERSION, "id,name,currentpublish", own.toArray())) {
            // A version with the release name is deleted together with its tasks, freeing the name
            // for the new version. Other versions lose current publish only when this release
            // publishes.
            if (name.equals(old.getString("name"))) {
                DeleteServiceHelper.delete(TASK, new QFilter("version", "=", old.getPkValue()).toArray());
                DeleteServiceHelper.delete(VERSION, new QFilter("id", "=", old.getPkValue()).toArray());
            } else if (publish && "1".equals(old.getString("currentpublish"))) {
                old.set("currentpublish", "0");
                SaveServiceHelper.save(new DynamicObject[] {old});
            }
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(VERSION);
        version.set("number", name);
        version.set("name", name);
        version.set("projectnum", projectId);
        version.set("plantype", planTypeId);
        version.set("versiontype", PLANTYPE_VERSIONTYPE.getOrDefault(planTypeId, PLANTYPE_VERSIONTYPE.get(0L)));
        version.set("currentpublish", publish ? "1" : "0");
        version.set("filterstr", filterStr);
        SaveServiceHelper.save(new DynamicObject[] {version});

        // Only working tasks, with no version or version 0, are copied, so ids of already
        // published copies are ignored.
        QFilter live = new QFilter("id", "in", dataIds).and(new QFilter("version", "is null", null).or("version", "=", 0));
        Map<Object, DynamicObject> copies = new HashMap<>();
        Object[] liveIds = QueryServiceHelper.query(TASK, "id", live.toArray()).stream().map(row -> row.get("id")).toArray();
        for (DynamicObject task : BusinessDataServiceHelper.load(liveIds, EntityMetadataCache.getDataEntityType(TASK))) {
            DynamicObject copy = OrmUtils.clone(task, false, true);
            copy.set("id", ORM.create().genLongId(TASK));
            // Keeps the task's own initid when it is set and otherwise uses the task's key, so
            // each copy points back to an original task.
            copy.set("initid", task.getLong("initid") != 0L ? task.getLong("initid") : task.getPkValue());
            copy.set("version", version.getPkValue());
            // The number gets "&" plus the version key, e.g. T001 under version 55 becomes
            // T001&55, keeping numbers distinct across versions.
            copy.set("number", task.getString("number") + "&" + version.getPkValue());
            // Keyed by the original task's key so relink can map a reference to its copy.
            copies.put(task.getPkValue(), copy);
        }
        List<DynamicObject> saved = new ArrayList<>(copies.values());
        for (DynamicObject copy : saved) {
            relink(copy, "prepositiontaskentry", "prepositiontask", copies);
            relink(copy, "postpositiontaskentry", "postpositiontask", copies);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    private static void relink(DynamicObject copy, String entry, String field, Map<Object, DynamicObject> copies) {
        for (DynamicObject row : copy.getDynamicObjectCollection(entry)) {
            DynamicObject task = row.getDynamicObject(field);
            // References to tasks outside the published set are left pointing at the original
            // task.
            if (task != null && copies.containsKey(task.getPkValue())) {
                row.set(field, copies.get(task.getPkValue()));
            }
        }
    }

    /** 撤销发布（变更）：版本不再是当前发布版本。 */
    public static void unRelease(Object versionPk) {
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionPk, VERSION);
        version.set("currentpublish", "0");
        SaveServiceHelper.save(new DynamicObject[] {version});
    }
}
