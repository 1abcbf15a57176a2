/*
 * Work-task list plugin that turns toolbar clicks, button clicks, finished operations and closed
 * child forms into task operations. invokeTaskOperation is the shared entry point. It reads the
 * selected rows from the Gantt row list cached for this page under "dataList", loads the matching
 * task or WBS entities, and passes them with an operation key to TaskInvokeOperationHelper. When
 * certain child forms close, the list is refreshed through the "refresh" operation, which
 * afterDoOperation ignores so it is not routed again. setFilter trims the query filters before the
 * base list applies them.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.helper.TaskInvokeOperationHelper;

public class WorkTaskList extends AbstractListPlugin {
	public static final String CURRVALUE = "currvalue";
	public static final String NEWNUMBER = "newnumber";
	public static final String REFRESH = "refresh";
	public static final String LSRC = "billlistap_lsrc";
	public static final String PROJECTID = "projectnum.id";
	public static final String TASKSTEP = "taskstep";
	
	/**
	 * Localized texts are loaded once per plugin instance from the mmc-fmm-formplugin resource
	 * project by key, with the Chinese text as the fallback.
	 */
	public final String ALTERSUCCESS = ResManager.loadKDString("修改编码成功", "WorkTaskList_0", "mmc-fmm-formplugin", new Object[0]);
	public final String SELECTONE = ResManager.loadKDString("请选择一行任务进行操作。", "WorkTaskList_1", "mmc-fmm-formplugin", new Object[0]);

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * The "toolbarap" toolbar is attached only when the control exists, while "toolbarap1" is
	 * attached by key. Toolbar items arrive in itemClick, and the listed button keys arrive in
	 * click.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar bar = (Toolbar) getControl("toolbarap");
		if (bar != null) {
			bar.addItemClickListener(this);
		}

		addItemClickListeners(new String[] { "toolbarap1" });

		addClickListeners(new String[] { "tbldel", "submit", "unsubmit", "audit", "unaudit", "fastdefined",
				"documentedit", "tblrefresh", "btnok" });
	}

	/**
	 * The key stays empty unless the source is a Button, and an empty key matches no case. Of the
	 * registered button keys, only "tbldel" does anything here.
	 */
	public void click(EventObject evt) {
		Object source = evt.getSource();
		String btnKey = "";
		if ((source instanceof Button))
			btnKey = ((Button) source).getKey();
		switch (btnKey) {
		case "tbldel":
			invokeTaskOperation("tbldel");
		}
	}

	/**
	 * Each listed item key is passed unchanged as the operation key. Unlisted keys get only the
	 * base handling.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "start":
			invokeTaskOperation("start");
			break;
		case "done":
			invokeTaskOperation("done");
			break;
		case "undone":
			invokeTaskOperation("undone");
			break;
		case "stoptask":
			invokeTaskOperation("stoptask");
			break;
		case "restarttask":
			invokeTaskOperation("restarttask");
			break;
		case "submit":
			invokeTaskOperation("submit");
			break;
		case "unsubmit":
			invokeTaskOperation("unsubmit");
			break;
		case "audit":
			invokeTaskOperation("audit");
			break;
		case "unaudit":
			invokeTaskOperation("unaudit");
			break;
		case "release":
			invokeTaskOperation("release");
			break;
		case "unrelease":
			invokeTaskOperation("unrelease");
			break;
		case "confirm":
			invokeTaskOperation("confirm");
			break;
		case "unconfirm":
			invokeTaskOperation("unconfirm");
			break;
		case "fastdefined":
			invokeTaskOperation("fastdefined");
			break;
		case "bar_progresscale":
			invokeTaskOperation("bar_progresscale");
			break;
		case "unstart":
			invokeTaskOperation("unstart");
		}
	}

	/**
	 * Only successful operations other than refresh are routed on. Some keys are renamed on the
	 * way, for example personresource becomes bar_hsrsallocation. calsetting opens a form instead
	 * of calling the helper.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ((!StringUtils.equals(args.getOperateKey(), "refresh")) && (args.getOperationResult().isSuccess())) {
			switch (args.getOperateKey()) {
			case "positionedit":
				invokeTaskOperation("bar_positionedit");
				break;
			case "taskschedule":
				invokeTaskOperation("bar_taskschedule");
				break;
			case "personresource":
				invokeTaskOperation("bar_hsrsallocation");
				break;
			case "documentedit":
				invokeTaskOperation("documentedit");
				break;
			case "calsetting":
				showCalSetForm();
				break;
			case "tblcopy":
				invokeTaskOperation("tblcopy");
			}
		}
	}

	/**
	 * The settings form opens modally, and no close callback is attached here.
	 */
	private void showCalSetForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmts_calsyssetting");

		parameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(parameter);
	}

	/**
	 * Most action ids just refresh the list. StopReason handles its returned result first: errors
	 * are shown, otherwise success pks trigger a notice and a refresh, otherwise a message is
	 * shown. A null return does nothing.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		switch (evt.getActionId()) {
		case "StopReason":
			if (evt.getReturnData() != null) {
				// The returned data must be an OperationResult, or this cast fails.
				OperationResult opRs = (OperationResult) evt.getReturnData();
				if (opRs.getAllErrorInfo().size() > 0) {
					getView().showOperationResult(opRs);
				} else if (opRs.getSuccessPkIds().size() > 0) {
					getView().showSuccessNotification(ResManager.loadKDString("停工操作成功", "WorkTaskList_2",
							"mmc-fmm-formplugin", new Object[0]));
					getView().invokeOperation("refresh");
				} else {
					getView().showMessage(ResManager.loadKDString("无法识别用户的操作。", "WorkTaskList_3",
							"mmc-fmm-formplugin", new Object[0]));
				}
			}
			break;
		case "ResetRelation":
			getView().invokeOperation("refresh");
			break;
		case "FastDefinded":
			// The list refreshes only when the page cache holds a non-blank needUpdateGantt value.
			// Removing it afterwards means a later close refreshes only if the value is set again.
			String needUpdateGantt = getPageCache().get("needUpdateGantt");
			if (StringUtils.isNotBlank(needUpdateGantt)) {
				getView().invokeOperation("refresh");
				getPageCache().remove("needUpdateGantt");
			}
			break;
		case "close":
			getView().invokeOperation("refresh");
			break;
		case "taskcloseback":
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Deletion runs only for the "selfdelete" box answered Yes. "delete" reaches the default
	 * branch of invokeTaskOperation, so it runs as a generic pmts_task operation on the selected
	 * tasks.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ((messageBoxClosedEvent.getCallBackId().equals("selfdelete"))
				&& (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)))
			invokeTaskOperation("delete");
	}

	/**
	 * Keeps the cached rows that are both selected and flagged pmts_task, and loads each one
	 * separately by its object id. For example, rows [selected task, selected wbs, unselected
	 * task] yield one loaded task. With no selection the collection is empty.
	 */
	@SuppressWarnings("unchecked")
	private DynamicObjectCollection getCurrentSelectedGanntTask() {
		List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(),
				"dataList");
		DynamicObjectCollection taskColl = new DynamicObjectCollection();
		for (GanttRowDataModel ganttRowDataModel : allList) {
			if ((ganttRowDataModel.getIsSelect()) && (ganttRowDataModel.getEntityFlag().equals("pmts_task"))) {
				String taskId = ganttRowDataModel.getObjId();
				DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
				taskColl.add(task);
			}
		}
		return taskColl;
	}

	/**
	 * Same scan as for tasks but for pmts_wbs rows. Only bar_taskschedule uses it.
	 */
	@SuppressWarnings("unchecked")
	private DynamicObjectCollection getCurrentSelectedGanntWBS() {
		List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(),
				"dataList");
		DynamicObjectCollection wbsColl = new DynamicObjectCollection();
		for (GanttRowDataModel ganttRowDataModel : allList) {
			if ((ganttRowDataModel.getIsSelect()) && (ganttRowDataModel.getEntityFlag().equals("pmts_wbs"))) {
				String wbsId = ganttRowDataModel.getObjId();
				DynamicObject wbs = BusinessDataServiceHelper.loadSingle(wbsId, "pmts_wbs");
				wbsColl.add(wbs);
			}
		}
		return wbsColl;
	}

	private Boolean existsNumber(String number, long projectid) {
		return Boolean.valueOf(false);
	}

	public void invokeTaskOperation(String opKey) {
		DynamicObjectCollection taskColl = null;
		// these two operations work without a task selection from the gantt
		if ((!StringUtils.equals(opKey, "fastdefined")) && (!StringUtils.equals(opKey, "bar_progresscale")))
			taskColl = getCurrentSelectedGanntTask();
		// Keys with a dedicated helper method are dispatched here; bar_taskschedule receives the
		// selected WBS rows rather than tasks. Every other key goes to the generic
		// InvokeOperation. For example, "fastdefined" skipped the task lookup, so it arrives there
		// with a null collection.
		switch (opKey) {
		case "tbldel":
			TaskInvokeOperationHelper.InvokeDeleteOperation(this, taskColl);
			break;
		case "tblcopy":
			TaskInvokeOperationHelper.InvokeCopyOperation(this, taskColl);
			break;
		case "bar_positionedit":
			TaskInvokeOperationHelper.InvokePositionEdit(this, taskColl);
			break;
		case "documentedit":
			TaskInvokeOperationHelper.InvokeDocumentEdit(this, taskColl);
			break;
		case "bar_hsrsallocation":
			TaskInvokeOperationHelper.InvokeHsRsAllocation(this, taskColl);
			break;
		case "bar_progresscale":
			TaskInvokeOperationHelper.InvokeTaskSchedule(this);
			break;
		case "bar_taskschedule":
			TaskInvokeOperationHelper.invokeNewTaskSchedule(this, getCurrentSelectedGanntWBS());
			break;
		default:
			TaskInvokeOperationHelper.InvokeOperation(opKey, "pmts_task", this, taskColl);
		}
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * Filters are removed before the base class applies them. A projectnum.id filter or any filter
	 * compared with "ftlike" is kept, while a status filter using "=" is dropped.
	 */
	public void setFilter(SetFilterEvent e) {
		// keep only the project filter and fuzzy-search filters
		e.getQFilters()
				.removeIf(filter -> !filter.getProperty().equals("projectnum.id") && !filter.getCP().equals("ftlike"));
		super.setFilter(e);
	}
}
