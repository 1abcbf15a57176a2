/*
 * Runs the list page for pdm_mftbom records, reacting to toolbar clicks and to the tblbomassign
 * and batchbomlog operations. Tree maintenance is split across two hooks: beforeDoOperation
 * resolves the organization, checks the base data control strategy and three permissions, and
 * stores the granted flags in the page cache. afterDoOperation then checks the selection and BOM
 * purpose and opens the tree form with those cached values. filterContainerInit caches the default
 * useorg.id value as businessOrg, which both hooks fall back on when the list filter holds no
 * organization. The syncMat click refills empty material master references in batches of up to
 * 3000 records, each saved on a dedicated thread pool.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.bdctrl.CommonObject;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * List plugin whose shared state lives only in the page cache keys businessOrg, hasNew and
 * hasModify, so values written by one event handler are read by a later one.
 */
public class MFTBOMList extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(MFTBOMList.class);

	/**
	 * Entity number used for the metadata lookup in getAppId, for the base data view query and for
	 * every permission check.
	 */
	private static final String BOM_NUMBER = "pdm_mftbom";
	/**
	 * BOM主体单据体编码
	 */
	private static final String KEY_ENTRY = "BOM";
	/**
	 * BOM变更子单据体编码
	 */
	private static final String KEY_BOMENTRY = "entry";

	/**
	 * Log entity queried in buildBatchBomLogPage and opened as a list in showBatchBomLog.
	 */
	private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";

	/** BOM明细编码*/
	private static final String PDM_LOG_DETAIL_ENTRY_BOMID = "logdetailentry.bomid";

	/**
	 * 批量指定单元格操作条件
	 */
	public static final String TBI_BATCHASSIGN = "tblbatchassign";

	/**
	 * Clicks on these four toolbar items are routed to itemClick below.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbltreeassign");
		this.addItemClickListeners("tblbatchsave");
		this.addItemClickListeners("tblcalc");
		this.addItemClickListeners("tblnew");
	}

	/**
	 * Affects only filter fields whose name contains entryoutorg or entrysupplyorg; every other F7
	 * keeps the filters it arrived with.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		if (StringUtils.isNotBlank(field)) {
			if (field.contains("entryoutorg") || field.contains("entrysupplyorg")) {
				List<QFilter> qFilters = args.getQfilters();
				QFilter qFilterStatus = new QFilter("status", "=", "C");
				QFilter qFilter = new QFilter("fisinventory", "=", true);
				// Clearing first discards any filters already on the event, so only the status C
				// and fisinventory true conditions limit the organization picker.
				qFilters.clear();
				qFilters.add(qFilterStatus);
				qFilters.add(qFilter);
				args.setQfilters(qFilters);
			}
		}
	}

	/**
	 * Dispatches on the item key; a null event or empty key does nothing, and unmatched keys fall
	 * through silently.
	 */
	@Override
	public void itemClick(ItemClickEvent event) {
		super.itemClick(event);
		if (event == null) {
			return;
		}
		String itemKey = event.getItemKey();
		if (MMCUtils.isEmptyString(itemKey)) {
			return;
		}
		if (StringUtils.equals("tbltreeassign",itemKey)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// With no row selected, the user gets a tip and no form is opened.
			if (selectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MFTBOMList_0", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			ListSelectedRowCollection selectedRowCollection = selectedRows.getBillListSelectedRowCollection();
			// More than one entry in the bill-level collection is rejected, so exactly one primary
			// key is handed to pdm_treebom.
			if (selectedRowCollection.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("不支持批量树形维护，请重新选择数据。", "MFTBOMList_1", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pdm_treebom");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCustomParam("bomId", selectedRowCollection.getPrimaryKeyValues()[0]);// 把bomid传到树形BOM界面

			this.getView().showForm(formShowParameter);// 动态显示表单
		}else if(StringUtils.equalsIgnoreCase("tblbatchsave", itemKey)||StringUtils.equalsIgnoreCase("tblcalc", itemKey)){
			return;
		}else if(StringUtils.equalsIgnoreCase("costbomlog", itemKey)){
			// Opens the pdm_costbomsynclog list limited to entries whose moduler is pdm_mftbom or
			// pdm_eco.
			Set<String> set=new HashSet();
			set.add("pdm_mftbom");
		   set.add("pdm_eco");
		   QFilter filter = new QFilter("moduler", "in", set);
		   ListShowParameter showParams = ShowFormHelper.createShowListForm("pdm_costbomsynclog", false, 0, false);
		   ListFilterParameter params = showParams.getListFilterParameter();
		   params.setFilter(filter);
		   showParams.setListFilterParameter(params);
		   getView().showForm(showParams);
		}else if(StringUtils.equals("syncMat", itemKey)){
			// A fresh cached pool with a unique name is created per click, so each run's tasks can
			// be awaited and shut down independently.
			ExecutorService exec=ThreadPools.newCachedExecutorService("bomPool_foward_"+UUID.randomUUID());
			List<FutureTask<List<Map<String, Object>>>> tasks = new ArrayList<>(16);
			boolean done = false;
			try {
				// Header records are loaded and queued before entry records; both feed the same
				// pool and task list, so their batches may run concurrently.
				syncMatId(exec, tasks);
				syncEntryMatId(exec, tasks);
			} catch (Exception e) {
				logger.info(e.toString());
				// The exception is logged and rethrown; the finally block still shuts the pool
				// down so queued batches are not left without a shutdown.
				throw e;
			}finally {
				try {
					exec.shutdown();
					// shutdown lets already submitted batches finish; awaitTermination returns
					// false if they are not all done within five minutes, and then the futures are
					// not inspected.
					done = exec.awaitTermination(5l, TimeUnit.MINUTES);
					for (int i = 0; done && i < tasks.size(); i++) {
						// get rethrows a batch's failure as ExecutionException, which the catch
						// turns into done false; for example, if the second of three batches
						// fails, the user sees the failure message.
						tasks.get(i).get();
					}
				} catch (InterruptedException | ExecutionException e) {
					logger.info(e.toString());
					done = false;
				}
			}
			// Reached with done false after a timeout, an interruption or any failed batch.
			if (!done) {
				this.getView().showErrorNotification(ResManager.loadKDString("操作失败", "MFTBOMList_11", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			this.getView().showMessage(ResManager.loadKDString("操作成功", "MFTBOMList_6", "mmc-fmm-formplugin", new Object[0]));
		}

	}

	//bom.materialid值为0-替换主物料
	public void syncMatId(ExecutorService exec, List<FutureTask<List<Map<String, Object>>>> tasks) {
		// Loads records whose materialid is 0 and copies the masterid of the material reference
		// into materialid.
		QFilter filter=new QFilter("materialid",QCP.equals,0L);
		DynamicObject[] boms=BusinessDataServiceHelper.load("pdm_mftbom", "id,material,materialid", new QFilter[]{filter});

		List<DynamicObject> list = new ArrayList<>(100);
		for(int i=0;i<boms.length;i++) {
			DynamicObject bom=boms[i];
			DynamicObject matInfo=bom.getDynamicObject("material");
			// A record without a material is still added and saved, with materialid left as
			// loaded.
			if(matInfo!=null) {
				DynamicObject matObj=matInfo.getDynamicObject("masterid");
				bom.set("materialid", matObj);
			}
			list.add(bom);

			//putlist到资源里面
			if(list.size()%3000==0) {
				FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
						new MateralSync(list.toArray(new DynamicObject[0])));
				tasks.add(ft);
				exec.submit(ft);
				list.clear();
			}
		}
		// Submits the remainder smaller than 3000, or nothing when no record matched.
		if(!list.isEmpty()) {
			FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
					new MateralSync(list.toArray(new DynamicObject[0])));
			tasks.add(ft);
			exec.submit(ft);
		}
	}

	/**
	 * Loads records having at least one entry with entrymaterialid 0, fills each such entry from
	 * its material's masterid, and saves in the same batches as syncMatId.
	 */
	public void syncEntryMatId(ExecutorService exec, List<FutureTask<List<Map<String, Object>>>> tasks) {
		//根据bom.entry.materialid值为0-替换层物料

		QFilter filter=new QFilter("entry.entrymaterialid",QCP.equals,0L);
		DynamicObject[] boms=BusinessDataServiceHelper.load("pdm_mftbom", "id,entrymaterial,entrymaterialid", new QFilter[]{filter});

		List<DynamicObject> list = new ArrayList<>(100);
		for(int i=0;i<boms.length;i++) {
			DynamicObject bom=boms[i];
			// KEY_BOMENTRY names the entry collection holding entrymaterial and entrymaterialid.
			DynamicObjectCollection entryCol=bom.getDynamicObjectCollection(KEY_BOMENTRY);
			for(DynamicObject entryObj:entryCol) {
				DynamicObject entryMatObj=entryObj.getDynamicObject("entrymaterialid");
				DynamicObject entryMatInfo=entryObj.getDynamicObject("entrymaterial");

				// Only entries whose entrymaterialid reference is null and that have a material
				// are changed; the rest stay as loaded.
				if(entryMatObj==null&&entryMatInfo!=null) {
					entryMatObj=entryMatInfo.getDynamicObject("masterid");
					entryObj.set("entrymaterialid", entryMatObj);
				}
			}
			list.add(bom);

			// Same 3000-record batching and clearing as in syncMatId.
			if(list.size()%3000==0) {
				FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
						new MateralSync(list.toArray(new DynamicObject[0])));
				tasks.add(ft);
				exec.submit(ft);
				list.clear();
			}
		}

		if(!list.isEmpty()) {
			FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(
					new MateralSync(list.toArray(new DynamicObject[0])));
			tasks.add(ft);
			exec.submit(ft);
		}

	}
	/**
	 * Saves one batch via SaveServiceHelper.update; returning null means the future signals only
	 * completion or failure.
	 */
	static class MateralSync implements Callable<List<Map<String, Object>>> {
		private DynamicObject[] dyObjArray;
		public MateralSync(DynamicObject[] dyObjArray) {
			this.dyObjArray = dyObjArray;
		}
		@Override
		public List<Map<String, Object>> call() throws Exception {
			SaveServiceHelper.update(dyObjArray);
			return null;
		}

	}

	/**
	 * Caches the first default value of the useorg.id filter column as businessOrg; with no
	 * default, nothing is stored.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FilterColumn orgFilter = args.getFilterColumn("useorg.id");
		if(orgFilter.getDefaultValues().size() != 0){
			getPageCache().put("businessOrg",orgFilter.getDefaultValues().get(0).toString());
		}
	}

	/**
	 * 判断当前组织是否是BOM的创建部门
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// 树形维护
		if (operateKey.equals("tblbomassign")) {
			RequestContext request = RequestContext.get();
			ControlFilters filters = ((IListView) this.getView()).getControlFilters();
			String appid = getAppId(BOM_NUMBER);
			long org;
			// An organization chosen in the list filter wins; otherwise the businessOrg cached in
			// filterContainerInit must be present for parseLong to succeed.
			if(filters.getFilter("useorg.id").size() == 0){
				org = Long.parseLong(getPageCache().get("businessOrg"));
			}else{
				org = Long.parseLong(filters.getFilter("useorg.id").get(0).toString());
			}
			//判断组织的基础数据管控策略是不能不是存在新增，不存在那就代表部门不是创建组织，那就不能做树形维护
			int flag = 0 ;
			if(this.getBaseDateViewID(BOM_NUMBER) == null){
				flag = 1;
			}else{
				List<CommonObject> list = this.getControlStrategeByViewId(this.getBaseDateViewID(BOM_NUMBER).getId());
				if(list != null && !list.isEmpty()){
					Iterator iterator = list.iterator();
					while(iterator.hasNext()){
						CommonObject commonObject = (CommonObject) iterator.next();
						if(String.valueOf(org).equals(commonObject.getId())){
							flag = 1;
						}
					}
				}else{
					flag = 1 ;
				}
			}
			if(flag == 0 ){
				getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。", "MFTBOMList_7", "mmc-fmm-formplugin", new Object[0]));
				args.setCancel(true);
				return ;
			}
			//判断是否是具备新增和修改权限，1具备权限
			int hasNew = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org,
					appid, BOM_NUMBER, "47156aff000000ac");
			int hasModify = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org,
					appid, BOM_NUMBER, "4715a0df000000ac");
			int hasView = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org,
					appid, BOM_NUMBER, "47150e89000000ac");
			// Order matters: hasView 1 with hasNew 0 and hasModify 1 skips the first branch
			// because modify is granted, and falls to the missing-new message.
			if(hasView == 1 && hasNew != 1 && hasModify !=1){
				getView().showTipNotification(ResManager.loadKDString("无BOM的新增和修改权限，不允许进行打开树形维护。", "MFTBOMList_2", "mmc-fmm-formplugin", new Object[0]));
				args.setCancel(true);
			}else if(hasNew != 1){
				getView().showTipNotification(ResManager.loadKDString("无BOM的新增权限，不允许进行打开树形维护。", "MFTBOMList_4", "mmc-fmm-formplugin", new Object[0]));
				args.setCancel(true);
			}else if(hasModify != 1){
				getView().showTipNotification(ResManager.loadKDString("无BOM的修改权限，不允许进行打开树形维护。", "MFTBOMList_5", "", new Object[0]));
				args.setCancel(true);
			}else{
				//当有新增和修改权限的时候，把结果放在缓存里面
				this.getPageCache().put("hasNew",String.valueOf(hasNew));
				this.getPageCache().put("hasModify",String.valueOf(hasModify));
			}
		}

	}

	/**
	 * 根据基础数据标识，取到这个基础数据控制策略明细表，下的所有信息
	 * @param bdbaseviewId 基础数据标识见t_bd_basedataview
	 * @return
	 */
	private List<CommonObject> getControlStrategeByViewId(String bdbaseviewId){
		// Joins detail rows to strategy headers whose creating org matches the detail's, for the
		// given view id; each row becomes a CommonObject holding fcuid as id, FCtrlStrategy as
		// name and FENTRYID under fentryId, and no rows give an empty list.
		String sql="select  a.fcuid ,l.FCtrlStrategy ,l.FENTRYID from  T_BD_CtrlStrategyDetail l ,t_bd_ctrlstrategy a where a.fid=l.fid and a.fcuid=l.FCREATEORGID and  a.FBASEDATAVIEWID=?";
		String[] filters = {bdbaseviewId};
		List<CommonObject> returnList  =DB.query(DBRoute.basedata, sql,filters, new ResultSetHandler<List<CommonObject>>(){
			@Override
			public List<CommonObject> handle(ResultSet rs) throws SQLException {
				List<CommonObject> strategeList = new  ArrayList(16);
				while (rs.next()) {
					CommonObject cObject = new CommonObject();
					cObject.setId(rs.getString("fcuid"));
					cObject.setName(rs.getString("FCtrlStrategy"));
					cObject.putObject("fentryId",rs.getString("FENTRYID"));
					strategeList.add(cObject);
				}
				return strategeList;
			}
		});
		return returnList;
	}

	/**
	 * 根据基础数据取基础数据视图信息，如果有基础数据视图，就不必走基础数据管控策略了。
	 * @param dataNumber 基础数据标识
	 * @return
	 */
	private CommonObject getBaseDateViewID(String dataNumber){
		// Reads only the first matching row as id fid and name FCTRLVIEW; with no row the result
		// is null.
		String sql="select a.fid,a.FCTRLVIEW from t_bd_basedataview a  where a.FBASEDATAID=? ";
		String[] filters = {dataNumber};
		CommonObject commonObject  =DB.query(DBRoute.basedata, sql,filters, new ResultSetHandler<CommonObject>(){
			@Override
			public CommonObject handle(ResultSet rs) throws SQLException {
				CommonObject cObject=null;
				if (rs.next()) {
					 cObject= new CommonObject();
					cObject.setId(rs.getString("fid"));
					cObject.setName(rs.getString("FCTRLVIEW"));
				}
				return cObject;
			}
		});
		return commonObject;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The selection checks are repeated because this runs after the operation, and the full
		// record is loaded to read its type's purpose.
		if (args.getOperateKey().equals("tblbomassign")) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MFTBOMList_0", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			ListSelectedRowCollection selectedRowCollection = selectedRows.getBillListSelectedRowCollection();
			if (selectedRowCollection.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("不支持批量树形维护，请重新选择数据。", "MFTBOMList_1", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			ControlFilters filters = ((IListView) this.getView()).getControlFilters();
			ListSelectedRow selectedRow = selectedRowCollection.get(0);
			DynamicObject bom = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pdm_mftbom");
			// The record must have a type, since getString is called on it directly.
			String purpose = bom.getDynamicObject("type").getString("purpose");

			//配置BOM
			if ("B".equals(purpose)) {
				getView().showTipNotification(ResManager.loadKDString("配置BOM暂不支持树形维护。",
						"MFTBOMList_8", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			//订单BOM
			if ("C".equals(purpose)) {
				getView().showTipNotification(ResManager.loadKDString("订单BOM暂不支持树形维护。",
						"MFTBOMList_9", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pdm_bom_tree");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			String org;
			if(filters.getFilter("useorg.id").size() == 0){
				org = getPageCache().get("businessOrg");
			}else{
				org = filters.getFilter("useorg.id").get(0).toString();
			}
			// The selected row's main org must equal the resolved organization; for example a row
			// owned by org 200 while org 100 is filtered shows the tip and opens nothing.
			if(selectedRow.getMainOrgId() != Long.parseLong(org)){
				getView().showTipNotification(ResManager.loadKDString("当前组织不是BOM的创建组织，不允许树形维护。", "MFTBOMList_3", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			formShowParameter.setCustomParam("businessOrgId",org);
			// These are the values cached by beforeDoOperation when both permissions were granted.
			formShowParameter.setCustomParam("hasNew", getPageCache().get("hasNew"));
			formShowParameter.setCustomParam("hasModify", getPageCache().get("hasModify"));
			// 把bomid传到树形BOM界面。
			formShowParameter.setCustomParam("bomId", selectedRowCollection.getPrimaryKeyValues()[0]);
			this.getView().showForm(formShowParameter);// 动态显示表单
		}else if(args.getOperateKey().equals("batchbomlog")) {
			this.buildBatchBomLogPage(args);
		}

	}

	/**
	 * With no selection, the log list opens with an empty id set; otherwise it gets the ids of
	 * logs whose detail rows reference any selected BOM.
	 */
	private void buildBatchBomLogPage(AfterDoOperationEventArgs args){
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		// A set keeps each log id once even when several selected BOMs appear in the same log.
		Set<Long> batchBomLogs = new HashSet(16);


		if(selectedRows.isEmpty()){
			this.showBatchBomLog(batchBomLogs);
			return;
		}

		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		DataSet batchBomLogDataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), PDM_BATCHMFTBOMLOG, "id",
												new QFilter[] { new QFilter(PDM_LOG_DETAIL_ENTRY_BOMID, QCP.in, primaryKeyValues) }, "id");
		// The data set is closed before the early return so it is not left open.
		if(batchBomLogDataSet.isEmpty()){
			batchBomLogDataSet.close();
			this.getView().showTipNotification(
					ResManager.loadKDString("选择的BOM没有进行变更。", "MFTBOMList_10", "mmc-fmm-formplugin", new Object[0]));
			return;
		}

		while(batchBomLogDataSet.hasNext()){
			Row row = batchBomLogDataSet.next();
			Long logPk = row.getLong("id");
			batchBomLogs.add(logPk);
		}
		batchBomLogDataSet.close();

		 this.showBatchBomLog(batchBomLogs);


	}

	/**
	 * Passes the collected ids as the batchbomlogs custom parameter and opens the log list in a
	 * new main tab.
	 */
	private void showBatchBomLog(Set<Long> batchBomLogs){
		ListShowParameter showParameter = new ListShowParameter();

		Map<String,Object> params = new HashMap(1);
		params.put("batchbomlogs",batchBomLogs);
		showParameter.setCustomParams(params);
		showParameter.setBillFormId(PDM_BATCHMFTBOMLOG);

		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}


	/**
	 * Starts from the entity's own app id and, when the page was opened under an app number, uses
	 * that app's id instead, keeping the entity's on any lookup exception.
	 */
	private String getAppId(String entityNumber) {
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = met.getAppId();
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception e) {
				appid = met.getAppId();
			}
		}
		return appid;
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Makes the tbl_clearcache toolbar item visible after every data bind.
        this.getView().setVisible(Boolean.TRUE, new String[] {"tbl_clearcache"});
    }
	
}
