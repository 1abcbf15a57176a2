/*
 * Maintains the time slots of time-slot schemes. Editing a slot's start or end time recomputes
 * that row's work hours and then totals the hours over all slot rows. Adding or removing slot
 * entries, or deleting a scheme, is cancelled while the selected schemeentry row is referenced. A
 * reference is found by querying sfc_dailyplan_user for planentryentity.timeslotproid equal to
 * that row's primary key. Both the selection check and the reference check read the same selected
 * row of the schemeentry grid.
 */
package kd.mmc.fmm.formplugin.basedata;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 时间段方案维护表单插件
 */
public class IndustryTimeRelEditPlugin extends AbstractFormPlugin {

	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(IndustryTimeRelEditPlugin.class);

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		
		// Both time fields trigger the same recalculation: first the current row's worktime, then
		// the sum over all subentry rows.
		if ("workstarttime".equals(propertyName)) {
			this.calculateWorkTime();
			this.calculateWorkShiftTime();
		}
		
		if ("workendtime".equals(propertyName)) {
			this.calculateWorkTime();
			this.calculateWorkShiftTime();
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * @Description 获得所选行索引
	 * @param entryName   分录标识
	 * @return            分录选择行
	 */
	private int getSelectEntryRowIndex(String entryName) {
		// Returns -1 when nothing is selected; when several rows are selected, only the first
		// index counts.
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getControl(entryName);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}

		return currentEntryIndex;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate)e.getSource();
		
		// 校验被时间段维护引用控制 
		if (StringUtils.equals("newentry", op.getOperateKey()) || StringUtils.equals("deleteentry", op.getOperateKey())) {
			// Adding or removing entries needs a selected scheme; without one the operation is
			// cancelled with an error.
			int schemeentry = getSelectEntryRowIndex("schemeentry");
			
			if (schemeentry == -1) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择时间段方案", "IndustryTimeRelEditPlugin_0", "mmc-fmm-formplugin",  new Object[0]));
				e.setCancel(true);
				return;
			}
			
			boolean isExistsDaily = this.isExistsDailyPlan();

			// 若存在日计划引用，则抛出提示  不允许新增与删除
			if (isExistsDaily) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前时间段方案被引用，不允许调整时间段信息。", "IndustryTimeRelEditPlugin_1", "mmc-fmm-formplugin",  new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		
		// Deleting a scheme with no selected row is not blocked, since isExistsDailyPlan returns
		// false for -1.
		if (StringUtils.equals("deletescheme", op.getOperateKey())) {
			boolean isExistsDaily = this.isExistsDailyPlan();
			
			// 若存在日计划引用，则抛出提示  不允许删除
			if (isExistsDaily) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前时间段方案被引用，不允许删除。", "IndustryTimeRelEditPlugin_3", "mmc-fmm-formplugin",  new Object[0]));
				e.setCancel(true);
			}
		}
	}
	
	/**
	 * @Description 是否存在日计划
	 * @return boolean true:存在日计划   false：未引用
	 */
	private boolean isExistsDailyPlan() {
		int schemeentryIndex = getSelectEntryRowIndex("schemeentry");
		if (schemeentryIndex == -1) {
			return false;
		}
		
		IBillModel model = (IBillModel) this.getModel();
		
		DynamicObjectCollection entryEntitys = model.getEntryEntity("schemeentry");
		DynamicObject schemeentry = entryEntitys.get(schemeentryIndex);
		
		Object pkValue = schemeentry.getPkValue();
		
		// 校验被时间段维护引用控制 
		if (pkValue == null || pkValue.equals(0L)) {
			return false;
		}
		
		// 当前时间段方案引用校验  
		QFilter filter = new QFilter("planentryentity.timeslotproid", "=", pkValue);
		boolean isExistsDaily = QueryServiceHelper.exists("sfc_dailyplan_user", filter.toArray());

		return isExistsDaily;
	}
	
	/**
	 * @Description 计算班次工时
	 */
	private void calculateWorkTime() {
		IDataModel model = this.getModel();
		// The work runs inside beginInit/endInit, so each early return below has to call endInit
		// itself to keep the pair balanced.
		model.beginInit();
		int rowIndex = model.getEntryCurrentRowIndex("subentry");
		String workStartTime = model.getValue("workstarttime").toString();
		String workEndTime = model.getValue("workendtime").toString();
		
		// A value of "-1" on either side leaves worktime untouched.
		if (StringUtils.equals("-1", workStartTime)) {
			model.endInit();
			return;
		}
		
		if (StringUtils.equals("-1", workEndTime)) {
			model.endInit();
			return;
		}
		
		// Times are treated as seconds of the day: they are divided by 3600 for hours and wrapped
		// by 86400 into the next day.
		BigDecimal startTime = new BigDecimal(workStartTime);
		BigDecimal endTime = new BigDecimal(workEndTime);
		
		BigDecimal help = new BigDecimal(60 * 60);
		
		BigDecimal workTime;
		// Example: 28800 to 61200 gives 32400 / 3600 = 9.00. An overnight slot from 79200 to 21600
		// gives 21600 + 86400 - 79200 = 28800, which is 8.00. Equal start and end count as 24.00.
		// The division keeps two decimals and cuts the rest, so 100 seconds gives 0.02, not 0.03.
		if (startTime.compareTo(endTime) < 0) {
			// 开始时间 < 结束时间  结束时间 - 开始时间
			workTime = endTime.subtract(startTime).divide(help, 2, BigDecimal.ROUND_DOWN);
		} else {
			// 开始时间 >= 结束时间次日 结束时间 + 24 - 开始时间
			workTime = endTime.add(new BigDecimal(24 * 60 * 60)).subtract(startTime).divide(help, 2, BigDecimal.ROUND_DOWN);
		}
		
		// The value goes to the subentry's current row, and updateView then refreshes that cell
		// because the value was set during init.
		model.setValue("worktime", workTime, rowIndex);
		model.endInit();
		this.getView().updateView("worktime", rowIndex);
	}
	
	/**
	 * @Description 累计各班次工时
	 */
	private void calculateWorkShiftTime() {
		// Adds up worktime over every subentry row into a local BigDecimal; each row's value is
		// parsed from its string form.
		int rowCounts = this.getModel().getEntryRowCount("subentry");
		
		BigDecimal workShiftTime = BigDecimal.ZERO;
		for (int i = 0; i < rowCounts; i++) {
			// 班次
			String workTimeStr = this.getModel().getValue("worktime", i).toString();
			BigDecimal workTime = new BigDecimal(workTimeStr);
			
			workShiftTime = workShiftTime.add(workTime);
		}
	}
}
