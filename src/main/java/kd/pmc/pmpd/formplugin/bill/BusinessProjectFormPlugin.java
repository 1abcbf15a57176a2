/*
 * Manages a business-project number on the project bill form. Ticking the business-project
 * checkbox draws a number from a code rule and puts it in both the business-number field and the
 * main number field. The page cache keeps that drawn number and the main number it replaced, so
 * unticking restores the old main number and ticking again reuses the same business number. On
 * closing, a drawn number that is no longer on the record is handed back to the code rule.
 * Converting to a formal project asks Yes/No first: the first attempt is cancelled, and after Yes
 * the operation is invoked again with a page-cache flag that skips the prompt. Once a record is
 * stored as a business project, the checkbox is locked.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**************************************
 * 商机项目基本信息中填写过程中自动生成序列
 *
 **************************************/
public class BusinessProjectFormPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(BusinessProjectFormPlugin.class.getName());
	//商机编码规则
	public static final String BUS_PROJ_CODERULE_ID= "3YVA=Q9RUZXL";
	/**
	 * Operation key checked in beforeDoOperation, confirmCallBack and afterDoOperation; it also
	 * serves as the confirm dialog's callback id.
	 */
	public static final String OP_CONTOFORMALPROJ = "contoformalproj";
	/**
	 * Page-cache key for the one-shot flag that lets the next conversion run without a prompt.
	 */
	public static final String NEED_CONFIRM = "Yes_No_Confirm";
	/**
	 * Value stored under NEED_CONFIRM only by confirmCallBack after the user answers Yes.
	 */
	public static final String NO_CONFIRM = "NO";
	public static final String OP_SAVE = "save";
	public static final String OP_SUBMIT = "submit";
	/**
	 * Suffix of page-cache keys, prefixed with a project type: "business" gives
	 * "businessmemory_busiproj_number" for the drawn business number, and "formal" gives
	 * "formalmemory_busiproj_number" for the main number it replaced.
	 */
	public static final String KEY_MEMORY_BUSIPROJ_NUMBER = "memory_busiproj_number";
	public static final String BUSINESS_PROJECTTYPE = "business";
	public static final String FORMAL_PROJECTTYPE = "formal";
	public static final String SYSTEM_TYPE = "mmc-fmm-formplugin";
	public static final String OP_AUDIT = "audit";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only a record not yet stored gets a number on load, so reopening a saved business
		// project draws no new number.
		if(isNewAdd()) {
			Boolean isBusiProj = (Boolean)getModel().getValue("isbusiproj");
			if(isBusiProj) {
				fillBusiProjNumb();
			}
		}
		// Runs for both new and stored records; for a record with id 0 it changes nothing.
		controlBusiProjView();
	}

	/**
	 * Returns true when there is no data entity, the primary key is null or 0, or no pmpd_project
	 * row has that key; a record whose key is assigned but never saved therefore still counts as
	 * new.
	 */
	private boolean isNewAdd() {
		DynamicObject dataEntity = getModel().getDataEntity();
		if (dataEntity != null) {
			Long curPk = (Long)dataEntity.getPkValue();
			if (curPk != null && curPk != 0L) {
				return !QueryServiceHelper.exists("pmpd_project", curPk);
			}
		}
		return Boolean.TRUE;
	}
	
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		if("isbusiproj".equals(name)) { //商机项目复选框改变
			Boolean isBusiProj = (Boolean)newValue;
			String busiprojnumb = (String)getModel().getValue("busiprojnumb");
			// Ticking fills only when the business number is empty, so a number already present is
			// kept.
			if(isBusiProj && StringUtils.isBlank(busiprojnumb)) {	//填充商机编号
				fillBusiProjNumb();
			}else if(!isBusiProj){	//取消编号
				clearBusiProjNumb();
			}
			// Clears the model's changed flag after these automatic edits so they do not count as
			// unsaved changes.
			getModel().setDataChanged(Boolean.FALSE);
		}
	}

	//转为正式项目前弹出确认
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate source = (FormOperate)args.getSource();
		final String operateKey = source.getOperateKey();
		//确认是触发 弹窗按钮 操作
		if(operateKey.equals(BusinessProjectFormPlugin.OP_CONTOFORMALPROJ)) { //转为正式项目
			final String needConfirm = this.getPageCache().get(BusinessProjectFormPlugin.NEED_CONFIRM);
			// Any value other than "NO", including an absent flag, shows the prompt and cancels
			// this run.
			if (!BusinessProjectFormPlugin.NO_CONFIRM.equals(needConfirm)) {
				this.confirmToFormalProject(args, operateKey);
			}
			// Removing the flag after every conversion attempt makes the next click prompt again.
			getPageCache().remove(BusinessProjectFormPlugin.NEED_CONFIRM);
		}
	}
	
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A save can change the stored isbusiproj value, so the checkbox lock is recomputed from
		// the database.
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			//保存、提交操作
			controlBusiProjView();
		}else if (BusinessProjectFormPlugin.OP_CONTOFORMALPROJ.equals(operateKey)) {
			final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			if (operationResult.isSuccess()) { //转为正式项目成功，弹出提示
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("已转为正式项目，请注意项目号的变更。", "BusinessProjectFormPlugin_0",
								"mmc-fmm-formplugin", new Object[0]));
			}
		}
		else if (OP_AUDIT.equals(operateKey)) {
			// 审核后自动下推WBS失败时提示错误信息
			String message = afterDoOperationEventArgs.getOperationResult().getMessage();
			// A tip appears only when the audit result carries a non-blank message, which is
			// formatted into the localized text.
			if (StringUtils.isNotBlank(message)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("自动下推WBS存在失败：%s","BusinessProjectFormPlugin_3",SYSTEM_TYPE,new Object[0]),message));
			}
		}
	}
	
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (BusinessProjectFormPlugin.OP_CONTOFORMALPROJ.equals(messageBoxClosedEvent.getCallBackId())) {
			// Answering No leaves the flag unset and does not re-invoke, so the conversion never
			// runs.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getPageCache().put(BusinessProjectFormPlugin.NEED_CONFIRM, BusinessProjectFormPlugin.NO_CONFIRM);
				// The re-invoked operation passes through beforeDoOperation again, where the "NO"
				// flag skips the prompt.
				this.getView().invokeOperation(BusinessProjectFormPlugin.OP_CONTOFORMALPROJ);
			}
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//修正商机编号
		recycleBusiProjNumb();
	}
    
    private void confirmToFormalProject(final BeforeDoOperationEventArgs args, final String operateKey) {
    	final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
    	final String confirmTip = ResManager.loadKDString("您是否转为正式项目？", "BusinessProjectFormPlugin_1",
    			"mmc-fmm-formplugin", new Object[0]);
    	this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    	// The current run is always cancelled; the conversion itself only happens through the
    	// re-invoke in confirmCallBack, matched by the callback id operateKey.
    	args.setCancel(true);
    }
    
    //清除商机项目编号
    private void clearBusiProjNumb(){
    	getModel().setValue("busiprojnumb", null);
    	// Restores the main number that was cached when the business number was filled in.
    	getModel().setValue("number", getMemoryProjNumber(FORMAL_PROJECTTYPE));
    }
    
    //填充商机项目编号
    private void fillBusiProjNumb(){
    	// A cached business number is reused, so ticking, unticking and ticking again keeps one
    	// number rather than drawing another from the code rule.
    	if(containOldBusiProjNumb()) {	//重新填写内容事由已填过一遍内容
    		continueOldBusiProjNumb();
    	}else {
    		String busiProjNumb = getBusiProjNumb();
    		// A blank result means no code rule was found and an error was already shown, so
    		// fields and cache stay untouched.
    		if(StringUtils.isNotBlank(busiProjNumb)) {
    			getModel().setValue("busiprojnumb", busiProjNumb);
    			//缓存商机编号
    			memoryProjNumber(BUSINESS_PROJECTTYPE,busiProjNumb);
    			//加上缓存 正式项目编号
				String formalProjectNumb = (String)getModel().getValue("number");
				// The current main number is cached before it is overwritten, so clearBusiProjNumb
				// can put it back.
				memoryProjNumber(FORMAL_PROJECTTYPE,formalProjectNumb);
    			getModel().setValue("number",busiProjNumb);
    		}
    	}
    	getModel().setDataChanged(Boolean.FALSE);
    }
    
    private String getMemoryProjNumber(String projectType) {
		return getView().getPageCache().get(projectType+KEY_MEMORY_BUSIPROJ_NUMBER);
	}
    
    private void memoryProjNumber(String projectType, String projNumber) {
    	getView().getPageCache().put(projectType+KEY_MEMORY_BUSIPROJ_NUMBER, projNumber);
	}
	
    private void clearProjNumber(String projectType) {
    	getView().getPageCache().remove(projectType+KEY_MEMORY_BUSIPROJ_NUMBER);
	}
    
    //处理已填充过事由时的商机项目编号重新生成	获取缓存商机编号 正式项目编号赋值
	private void continueOldBusiProjNumb() {
		//加上缓存 正式项目编号
		String formalProjectNumb = (String)getModel().getValue("number");
		// The main number is cached again on each reuse, since it may have been edited while the
		// box was unticked.
		memoryProjNumber(FORMAL_PROJECTTYPE,formalProjectNumb);
    	String busiProjectNumber = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
		getModel().setValue("busiprojnumb",busiProjectNumber);
		getModel().setValue("number",busiProjectNumber);
	}
    
	//判断是否生成过商机编号
	private boolean containOldBusiProjNumb(){
		Boolean result = Boolean.FALSE;
		String oldValue = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
		if(StringUtils.isNotBlank(oldValue)) {
			result = Boolean.TRUE;
		}
		return result;
	}
	
    //获取商机项目编号
    private String getBusiProjNumb() {
		// Stays empty when the code rule cannot be loaded.
		String resultNumber = "";
		DynamicObject curEntityObj = getModel().getDataEntity();
		CodeRuleInfo codeRule = getBusProjCodeRuleInfo();
		if(codeRule != null){
			//调用编码规则获取编码
			resultNumber = CodeRuleServiceHelper.getNumber(codeRule, curEntityObj);
		}else{
			this.getView().showErrorNotification(
					ResManager.loadKDString("缺失商机项目编码规则，请联系管理员。", "BusinessProjectFormPlugin_2",
							"mmc-fmm-formplugin", new Object[0]));
			logger.info("BusinessProjectFormPlugin#fillBusiProjNumb  缺失商机项目编码规则");
		}
		
    	return resultNumber;
	}
    
	//获取商机项目编号 编码信息
    private CodeRuleInfo getBusProjCodeRuleInfo() {
		// Reloads the rule by its fixed id on every call; callers treat a null result as a missing
		// rule.
		return CodeRuleCache.reloadCodeRuleById(BUS_PROJ_CODERULE_ID);
	}
    
    //取消商机项目，对编号进行修正
    private void recycleBusiProjNumb() {
		DynamicObject entity = getModel().getDataEntity();
		//修正商机编号
		if(!isNewAdd()) {	//已保存
			Long id = entity.getLong("id");
			recycleSavedBusiProjNumb(id);
		}else {		//新增未保存
			recycleHasNotSaveBusiProjNumb(entity);
		}
	}
    
    //已保存的单据 修正商机编号
	private void recycleSavedBusiProjNumb(Long id) {
		// Compares with the stored record rather than the form: with cached number B001 and a
		// blank stored busiprojnumb, B001 is recycled, the cache cleared and the record saved; if
		// the stored record still holds a number, nothing happens.
		DynamicObject curProject = BusinessDataServiceHelper.loadSingle(id, "pmpd_project");
		String busiProjNumb = curProject.getString("busiprojnumb");
		String busiProjNumbOld = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
		if (StringUtils.isNotBlank(busiProjNumbOld) && StringUtils.isBlank(busiProjNumb)) {
			//缓存的商机项目号没被清空，并且单据的商机项目号被清空，说明生成过商机编码，需要修正
			recycleBusiProjNumb(curProject,busiProjNumbOld);
			// Clearing the cache keeps a later close from recycling the same number a second time.
			clearProjNumber(BUSINESS_PROJECTTYPE);
			SaveServiceHelper.save(new DynamicObject[] { curProject });
		}
	}
	
    //新增未保存的单据 修正商机编号
	private void recycleHasNotSaveBusiProjNumb(DynamicObject entity) {
		String busiprojnumbOld = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
		// For an unsaved record any cached drawn number is recycled, whatever the form fields
		// currently hold.
		if(StringUtils.isNotBlank(busiprojnumbOld)) {
			recycleBusiProjNumb(entity,busiprojnumbOld);
		}
	}

	/**
	 * 修正商机编号
	 */
	private void recycleBusiProjNumb(DynamicObject project, String busiProjNumbOld) {

		CodeRuleInfo busProjCodeRuleInfo = getBusProjCodeRuleInfo();
		// With no code rule found, nothing is recycled and no message is shown.
		if (busProjCodeRuleInfo != null) {
			CodeRuleServiceImp codeRuleServiceImp = new CodeRuleServiceImp();
			codeRuleServiceImp.recycleNumber(busProjCodeRuleInfo, project, busiProjNumbOld);
		}

	}

	//控制商机标识的编辑
    private void controlBusiProjView() {
		Long id = getCurEntityId();
		// For an unsaved record (id 0) the checkbox keeps whatever enable state it already has.
		if(id != 0L) {
			DynamicObject projectObjSave = QueryServiceHelper.queryOne("pmpd_project","isbusiproj",new QFilter[]{new QFilter("id","=",id)});
			// Reads the stored flag, not the form value, so ticking the box on an open record does
			// not lock it until it is saved.
			if(projectObjSave != null && projectObjSave.getBoolean("isbusiproj")) {
				enableBusiProjView(Boolean.FALSE);
			}else {
				enableBusiProjView(Boolean.TRUE);
			}
		}
	}
    
    //激活\取消商机标识控件
    private void enableBusiProjView(Boolean enable) {
    	getView().setEnable(enable, new String[]{"isbusiproj"});
    }
    
	private Long getCurEntityId() {
		DynamicObject entity = getModel().getDataEntity();
		// Yields 0 when there is no entity or its id is null or 0, which controlBusiProjView
		// treats as unsaved.
		Long projectId = 0L;
		if (entity != null) {
			projectId = entity.getLong("id");
			if(projectId != null && projectId != 0L) {
				return projectId;
			}
		}
		return 0L;
	}

}
