// Small working replacement of the maker's gantt framework: the list's filter values, the refresh of the gantt,
// the envelope of the control's actions and the models the control sends as JSON.
package kd.bd.mpdm.common.gantt.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelTaskViewDataBuild;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.standin.Store;

public final class GanttUtils {
    private GanttUtils() {
    }

    /** The first value of a filter of the gantt's list (ids as Long), or null. */
    @SuppressWarnings("unchecked")
    public static Object getFilterValue(String fieldName, String pageId) {
        Map<String, List<Object>> values = (Map<String, List<Object>>) GanttBigObjectCache.get(pageId, "filterValues");
        List<Object> v = values == null ? null : values.get(fieldName);
        if (v == null || v.isEmpty()) {
            return null;
        }
        return Store.key(v.get(0));
    }

    /** Reads the list again and sends the gantt built from it. */
    public static void ganttRefresh(IFormView view) {
        ((IListView) view).refresh();
        sendGanttData(view);
    }

    /** Builds the page's rows and bars from its list, caches them with the list's filter values and sends them. */
    @SuppressWarnings("unchecked")
    public static void sendGanttData(IFormView view) {
        String pageId = view.getPageId();
        Map<String, List<Object>> values = new LinkedHashMap<>();
        ((IListView) view).getControlFilters().getFilters().forEach((f, v) -> {
            if (!v.isEmpty()) {
                values.put(f, v);
            }
        });
        GanttBigObjectCache.put(pageId, "filterValues", values);
        GanttBigObjectCache.put(pageId, "filterStr", JSON.toJSONString(values));
        GanttBuildContext ctx = (GanttBuildContext) GanttBigObjectCache.get(pageId, "ganttBuildContext");
        Map<String, Object> data = new GanttModelTaskViewDataBuild().getTaskViewData(ctx, view.getPageCache().get("entryTag"));
        GanttBigObjectCache.put(pageId, "dataList", data.get("dataList"));
        GanttBigObjectCache.put(pageId, "taskDataList", data.get("taskDataList"));
        Map<String, Object> result = getReResult("gtRefreshGanttData");
        result.put("success", Boolean.TRUE);
        result.put("ganttType", "pageData");
        Map<String, Object> rows = new LinkedHashMap<>();
        for (GanttRowDataModel row : (List<GanttRowDataModel>) data.get("dataList")) {
            rows.put(row.getId(), (row.getParentId() == null ? "" : row.getParentId() + " / ") + row.getName()
                    + (row.getIsSelect() ? " selected" : ""));
        }
        Map<String, Object> bars = new LinkedHashMap<>();
        for (GanttTaskModel bar : (List<GanttTaskModel>) data.get("taskDataList")) {
            bars.put(bar.getObjId(), bar.getStartDate() + "~" + bar.getEndDate());
        }
        result.put("rows", rows);
        result.put("bars", bars);
        ((CustomControl) view.getControl("ganttctl")).setData(result);
    }

    /** The envelope of an action of the gantt control. */
    public static Map<String, Object> getReResult(String clientAction) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("action", clientAction);
        return result;
    }

    /** A relation (FS, SS, FF, SF) as the bar ends its link joins: F the end of a bar, S its start. */
    public static Map<String, String> convertRelationsToString(String relation) {
        Map<String, String> ends = new HashMap<>();
        ends.put("startLinePosType", relation.charAt(0) == 'F' ? "end" : "start");
        ends.put("endLinePosType", relation.charAt(1) == 'F' ? "end" : "start");
        return ends;
    }

    public static GanttRowDataModel getRowDataModel(String filterDataJson) {
        return JSON.parseObject(filterDataJson, GanttRowDataModel.class);
    }

    public static GanttTaskModel getGanttTaskModel(String filterDataJson) {
        return JSON.parseObject(filterDataJson, GanttTaskModel.class);
    }
}
