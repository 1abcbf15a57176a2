/*
 * Fills the project bill's embedded panels after data binding: a read-only view of the project's
 * execution work package, a print-arrangement form tied to a resource plan listed in the source
 * entries, and the project's maintenance-order count in orderqty. The work-package view and the
 * order count are skipped while the record is being added, while the print form is shown in every
 * status.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/***
* @Description 项目编辑插件：加载工作包、打印安排组件并统计工单数量
***/
public class FixProjectEditPlugin extends AbstractBillPlugIn {

	private static Log log = LogFactory.getLog(FixProjectEditPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//加载工作包查看页面
		showExePkgForm();
		//加载计划打印安排组件
		showProjectPrinter();
		// 计算工单数量
		this.countProjectMroOrderNum();
	}

	public void showProjectPrinter() {
		// Scans every row of entryentity1; the last row whose source bill type is
		// pmpd_resourceplan and that has a source bill id wins, and if no row matches, null is
		// passed to the print form.
		DynamicObjectCollection sources = getModel().getEntryEntity("entryentity1");
		Object resourcePlanPk = null;
		for (DynamicObject source : sources) {
			final DynamicObject sourcebilltype = source.getDynamicObject("sourcebilltype");
			if (sourcebilltype == null) continue;
			final String sourcebilltypePk = sourcebilltype.getString("id");
			final String sourcebillid = source.getString("sourcebillid");
			if (StringUtils.equals(sourcebilltypePk, "pmpd_resourceplan") && StringUtils.isNotEmpty(sourcebillid)) {
				resourcePlanPk = sourcebillid;
			}
		}
		// Embedded in this form's printerflex container, with the project id passed as a string.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pmpd_planroomprinter");
		showParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("printerflex");
		showParameter.setCustomParam("resourcePlanPks", resourcePlanPk);
		showParameter.setCustomParam("projectPk", String.valueOf(getModel().getValue("id")));
		getView().showForm(showParameter);
	}


	/**
	 * 显示关联工作包
	 * 备注：只查第一条
	 */
	public void showExePkgForm() {
		// A record being added has no stored id to look up, so nothing is embedded.
		if(getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			return;
		}
		final Object projectId  = getModel().getValue("id");
		final QFilter qFilter = new QFilter("project","=",projectId);
		// queryOne yields at most one matching row, and its manageid value, column 0, becomes the
		// key of the embedded view.
		DynamicObject pkg = QueryServiceHelper.queryOne("pmpd_exec_workpack", "manageid", qFilter.toArray());
		// With no work package the exepkg container is left empty.
		if (pkg == null) {
			return;
		}
		BillShowParameter billShowParameter = new BillShowParameter();
		String formId = "pmpd_exeworkpkg_pkgview";
		billShowParameter.setFormId(formId);
		billShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		billShowParameter.setPkId(pkg.get(0));
		// Opened read-only, with a custom flag asking the view to show its job card list.
		billShowParameter.setCustomParam("showJobCardList", true);
		billShowParameter.setStatus(OperationStatus.VIEW);
		OpenStyle openStyle = billShowParameter.getOpenStyle();
		String targetKey = "exepkg";
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey(targetKey);
		getView().showForm(billShowParameter);
	}

	/**
	 * 计算项目工单数量
	 */
	public void countProjectMroOrderNum() {
		// 新建
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			return;
		}
		// 当前单据ID
		final Long projectId = (Long) this.getModel().getValue("id");
		// The service takes a set of project ids and returns counts keyed by id, so a one-element
		// set is sent.
		final Set<Long> set = new HashSet<>();
		set.add(projectId);
		try {
			final Map<Long,Integer> countNum = (Map<Long, Integer>) DispatchServiceHelper.invokeBizService("mmc","pom","IMroOrderQureyTypeService","countMroOrder",new Object[]{set});
			if (countNum != null) {
				// If the returned map has no entry for this id, orderqty is set to null.
				this.getModel().setValue("orderqty", countNum.get(projectId));
				// Clearing the changed flag keeps the loaded count from marking the form as
				// modified.
				this.getModel().setDataChanged(false);
			}
		} catch (Exception e) {
			// Any failure is only logged by its message, and orderqty keeps its bound value.
			log.error(e.getMessage());
		}
	}
}
