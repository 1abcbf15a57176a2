// Small working replacement of the maker's gantt framework: builds a gantt page's rows and bars. The rows the
// list shows are the datasource's main entity; each row sits under its tree parent, else under the row of the
// nearest upper-level entity (by the datasource's relations) it refers to; a row with dates and not hidden has a bar.
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GanttModelTaskViewDataBuild {
    /** Entity -> {its row flag, its upper-level entity}. */
    private final Map<String, String[]> relations = new HashMap<>();
    private final Map<String, GanttRowDataModel> rows = new LinkedHashMap<>();
    private final List<GanttRowDataModel> roots = new ArrayList<>();

    public Map<String, Object> getTaskViewData(GanttBuildContext ctx, String entryTag) {
        DynamicObject select = ctx.getDataSource().getDynamicObjectCollection("entityselect").get(0);
        String entity = select.getDynamicObject("entity").getString("number");
        for (DynamicObject r : select.getDynamicObjectCollection("entityrelation")) {
            relations.put(r.getDynamicObject("rentity").getString("number"),
                    new String[] {r.getString("rentityflag"), r.getDynamicObject("ruplevelentity").getString("number")});
        }
        List<GanttTaskModel> bars = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        IListView view = (IListView) SessionManager.getCurrent().getView(ctx.getPageId());
        for (ListSelectedRow r : view.getCurrentListAllRowCollection()) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), entity);
            GanttRowDataModel row = row(obj, entity);
            boolean hidden = obj.getDataEntityType().hasProperty("ishide") && obj.getBoolean("ishide");
            if (!hidden && obj.getDate("planstartdate") != null && obj.getDate("planenddate") != null) {
                GanttTaskModel bar = new GanttTaskModel();
                bar.setObjId(row.getObjId());
                bar.setParentObjId(row.getObjId());
                bar.setMetaKey(entity);
                bar.setStartDate(day.format(obj.getDate("planstartdate")));
                bar.setEndDate(day.format(obj.getDate("planenddate")));
                bars.add(bar);
            }
        }
        List<GanttRowDataModel> dataList = new ArrayList<>();
        flatten(roots, dataList);
        Map<String, Object> data = new HashMap<>();
        data.put("dataList", dataList);
        data.put("taskDataList", bars);
        return data;
    }

    private GanttRowDataModel row(DynamicObject obj, String entity) {
        String[] rel = relations.get(entity);
        String flag = rel == null ? entity : rel[0];
        String id = flag + "_" + obj.getPkValue();
        GanttRowDataModel row = rows.get(id);
        if (row != null) {
            return row;
        }
        row = new GanttRowDataModel();
        row.setId(id);
        row.setObjId(String.valueOf(obj.getPkValue()));
        row.setEntityFlag(flag);
        row.setName(obj.getString("number") + " " + obj.getString("name"));
        rows.put(id, row);
        DynamicObject up = null;
        String upEntity = entity;
        if (obj.getDataEntityType().hasProperty("parent")) {
            up = obj.getDynamicObject("parent");
        }
        while (up == null && relations.containsKey(upEntity)) {
            upEntity = relations.get(upEntity)[1];
            up = reference(obj, upEntity);
        }
        if (up == null) {
            roots.add(row);
        } else {
            GanttRowDataModel parent = row(BusinessDataServiceHelper.loadSingle(up.getPkValue(), upEntity), upEntity);
            row.setParentId(parent.getId());
            row.setParentObjId(parent.getObjId());
            parent.getChildNodes().add(row);
        }
        return row;
    }

    /** The row of the entity the object refers to, or null. */
    private static DynamicObject reference(DynamicObject obj, String entity) {
        for (DynamicProperty p : obj.getDynamicObjectType().propertyList()) {
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId()) && obj.get(p.getName()) != null) {
                return obj.getDynamicObject(p.getName());
            }
        }
        return null;
    }

    private static void flatten(List<GanttRowDataModel> level, List<GanttRowDataModel> out) {
        for (GanttRowDataModel row : level) {
            out.add(row);
            flatten(row.getChildNodes(), out);
        }
    }
}
