/*
 * Drives a list of Gantt baseline versions: setFilter limits rows to versions whose version type
 * number belongs to the set chosen by the "showFlag" custom parameter, and beforeBindData adjusts
 * the trade and area columns for the project-plan view. Clicking a row's hyperlink looks up the
 * page configured on that version's type and opens it as a list, passing the version id and a
 * caption picked from the page number. Deletion takes two steps: beforeDoOperation cancels
 * "delversion" and shows a confirmation, and confirmCallBack runs "deleteversion" and then
 * "refresh" only when the user answers Yes.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmtsGanttBaseLineVersionPlugin extends AbstractListPlugin {

    //维修计划
    private final List<String> overhaulPlanTypeNumbers = Arrays.asList("masterplan_baseline", "regionplan_baseline", "industryplan_baseline");
    //项目计划
    private final List<String> projectPlanTypeNumbers = Collections.singletonList("baseline");

    /**
     * List field keys of the trade, plan-area and area name columns; only the project-plan view
     * changes them.
     */
    private final List<String> columsKeys = Arrays.asList("trade.name", "planarea.name", "areas.name");

    @Override
    public void beforeBindData(EventObject e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String showFlag = (String) param.getCustomParam("showFlag");
        // Only the project-plan view touches columns; any other or missing showFlag leaves the
        // list columns as configured.
        if (StringUtils.equals(showFlag, "projectPlan")) {
            BillList billList = (BillList) this.getControl("billlistap");
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                // Each shown column whose field key is in columsKeys receives three setVisible
                // calls, the last one passing 0.
                if (columsKeys.contains(column.getListFieldKey())) {
                    column.setVisible(10);
                    column.setVisible(9);
                    column.setVisible(0);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // A showFlag other than projectPlan or overhaulPlan keeps this list empty, so the type
        // lookup below is given no numbers.
        List<String> numberList = new ArrayList<>(4);
        String showFlag = (String) param.getCustomParam("showFlag");
        if (StringUtils.equals(showFlag, "projectPlan")){
           numberList = projectPlanTypeNumbers ;
        } else if (StringUtils.equals(showFlag, "overhaulPlan")) {
            numberList = overhaulPlanTypeNumbers;
        }
        QFilter typeQFilter = new QFilter("number", "in", numberList);
        // Only ids are read; they become an in-filter on versiontype.id, so overhaulPlan, for
        // example, shows versions of the three baseline type numbers in overhaulPlanTypeNumbers.
        DynamicObjectCollection ganttVersionTypes = QueryServiceHelper.query("mpdm_gantt_versiontype", "id", new QFilter[]{typeQFilter});
        // 找出版本类型下的版本
        List<Long> idList = new ArrayList<>();
        ganttVersionTypes.forEach(new Consumer<DynamicObject>() {
            @Override
            public void accept(DynamicObject dynamicObject) {
                idList.add(dynamicObject.getLong("id"));
            }
        });
        QFilter qFilter = new QFilter("versiontype.id", "in", idList);
        // Appended to the filters the list already carries rather than replacing them.
        e.getQFilters().add(qFilter);
    }

    /**
     * Used only to log the start and end of a confirmed deletion.
     */
    private static final Log logger = LogFactory.getLog(PmtsGanttBaseLineVersionPlugin.class);

    /**
     * 基线版本列表超链接点击事件，打开基线版本表格
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled first, so every early return below leaves
        // the click doing nothing.
        args.setCancel(true);

        Object openByF7 = this.getView().getFormShowParameter().getCustomParam("openByF7");
        // When the list is opened as an F7 picker (openByF7 custom parameter present), a click
        // opens nothing.
        if(Objects.nonNull(openByF7)) {
            return;
        }

        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currSelectRow = billList.getCurrentSelectedRowInfo();
        // The clicked row's primary key is the version id and is cast straight to Long.
        Long versionId = (Long) currSelectRow.getPrimaryKeyValue();

        // 查询版本的版本类型的版本页面
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_gantt_version", "id , versionType.versionpage.number page", new QFilter("id", "=", versionId).toArray());
        // The query reads the page number through versionType.versionpage under the alias page; a
        // missing version ends silently, while a version whose type has no page shows a tip.
        if (dynamicObject == null) {
            return;
        }
        String versionPage = dynamicObject.getString("page");
        if (StringUtils.isBlank(versionPage)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在版本类型配置中配置“页面”。", "PmtsGanttBaseLineVersionPlugin_5", "mmc-fmm-formplugin"));
            return;
        }

        ListShowParameter showParameter = ShowFormHelper.createShowListForm(versionPage, false, 0, false);
        showParameter.setCustomParam("versionId", Long.toString(versionId));
        // The caption defaults to the project-plan title and is replaced only for three history
        // pages, e.g. pmts_task_qy_history gets the regional-plan title.
        String title = ResManager.loadKDString("项目计划基线版本", "PmtsGanttBaseLineVersionPlugin_1", "mmc-fmm-formplugin");
        if (StringUtils.equals(versionPage, "pmts_task_mp_history")) {
            title = ResManager.loadKDString("主计划基线版本", "PmtsGanttBaseLineVersionPlugin_2", "mmc-fmm-formplugin");
        } else if (StringUtils.equals(versionPage, "pmts_task_qy_history")) {
            title = ResManager.loadKDString("区域计划基线版本", "PmtsGanttBaseLineVersionPlugin_3", "mmc-fmm-formplugin");
        } else if (StringUtils.equals(versionPage, "pmts_task_ip_history")) {
            title = ResManager.loadKDString("行业计划基线版本", "PmtsGanttBaseLineVersionPlugin_4", "mmc-fmm-formplugin");
        }
        showParameter.setCaption(title);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 拿到列表
        BillList grid = (BillList) this.getView().getControl("billlistap");
        // 拿到多选行
        ListSelectedRowCollection selectedRows = grid.getSelectedRows();
        // Only delversion is intercepted; it is cancelled here and replaced by a confirmation, so
        // the actual deletion runs as deleteversion in confirmCallBack.
        if ("delversion".equals(operateKey)) {//删除版本
            // The confirmation text names the number of the first selected row.
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            String versionNumber = listSelectedRow.getNumber();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteVersionConfirm");
            this.getView().showConfirm(String.format(ResManager.loadKDString("确认删除 %s 版本的数据？", "PmtsGanttBaseLineVersionPlugin_6", "mmc-fmm-formplugin"), versionNumber), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Both the callback id and a Yes answer are needed; No or another confirmation does
        // nothing.
        if ("deleteVersionConfirm".equals(callBackId) && result == MessageBoxResult.Yes) {
            logger.info("基线版本删除开始..........");
            // refresh runs after deleteversion so the list reloads without the deleted version.
            this.getView().invokeOperation("deleteversion");
            this.getView().invokeOperation("refresh");
            logger.info("基线版本删除结束..........");
        }
    }
}
