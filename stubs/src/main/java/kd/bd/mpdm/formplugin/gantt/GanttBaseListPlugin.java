// Small working replacement of the maker's gantt framework: the gantt list page's own plug-in, listed first on the
// gantt forms. It caches the page's datasource (the one whose main entity is stored where the list's entity is) and
// the page's org (page cache verifyOrg, createOrg: the current org), shows the order application's process-plan list
// in the page's order panel (orderap) where the form has one (page cache orderPageId: that page's id), sends the
// gantt built from the list on open, refresh and search, and takes the gantt control's events: rows selected, links
// drawn and menu commands, which it runs through the command class registered for the form.
package kd.bd.mpdm.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterArg;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttToDoTaskViewSingleton;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class GanttBaseListPlugin extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(GanttBaseListPlugin.class);
    private static final String CONTROL = "ganttctl";
    private static final String ORDER_PANEL = "orderap";
    private static final String ORDER_PAGE = "sfc_mromanuftech";

    @Override
    public void afterCreateNewData(EventObject e) {
        String pageId = getView().getPageId();
        DynamicObject dataSource = null;
        String table = Store.tableName(billFormId());
        for (DynamicObject ds : BusinessDataServiceHelper.load("mpdm_gantt_datasource", "id,entityselect", null)) {
            if (!ds.getDynamicObjectCollection("entityselect").isEmpty()
                    && table.equals(Store.tableName(ds.getDynamicObjectCollection("entityselect").get(0).getDynamicObject("entity").getString("number")))) {
                dataSource = ds;
                break;
            }
        }
        GanttBigObjectCache.put(pageId, "datasource", dataSource);
        GanttBigObjectCache.put(pageId, "ganttBuildContext", new GanttBuildContext(pageId, dataSource));
        String org = String.valueOf(RequestContext.get().getOrgId());
        getPageCache().put("verifyOrg", org);
        getPageCache().put("createOrg", org);
    }

    private String billFormId() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /** Sends the display settings and the menus of the page's entities, then the gantt. */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> init = GanttUtils.getReResult("gtInitGantt");
        init.put("pageShowSet", GanttBigObjectCache.get(getView().getPageId(), "defaultPageShowSet"));
        Map<String, Object> menus = new LinkedHashMap<>();
        DynamicObject ds = (DynamicObject) GanttBigObjectCache.get(getView().getPageId(), "datasource");
        for (DynamicObject r : ds.getDynamicObjectCollection("entityselect").get(0).getDynamicObjectCollection("entityrelation")) {
            String key = r.getString("rentityflag") + "_" + billFormId();
            menus.put(key, GanttMenusUtils.getMenus(key));
        }
        init.put("menus", menus);
        ((CustomControl) getView().getControl(CONTROL)).setData(init);
        GanttUtils.sendGanttData(getView());
        if (getView().getControl(ORDER_PANEL) != null) {
            ListShowParameter orders = ShowFormHelper.createShowListForm(ORDER_PAGE, true);
            orders.getOpenStyle().setShowType(ShowType.InContainer);
            orders.getOpenStyle().setTargetKey(ORDER_PANEL);
            getView().showForm(orders);
            getPageCache().put("orderPageId", orders.getPageId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("refresh".equals(e.getOperateKey())) {
            GanttUtils.sendGanttData(getView());
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
        GanttUtils.sendGanttData(getView());
    }

    /** selectRows: the objIds of the rows now selected; drawLinks: [{from, to}]; command: {command, objId, bar,
     * eArgs}. */
    @Override
    @SuppressWarnings("unchecked")
    public void customEvent(CustomEventArgs e) {
        if (!CONTROL.equals(e.getKey())) {
            return;
        }
        String pageId = getView().getPageId();
        List<GanttRowDataModel> dataList = (List<GanttRowDataModel>) GanttBigObjectCache.get(pageId, "dataList");
        if ("selectRows".equals(e.getEventName())) {
            List<String> ids = JSON.parseArray(e.getEventArgs(), String.class);
            dataList.forEach(row -> row.setIsSelect(ids.contains(row.getObjId())));
        } else if ("drawLinks".equals(e.getEventName())) {
            List<GanttLinkTaskModel> links = new ArrayList<>();
            for (Object o : JSON.parseArray(e.getEventArgs())) {
                GanttLinkTaskModel link = new GanttLinkTaskModel();
                link.setStartObjId(((JSONObject) o).getString("from"));
                link.setEndObjId(((JSONObject) o).getString("to"));
                links.add(link);
            }
            GanttBigObjectCache.put(pageId, "ganttLinkTaskModels", links);
        } else if ("command".equals(e.getEventName())) {
            runCommand(JSON.parseObject(e.getEventArgs()), dataList);
        }
    }

    @SuppressWarnings("unchecked")
    private void runCommand(JSONObject args, List<GanttRowDataModel> dataList) {
        String command = args.getString("command");
        String objId = args.getString("objId");
        GanttRowDataModel row = dataList.stream().filter(r -> Objects.equals(r.getObjId(), objId)).findFirst().orElse(null);
        String cls = GanttEventSingleton.getSingleInstance().getClass(command, billFormId());
        if (cls == null && row != null && ("cellClickGtTreeList".equals(command) || "barClickGtList".equals(command))) {
            cls = GanttToDoTaskViewSingleton.getSingleInstance().getClass(row.getEntityFlag(), billFormId());
        }
        Object filterData = row;
        if (args.getBooleanValue("bar")) {
            List<GanttTaskModel> bars = (List<GanttTaskModel>) GanttBigObjectCache.get(getView().getPageId(), "taskDataList");
            filterData = bars.stream().filter(b -> Objects.equals(b.getObjId(), objId)).findFirst().orElse(null);
        }
        if (cls == null) {
            return;
        }
        AbstractGanttCommand cmd;
        try {
            cmd = (AbstractGanttCommand) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            return;
        }
        Object eArgs = args.get("eArgs");
        cmd.execute(new GanttCommandContext(getView(), command, new GanttFilterArg(JSON.toJSONString(filterData)),
                eArgs == null ? "{}" : JSON.toJSONString(eArgs)));
        if (cmd.getGanttLogModel() != null) {
            LOG.info("gantt " + cmd.getGanttLogModel());
        }
    }
}
