/*
 * Checks and then launches batch assignment of the list's selected records from the tblassign
 * toolbar item. beforeItemClick reads the use organization stored under "createOrg" in the page
 * cache and checks the user's permission on it. It then collects the selected primary keys and
 * cancels the click when checkAssignDatas rejects them. checkAssignDatas compares the records with
 * each other and with the organization's place in the entity's control view, and reports only the
 * first rule that fails. If the click is not cancelled, itemClick sends the ids, numbers, entity
 * and organization to the modal form fmm_bom_assign_new.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 产品BOM批量分发插件
 */
public class BOMAssignPlugin extends AbstractListPlugin{

	/**
	 * Item key of the toolbar button that both event handlers react to.
	 */
	private static final String TBL_ASSIGN = "tblassign";
	/**
	 * Form id of the modal dialog that itemClick opens to carry out the assignment.
	 */
	private static final String BOM_ASSIGN = "fmm_bom_assign_new";
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		if(TBL_ASSIGN.equals(itemkey)){
			String entityName = this.getEntityNumber();
	        IPageCache pageCache = this.getView().getService(IPageCache.class);  
	        // An empty value means no use organization has been chosen, so the click is cancelled
	        // before Long.parseLong below could fail on it.
	        String createOrg = pageCache.get("createOrg");
			if(StringUtils.isEmpty(createOrg)){
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择使用组织，再进行分配。", "BOMAssignPlugin_0", "mmc-fmm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// 如果用户没有分配动作的权限，不能进行分配操作
			if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
					"DIM_ORG", Long.parseLong(createOrg), (String) null, entityName, "80513208000000ac") == 0) {
				// 该用户没有分配权限
				this.getView().showErrorNotification(ResManager.loadKDString("该用户没有分配权限。", "BOMAssignPlugin_1", "mmc-fmm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Selected rows come from the list control billlistap, and each primary key is cast
			// straight to Long.
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			List<Long> ids = new ArrayList<Long>(rows.size());
			for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
				ListSelectedRow row = (ListSelectedRow) iterator.next();
				ids.add((Long) row.getPrimaryKeyValue());
			}
			// Only a failed validation cancels the click; when it passes, itemClick runs with the
			// same selection.
			if(!this.checkAssignDatas(ids))
				evt.setCancel(true);
		}
	}
	
	/**
	 * Returns true only when every rule passes, and each failure shows its own notification and
	 * returns false at once. The rules run in this order: use organization present, records found,
	 * owner and strategy agreement, known strategy code, permission, and control view membership.
	 */
	private boolean checkAssignDatas(List<Long> ids){
		// 检查选择的数据是否符合分配的规则
        String message  = ResManager.loadKDString("分配。", "BOMAssignPlugin_22", "mmc-fmm-formplugin", new Object[0]);
        
        String createOrg = this.getPageCache().get("createOrg");
        if(createOrg==null){
        	this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BOMAssignPlugin_23", "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        
        // Only the columns the rules need are queried: strategy, owning createorg, enable flag,
        // and number for the messages.
        String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number";
        // 检查选择的数据组织是否一样，控制策略是否一样
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter("id", "in", ids);
        DynamicObjectCollection dyCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields, qfArr);
        // If no record matches the ids, false is returned without a notification.
        if(dyCol.size()==0)
        	return false;
        
        // The first record sets the reference createorg and ctrlstrategy for every other record;
        // with createorg values 100, 100, 200, the same-organization check fails on the third.
        long orgId = dyCol.get(0).getLong("createorg");
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        // With strategy "2" the use organization must own the first record; the check compares
        // strings, so createOrg "100" matches orgId 100 as "100".
        if ("2".equals(ctrlstrategy) && !createOrg.equals(orgId+"")) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织不是数据的%1$s，不能%2$s", "BOMAssignPlugin_28", "mmc-fmm-formplugin", new Object[0]), this.getCreateOrgName(), message));
            return false;
        } else {
        	// Each record must have enable "1", the same createorg unless the strategy is "1", and
        	// the same strategy as the first record.
        	for(int i=0;i<dyCol.size();i++){
                // 如果为禁用的数据，提示禁用的数据不能分发
        		if(!"1".equalsIgnoreCase(dyCol.get(i).getString("enable"))){
        			this.getView().showErrorNotification(String.format(ResManager.loadKDString("编码为%1$s的数据已经禁用，请先启用再%2$s", "BOMAssignPlugin_30", "mmc-fmm-formplugin", new Object[0]), dyCol.get(i).getString("number"), message));
        			return false;
        		}
            	
            	// 非分配需要使用组织相同才能分配
            	if(!"1".equals(ctrlstrategy)){
	            	// Under strategy "1" records from different createorg values can be assigned
	            	// together; every other strategy needs them all to match the first.
	            	if(orgId!=dyCol.get(i).getLong("createorg")){
	                    getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s相同的数据才能批量%2$s", "BOMAssignPlugin_31", "mmc-fmm-formplugin", new Object[0]), this.getCreateOrgName(), message));
	                    return false;
	            	}
            	}
            	// 控制策略相同，才能进行分配操作
            	if(!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("只有相同控制策略的数据才能进行批量%s。", "BOMAssignPlugin_32", "mmc-fmm-formplugin", new Object[0]), message));
                    return false;
            	}
        	}
        }
        // 控制策略为分配的才能进行分配
        if(!"1".equals(ctrlstrategy)&&!"2".equals(ctrlstrategy)&&!"3".equals(ctrlstrategy)&&!"4".equals(ctrlstrategy)){
            // Reached when the shared strategy is none of "1" to "4".
            getView().showErrorNotification(String.format(ResManager.loadKDString("控制策略为分配类型的数据才能%s", "BOMAssignPlugin_33", "mmc-fmm-formplugin", new Object[0]), message));
            return false;
        }
        
        // 安全逻辑控制分配的组织权限，没有权限不能进行操作
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = this.getAppId();
        // Unlike the check in beforeItemClick, which rejects a result of 0, this one requires
        // exactly 1 and passes the resolved app id, which may be null.
        boolean hasRight =  PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid, this.getEntityNumber(), "80513208000000ac")==1;
        if(!hasRight){
            getView().showErrorNotification(ResManager.loadKDString("当前组织下无操作权限，禁止操作。", "BOMAssignPlugin_24", "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        
        // 检查选择的组织是不是管控单元
        String selectProperties = "isctrlunit,name";
        // Looks up the use organization's node in bos_org_structure within this entity's control
        // view, reading its name and its control-unit flag.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
        DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
        // If the entity has no control view configured, the assignment stops with an error.
        if (view == null) {
            getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败，请检查基础数据控制策略配置。", "BOMAssignPlugin_13", "mmc-fmm-formplugin", new Object[0]));
            return false;
        } else {
            QFilter viewFilter = new QFilter("view", "=", view.get("id"));
            QFilter[] filters = new QFilter[]{orgFilter, viewFilter};
            DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", selectProperties, filters);
            // No matching node means the organization is outside the control view; this is shown
            // as a tip, not an error.
            if (useOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。", "BOMAssignPlugin_14", "mmc-fmm-formplugin", new Object[0]));
                return false;
            } else {
                // Only strategies "2" and "1" require a control unit, and the message names which
                // of the two applies.
                if ("2".equals(ctrlstrategy) || "1".equals(ctrlstrategy)) {
                	// 不是管控单元才做判断
                	if(!useOrg.getBoolean("isctrlunit")){
                    	String ctrlstrategyName = null;
                        if("2".equals(ctrlstrategy)){
                        	ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配。", "BOMAssignPlugin_25", "mmc-fmm-formplugin", new Object[0]);
                        }else{
                        	ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配。", "BOMAssignPlugin_26", "mmc-fmm-formplugin", new Object[0]);
                        }
                        // 当前组织不是管控单元，不能进行操作。
                        getView().showErrorNotification(String.format(ResManager.loadKDString("组织%1$s不是管控单元，无法分配基础数据的控制策略%2$s。", "BOMAssignPlugin_34", "mmc-fmm-formplugin", new Object[0]), useOrg
                    			.getString("name"), ctrlstrategyName));
                        return false;
                    } 
                }
            }
        }
		return true;
	}
	
    /**
     * A blank app number in the show parameter yields null, and if the app lookup throws, the app
     * id from the entity's metadata is used instead.
     */
    private String getAppId() {
    	MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
               appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception e) {
               appid = met.getAppId();
            }
         }
    	 return appid;
    }
	
	/**
	 * Maps the list view's entity type id through its form config to the entity number used for
	 * queries, permission checks and the control view.
	 */
	private String getEntityNumber(){
		String entity = ((AbstractListView)this.getView()).getEntityTypeId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
	}
	
    /**
     * Gives the locale display name of the bill form's createorg property, or the localized
     * default when the form has no such property.
     */
    private String getCreateOrgName() {
        String entityID = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        IDataEntityProperty createorgPro = EntityMetadataCache.getDataEntityType(entityID).getProperties().get("createorg");
        return null != createorgPro ? createorgPro.getDisplayName().getLocaleValue() : ResManager.loadKDString("创建组织", "BOMAssignPlugin_20", "mmc-fmm-formplugin", new Object[0]);
    }	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		if(TBL_ASSIGN.equals(itemkey)){
			BillList grid = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = grid.getSelectedRows();
			if (selectedRows != null && !selectedRows.isEmpty()) {
				List<Long> pkList = new ArrayList(10);
				List<String> numbers = new ArrayList(10);
				Iterator iterator = selectedRows.iterator();
				while (iterator.hasNext()) {
					ListSelectedRow row = (ListSelectedRow) iterator.next();
					// Keys are converted through String.valueOf, so any numeric key type becomes
					// Long here.
					pkList.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
					numbers.add(row.getNumber());
				}
		        IPageCache pageCache = this.getView().getService(IPageCache.class);
		        // Long.valueOf below needs a numeric value; beforeItemClick has already cancelled
		        // the click when it was empty.
		        String createOrg = pageCache.get("createOrg");
				String entityName = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
				FormShowParameter param = new FormShowParameter();
				// Custom parameters for the dialog: ids and numbers in the same order, the bill
				// form id, the use organization, and query set to false.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ids", pkList);
				params.put("numbers", numbers);
				params.put("query", Boolean.FALSE);
				params.put("entityNumber", entityName);
				params.put("useOrgId",Long.valueOf(createOrg));
				
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId(BOM_ASSIGN);
				// 设置自定义参数
				param.setCustomParams(params);
				this.getView().showForm(param);
			} else {
				// An empty selection only shows a message, and no dialog opens.
				this.getView().showMessage(ResManager.loadKDString("请选择数据。", "BOMAssignPlugin_23", "mmc-fmm-formplugin", new Object[0]));
			}
		}
	}
}
