/*
 * Drives the production-supply fields of a base-data bill: the supply stock organisation, its
 * inbound warehouse and its location. While the record has an empty number and status A, a change
 * of useorg fills supstockorgid through setSupOrgValue. This happens twice, once before the change
 * from the new useorg id and once after it from createorg. Changing the warehouse or the stock
 * organisation clears the fields that depend on it. The F7 pickers for these fields are narrowed
 * in beforeF7Select, using the organisation relation built by getOrgParam and the inventory flag
 * read by checkOrgIsProduce.
 */
package kd.mmc.fmm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 生产供应方新增字段控制
 */
public class ManuSupplyNewFieldPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	
	/**
	 * Registers this plugin as the F7 listener for the warehouse, location and stock organisation
	 * fields, so that beforeF7Select can filter their pickers.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit ware=this.getControl("supwarehouseid");
		ware.addBeforeF7SelectListener(this);
		BasedataEdit locate=this.getControl("suplocationid");
		locate.addBeforeF7SelectListener(this);
		BasedataEdit org=this.getControl("supstockorgid");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		// Runs before the change is applied, so the new useorg value arrives as a Long id and is
		// passed straight to setSupOrgValue.
		Object value = changeSet[0].getNewValue();
		String field = e.getProperty().getName();
		Object num=this.getModel().getValue("number");
		String status=this.getModel().getValue("status").toString();
		// The empty-number and status A check limits the default to records whose number is still
		// empty.
		if("".equals(num.toString()) && "A".equals(status)) {
			if ("useorg".equals(field)) {
				Long orgId = (Long) value;
				this.setSupOrgValue(orgId);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String field = e.getProperty().getName();
		// 入库仓库清空仓位
		if ("supwarehouseid".equals(field)) {
			this.getModel().setItemValueByID("suplocationid",0L);
		}
		//库存组织变动，仓位,入库仓库清空
		if("supstockorgid".equals(field)) {
			this.getModel().setItemValueByID("suplocationid",0L);
			this.getModel().setItemValueByID("supwarehouseid",0L);
		}
		//供应组织变动，默认带入库存组织
		Object num=this.getModel().getValue("number");
		String status=this.getModel().getValue("status").toString();
		if("".equals(num.toString()) && "A".equals(status)) {
			if ("useorg".equals(field)) {
				// After the change, the organisation read is createorg as a DynamicObject, so
				// setSupOrgValue takes its DynamicObject path.
				DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
				this.setSupOrgValue(createOrg);
			}
		}

	}
	
	/**
	 * @Description 获得相关联的组织，并设置为生产供应方库存组织
	 * @param orgId  组织
	 */
	private void setSupOrgValue(Object orgId) {
		if (orgId == null) {
			return;
		}
		// i records how the result is written: 0 for a DynamicObject argument, 1 for a Long id,
		// and 2 to clear the field.
		int i=0;
		Long id;
		OrgRelationParam param;
		// The argument's type is found by trying the DynamicObject cast first; if that throws
		// ClassCastException, the argument is taken as a Long id.
		try {
			DynamicObject oid=(DynamicObject)orgId;
			id=oid.getLong("id");
			param = this.getOrgParam(id);
		}catch(ClassCastException exp) {
			id=(Long)orgId;
			param=this.getOrgParam(id);
			i=1;
		}
		Map<String,Object> relationMap=OrgUnitServiceHelper.getOrgRelation(param);
		// An organisation with inventory enabled becomes its own supply stock organisation,
		// written as an id or as an object to match the input.
		if(this.checkOrgIsProduce(id)) {
			if(i==1)
				this.getModel().setItemValueByID("supstockorgid", id);
			else
				this.getModel().setValue("supstockorgid",orgId);
		}else if(relationMap!=null && !relationMap.isEmpty()
				&& relationMap.get("data")!=null && ((ArrayList) relationMap.get("data")).size()!=0) {
			// Otherwise, the organisations related through the "04" to "05" toorg relation are
			// candidates. The relation's default is chosen if it is non-zero, else the first
			// loaded bos_org record.
			List<Long> ids = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			QFilter fil=new QFilter("id","in",ids);
			DynamicObject[] objects=BusinessDataServiceHelper.load("bos_org", "id", new QFilter[] {fil});
			long defOrgId=OrgUnitServiceHelper.getDefaultOrgRelation(param);
			if(ids.size()!=0) {
				if(defOrgId!=0l) {
					for(DynamicObject obj:objects) {
						if(obj.getLong("id")==defOrgId) {
							this.getModel().setValue("supstockorgid", obj);
						}
					}
				}else
					this.getModel().setValue("supstockorgid", objects[0]);
			}else
				i=2;
		}else
			i=2;
		// With no inventory flag and no related organisation, the field is cleared with 0.
		if(i==2)
			this.getModel().setValue("supstockorgid", 0L);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Warehouse picker: only warehouses with status C and enable 1 that pass the bd_warehouse
		// base-data filter for the supply stock organisation and have finished initialisation.
		// setQFilters replaces the list's filters, while the other branches add to the existing
		// ones.
		if("supwarehouseid".equals(event.getProperty().getName())){
			List<QFilter> filList=new ArrayList<QFilter>(16);
			//过滤掉非启用的仓库
			QFilter fil1=new QFilter("status","=","C");
			filList.add(fil1);
			QFilter fil2=new QFilter("enable","=","1");
			filList.add(fil2);
			//获取生产组织
			DynamicObject orgObj=(DynamicObject)this.getModel().getValue("createorg");
			// Without createorg a tip is shown, and without supstockorgid nothing is shown; in
			// both cases the event is not cancelled and no filters are set.
			if(orgObj==null) {
				//表单提示
				this.getView().showTipNotification(ResManager.loadKDString("生产组织为空", "ManuSupplyNewFieldPlugin_0", "mmc-fmm-formplugin",  new Object[0]));
				return;
			}
			DynamicObject supOrg=(DynamicObject)this.getModel().getValue("supstockorgid");
			if(supOrg==null) 
				return;
			Long prodOrg=supOrg.getLong("id");
			// 对应库存组织
			QFilter fil3=BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", prodOrg);
			filList.add(fil3);
			//已完成初始化的仓库
			Long[] wareSet=WarehouseHelper.getAllFinishInitWarehouseIDs(prodOrg);
			QFilter fil4=new QFilter("id","in",wareSet);
			filList.add(fil4);
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(filList);
		}
		if("suplocationid".equals(event.getProperty().getName())){
			DynamicObject wareObj=(DynamicObject)this.getModel().getValue("supwarehouseid");
			if(wareObj==null) {
				//表单提示
				this.getView().showTipNotification(ResManager.loadKDString("入库仓库为空", "ManuSupplyNewFieldPlugin_1", "mmc-fmm-formplugin",  new Object[0]));
				return;
			}
			Long wareId=wareObj.getLong("id");
			QFilter fil=new QFilter("id","=",wareId);
			// Locations come from the chosen warehouse's entryentity rows, and the picker lists
			// only those ids.
			DynamicObjectCollection wareData=QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[] { fil });
			List<Long> nos = new ArrayList<>(16);
			for(int i=0;i<wareData.size();i++) {
				nos.add(wareData.get(i).getLong("entryentity.location"));
			}
			QFilter filLoc=new QFilter("id","in",nos);
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filLoc);
		}
		// Stock organisation picker: restricted to the ids from getSupOrgFilter for createorg.
		if("supstockorgid".equals(event.getProperty().getName())) {
			DynamicObject orgObj=(DynamicObject)this.getModel().getValue("createorg");
			if(orgObj==null) {
				//表单提示
				this.getView().showTipNotification(ResManager.loadKDString("生产组织为空", "ManuSupplyNewFieldPlugin_0", "mmc-fmm-formplugin",  new Object[0]));
				return;
			}
			Long orgId=orgObj.getLong("id");
			List<Long> ids=this.getSupOrgFilter(orgId);
			QFilter filOrg=new QFilter("id","in",ids);
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filOrg);
		}
		//物料配置状态过滤
		if("configurecodeid".equals(event.getProperty().getName())){
			QFilter filMatStatus=new QFilter("enable","=","1");
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(filMatStatus);
		}
	}
	
	/**
	 * Collects the related organisations when the relation's data list is non-empty, then adds the
	 * organisation itself if inventory is enabled.
	 */
	private List<Long> getSupOrgFilter(Long orgId){
		List<Long> filterList=new ArrayList<Long>();
		OrgRelationParam param=this.getOrgParam(orgId);
		Map<String,Object> relationMap=OrgUnitServiceHelper.getOrgRelation(param);
		if(relationMap!=null && !relationMap.isEmpty()
				&& relationMap.get("data")!=null && ((ArrayList) relationMap.get("data")).size()!=0) {
			List<Long> ids = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			filterList.addAll(ids);
		}
		if(this.checkOrgIsProduce(orgId)) {
			filterList.add(orgId);
		}
		return filterList;
	}
	
	/**
	 * @Description 检查组织是否启用库存
	 * @param orgid  组织
	 * @return true：启用库存，false：未启用
	 */
	private boolean checkOrgIsProduce(Long orgid) {
		// Reads bos_org's fisinventory flag through the cache.
		DynamicObject dyOrg=BusinessDataServiceHelper.loadSingleFromCache(orgid,
				"bos_org", "fisinventory");
		return dyOrg.getBoolean("fisinventory");
	}
	
	/**
	 * @Description 获取组织相关参数
	 * @param orgId 组织
	 * @return 对应参数
	 */
	private OrgRelationParam getOrgParam(Long orgId) {
		// View types "04" to "05" in the toorg direction decide which related organisations count;
		// both setSupOrgValue and getSupOrgFilter use this parameter.
		OrgRelationParam param=new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType("04");
		param.setToViewType("05");
		param.setDirectViewType("toorg");
		return param;
	}
}
