/*
 * Drives a list of Gantt history and release versions, filtered by version type number according
 * to the "showFlag" custom parameter and, when given, by the "currentpublish" flag. beforeBindData
 * adjusts the trade and area columns for the project-plan view and hides the delete button for the
 * overhaul-plan published list. Clicking a hyperlink opens the list page configured on the
 * version's type with the version id attached. Deletion goes through a confirmation:
 * beforeDoOperation cancels "delversion" and asks, and confirmCallBack runs "deleteversion" and
 * then "refresh" on Yes.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务管理历史版本表格插件
 */
public class PmtsGanttHistoryVersionPlugin extends AbstractListPlugin {


    //设备维修计划
    private final List<String> overhaulPlanTypeNumbers = Arrays.asList("industryplan_history", "masterplan_history", "regionplan_history",
            "masterplan_release", "industryplan_release","regionplan_release");
    //项目维修计划
    private final List<String> projectPlanTypeNumbers = Arrays.asList("task_history_version", "task_release");


    /**
     * Trade, plan-area and area name column keys, changed only in the project-plan view.
     */
    private final List<String> columsKeys = Arrays.asList("trade.name", "planarea.name", "areas.name");

    @Override
    public void beforeBindData(EventObject e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String showFlag = (String) param.getCustomParam("showFlag");
        // Project-plan lists change these three columns, while overhaul-plan lists may instead
        // hide the delete toolbar item.
        if (StringUtils.equals(showFlag, "projectPlan")) {
            BillList billList = (BillList) this.getControl("billlistap");
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                if (columsKeys.contains(column.getListFieldKey())) {
                    column.setVisible(10);
                    column.setVisible(9);
                    column.setVisible(0);
                }
            }
        } else if (StringUtils.equals(showFlag, "overhaulPlan")) {
            // Only the string value "1" hides tbldel; any other value, or none, leaves it visible.
            String publish = (String) param.getCustomParam("currentpublish");
            // 当前页面为维修计划历史发布版本列表时，需要隐藏删除按钮
            if (StringUtils.equals(publish, "1")) {
                this.getView().setVisible(false, "tbldel");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String showFlag = (String) param.getCustomParam("showFlag");
        // Without showFlag no extra filter is added at all, not even currentpublish, so the list
        // keeps only its configured filters.
        if (StringUtils.isBlank(showFlag)) {
            return;
        }
        String publish = (String) param.getCustomParam("currentpublish");
        // currentpublish narrows rows only when the parameter is present, e.g. "1" keeps rows
        // whose currentpublish equals "1".
        if (publish != null) {
            e.getQFilters().add(new QFilter("currentpublish", "=", publish));
        }
        // Other showFlag values keep this list empty, so the type lookup below is given no
        // numbers.
        List<String> numberList = new ArrayList<>(4);
        if (StringUtils.equals(showFlag, "projectPlan")) {
            numberList = projectPlanTypeNumbers;
        } else if (StringUtils.equals(showFlag, "overhaulPlan")) {
            numberList = overhaulPlanTypeNumbers;
        }
        QFilter typeQFilter = new QFilter("number", "in", numberList);
        // overhaulPlan covers six history and release type numbers and projectPlan two; the
        // matching type ids become an in-filter on versiontype.id.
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
        e.getQFilters().add(qFilter);
    }

    /**
     * 超链接点击事件，打开版本表格
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 不执行默认的方法
        args.setCancel(true);

        Object openByF7 = this.getView().getFormShowParameter().getCustomParam("openByF7");
        // When opened as an F7 picker the click is ignored.
        if(Objects.nonNull(openByF7)) {
            return;
        }

        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currSelectRow = billList.getCurrentSelectedRowInfo();
        Long versionId = (Long) currSelectRow.getPrimaryKeyValue();

        // 查询版本的版本类型的版本页面
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_gantt_version", "id , versionType.versionpage.number page", new QFilter("id", "=", versionId).toArray());
        // A missing version and a version whose type has no page end in the same tip, whereas the
        // baseline list returns silently when no version is found.
        String versionPage = dynamicObject == null ? null : dynamicObject.getString("page");
        if (StringUtils.isBlank(versionPage)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在版本类型配置中配置“页面”。", "PmtsGanttHistoryVersionPlugin_0", "mmc-fmm-formplugin"));
            return;
        }

        // Unlike the baseline list, no caption is set on the opened list.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(versionPage, false, 0, false);
        showParameter.setCustomParam("versionId", Long.toString(versionId));
        this.getView().showForm(showParameter);
    }

    /**
     * Defers entirely to the base handler.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 拿到列表
        BillList grid = (BillList) this.getView().getControl("billlistap");
        // 拿到多选行
        grid.getSelectedRows();

        // Only delversion is intercepted: it is cancelled and replaced by a confirmation whose Yes
        // answer triggers deleteversion in confirmCallBack.
        if ("delversion".equals(operateKey)) {//删除版本
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteVersionConfirm");
            this.getView().showConfirm(String.format(ResManager.loadKDString("删除版本后，该版本数据将不可恢复，是否确认删除？",
                    "PmtsGanttHistoryVersionPlugin_2", "mmc-fmm-formplugin" )), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Needs both a Yes answer and the delete callback id; refresh follows deleteversion so the
        // list reloads without the removed version.
        if (result == MessageBoxResult.Yes && "deleteVersionConfirm".equals(callBackId)) {
            // 操作删除
            this.getView().invokeOperation("deleteversion");
            this.getView().invokeOperation("refresh");
        }
    }
}
