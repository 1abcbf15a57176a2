/*
 * Runs the editing sub-page of an engineering-change BOM that sits inside a parent page with a
 * "pentry" grid. It loads the ECO BOM that the parent serialized into its page cache, and it
 * builds change rows for the component entry (entry) and the co-product entry (copentry) from an
 * existing manufacturing BOM. Toolbar clicks open a list of BOM entries, and that list's close
 * callback passes the picked ids to genEntryData, which copies each entry into a row of the chosen
 * mode. Mode letters in entrymode/copentrymode decide which fields stay editable, and the parent's
 * focused pentry row supplies the ECO type and valid date used throughout. Deleting removes the
 * selected rows together with their paired rows and the replacement groups they touch.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.common.enums.ECOBomModeEnum;
import kd.mmc.fmm.common.util.EcoCommonHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Listens for tab switches on tab_entry and for item clicks on both entry toolbars; the
 * basedata-edit and F7 hooks required by the implemented interfaces have empty bodies here.
 */
public class ECOBOMEdit extends AbstractBillPlugIn implements TabSelectListener, BasedataEditListener, BeforeF7SelectListener {
	
    /**
     * Used only when loading the cached ECO BOM fails in afterCreateNewData.
     */
    private static Log logger = LogFactory.getLog(ECOBOMEdit.class);
	public final static String PROP_ENABLE="enable" ;
	//组件分录
	public static final String PROP_ENTRY="entry";
	//联副产品分录
    public static final String PROP_COPENTRY="copentry";
	//分录 失效日期
	public static final String PROP_ENTRYINVALIDDATE="entryinvaliddate";
	//分录 物料
	public static final String PROP_ENTRYMATERIAL="entrymaterial";
	//物料ID
	public static final String PROP_ENTRYMATERIALID="entrymaterialid";
	//分录 行号
	public static final String PROP_ENTRYSEQ="entryseq";
	//分录 供料方式
	public static final String PROP_ENTRYSUPPLYMODE="entrysupplymode";
	//分录 供料组织
	public static final String PROP_ENTRYSUPPLYORG="entrysupplyorg";
	//分录 供料类型
	public static final String PROP_ENTRYSUPPLYTYPE="entrysupplytype";
	//分录 时间单位
	public static final String PROP_ENTRYTIMEUNIT="entrytimeunit";
	//分录 类型
	public static final String PROP_ENTRYTYPE="entrytype";
	//分录 单位
	public static final String PROP_ENTRYUNIT="entryunit";
	//分录 生效日期
	public static final String PROP_ENTRYVALIDDATE="entryvaliddate";
	//产品
	public static final String PROP_MATERIAL="material";
	//替代方案
	public static final String BOM_ENTRY_PLAN="entryreplaceplan";
	//替代方案是否是主料
	public static final String BOM_ENTRY_PLANMM="entryisreplaceplanmm";
	//是否是替代件
	public static final String BOM_ENTRY_ISREPLACE="entryisreplace";
	//替代组号
	public static final String BOM_ENTRY_REPLACEGROUP="entryreplacegroup";
	//工序
	public static final String PRO_FPARENTID="processseq";
	/**
	 * Operation field key; the field names in this block are string keys into the form model and
	 * must match its metadata exactly.
	 */
	public static final String PRO_OPERATION="operation";
	//工序编号
	public static final String PRO_OPERATIONNO="operationno";
	//工作中心
	public static final String PRO_WORKCENTER="workcenter";
	
	//编号
    public static final String PRO_NUMBER = "number";
	
	/**
	 * Key for the process-sequence control field of a component row.
	 */
	public static final String PRO_ENTRYPROCESSSEQCTRL="entryprocessseq_ctrl";
	
	//物料单位
	public static final String PRO_BOMMATERIALUNIT="bommaterialunit";
	//编号
	public static final String PRO_ENTRYNUMBER="entrynumber";

	
	/**
	 * Holds the id of the manufacturing-BOM entry a component row was copied from. propertyChanged
	 * overwrites it with a freshly generated id when the material changes outside edit mode. The
	 * delete logic treats an empty value or "0" as having no source id, and B/C pairs are matched
	 * on equal values.
	 */
	public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";
	/**
	 * 分录单据行变更类型
	 */
	public static final String PROP_ENTRYMODE = "entrymode";
	
	/**
	 * Co-product counterpart of entrymode; getEntryModeField returns it for the copentry key.
	 */
	public static final String PROP_COPENTRYMODE = "copentrymode";

	/**
	 * 评估状态
	 */
	public final static String PROP_ESTIMATESTATUS = "estimatestatus";

	/**
	 * 增加分录
	 */
	public static final String TBI_ENTRYNEW = "acptbi_entry_new_fmm";
	
	/**
	 * 删除分录
	 */
	public static final String TBI_ENTRYNEWDELETE = "acptbi_entry_delete_fmm";
	
	/**
	 * 失效分录
	 */
	public static final String TBI_ENTRYNEWDISABLE = "acptbi_entry_newdisable";
	
	/**
	 * 编辑分录
	 */
	public static final String TBI_ENTRYNEWEDIT = "acptbi_entry_newedit";
	/**
	 * 增加副产品分录
	 */
	public static final String TBI_COPENTRYNEW = "acptbi_copentry_new";
	
	/**
	 * 删除副产品分录
	 */
	public static final String TBI_COPENTRYNEWDELETE = "acptbi_copentry_delete";
	
	/**
	 * 失效副产品分录
	 */
	public static final String TBI_COPENTRYNEWDISABLE = "disable_copentry";
	
	/**
	 * 编辑副产品分录
	 */
	public static final String TBI_COPENTRYNEWEDIT = "edit_copentry";

	/**
	 * Toolbar of the component grid; registerListener routes its clicks to itemClick.
	 */
	public static final String TB_ENTRY = "acptb_entry";
	
	/**
	 * Toolbar of the co-product grid, registered the same way.
	 */
	public static final String TB_COPENTRY = "acptb_copentry";
	/**
	 * 删除替代方案按钮
	 */
	public static final String REPLACE_DEL = "btn_delreplace";
	
	/**
	 * Read from the parent's focused pentry row. It is the default action time for new rows and
	 * the lower bound on invalid date in the picker filter, and afterCreateNewData also copies it
	 * into this page's header.
	 */
	public static final String PROP_PENTRYVALIDDATE="pentryvaliddate";
	
	public static final String KEY_BASEUNIT = "baseunit";
	/**
	 * 分开父子页面服务  设置变更分录类型
	 */
	public static final String PROP_ENTRYMODE_EC = "entrymode_ec";
	/**
	 * The three entrymode_* header fields mirror the focused component row's mode for the detail
	 * tabs; tabSelected and afterDoOperation always write all three together and refresh them.
	 */
	public static final String PROP_ENTRYMODE_Q = "entrymode_qty";
	public static final String PROP_ENTRYMODE_S = "entrymode_set";
	/**
	 * Page-cache key for the serialized ECO BOM string last loaded here; isSameEcoBom compares
	 * against it so an unchanged string is not loaded a second time.
	 */
	public final static String CACHE_ECOBOMSTR = "cache_ecobomstring";
    /**
     * Page-cache key for the type string passed to ECNLocalCacheUtils.deSerializeFromBase64; the
     * value is copied from the parent page's cache into this one.
     */
    public static final String KEY_SERIALIZECACHETYPE = "SerializeCacheType";
    /**
     * Page-cache key for the flag that, when "true", hides the group-number fields and makes
     * updateChangeBeforeValue do nothing.
     */
    public static final String KEY_ISDISABLEGROUPNO = "isDisableGroupno";
	/**
	 * Registration is skipped when the event is null. The tab listener is added only if the
	 * tab_entry control exists, while both toolbars always get item-click listeners.
	 */
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		if(event==null){
			return;
		}
		Tab tab = this.getControl("tab_entry");
		if (tab != null) 
			tab.addTabSelectListener(this);
		
		this.addItemClickListeners(TB_ENTRY);
		this.addItemClickListeners(TB_COPENTRY);
	}
	
	/**
	 * When one of the five row-detail tabs opens and a component row is focused, the row's mode is
	 * copied into the three mirror fields. The quantity, setup, control, characteristic-rule and
	 * workstation grids and their buttons are locked when the mode is B, D or E and unlocked
	 * otherwise. Example: focusing a row in mode B and opening tabpage_qtyentry disables qtyentry
	 * and its new, delete and insert buttons. Any other tab leaves the view untouched.
	 */
	@Override
	public void tabSelected(TabSelectEvent event) {
		if (event == null) {
			return;
		}
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		String tabPageKey = event.getTabKey();
		if (MMCUtils.isEmptyString(tabPageKey)) {
			return;
		}
		EntryGrid entryGrid = this.getControl(PROP_ENTRY);
		AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
		// -1 stands for "no focused row" when the grid or its state is missing.
		int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
		DynamicObject entryDO = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);		
		if ((tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")||tabPageKey.equalsIgnoreCase("tabpage_qtyentry")||tabPageKey.equalsIgnoreCase("tabpage_setupentry")||tabPageKey.equalsIgnoreCase("tabpage_chararule")||tabPageKey.equalsIgnoreCase("workstationtab")) && entryDO!=null){
			String entrymode = entryDO.getString(PROP_ENTRYMODE);
			dm.setValue(PROP_ENTRYMODE_EC, entrymode);
			dm.setValue(PROP_ENTRYMODE_Q, entrymode);
			dm.setValue(PROP_ENTRYMODE_S, entrymode);
			// B (before change) and E (disable) rows, and D rows, are read-only in the detail
			// grids; every other mode, including an empty one, unlocks them.
			if("B".equals(entrymode) || "D".equals(entrymode)|| "E".equals(entrymode )){
				fv.setEnable(Boolean.FALSE, new String[]{"qtyentry","setupentry","acpp_entrycontrol","acptbi_qtyentry_new","acptbi_qtyentry_delete","acptbi_qtyentry_insert","acptbi_setupentry_new","acptbi_setupentry_delete","acptbi_setupentry_insert","subentryentity","workstationentry","acptbi_chararule_new1","acptbi_chararule_delete1","acptbi_chararule_new","acptbi_chararule_delete"});
			}else {
				fv.setEnable(Boolean.TRUE, new String[]{"qtyentry","setupentry","acpp_entrycontrol","acptbi_qtyentry_new","acptbi_qtyentry_delete","acptbi_qtyentry_insert","acptbi_setupentry_new","acptbi_setupentry_delete","acptbi_setupentry_insert","subentryentity","workstationentry","acptbi_chararule_new1","acptbi_chararule_delete1","acptbi_chararule_new","acptbi_chararule_delete"});
			}
			// Refreshes the three mirror fields on the form after they are set.
			fv.updateView(PROP_ENTRYMODE_EC);
			fv.updateView(PROP_ENTRYMODE_Q);
			fv.updateView(PROP_ENTRYMODE_S);
		}

	}
	
	/**
	 * 获取分录表格状态
	 * 
	 * @param entryEntity
	 * @return
	 */
	public AbstractGrid.GridState getEntryGridState(String entryEntity) {
		// Returns null when the given key is not a grid on this form; callers stop in that case.
		EntryGrid entryEG = (EntryGrid) this.getControl(entryEntity);
		return (entryEG == null) ? null : entryEG.getEntryState();
	}
	
	/**
	 * The two edit and two disable buttons open a multi-entry list of BOM entries limited by
	 * genQFilterList, and its close callback carries the button key. The two delete buttons widen
	 * the selection to every row that must go with it and delete all of them in a single call.
	 * Null events, a missing view or model, and empty keys end processing at once.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (evt == null) {
			return;
		}
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		String itemKey = evt.getItemKey();
		if (MMCUtils.isEmptyString(itemKey)) {
			return;
		}
		if (itemKey.equalsIgnoreCase(TBI_ENTRYNEWEDIT) || itemKey.equalsIgnoreCase(TBI_ENTRYNEWDISABLE) || itemKey.equalsIgnoreCase(TBI_COPENTRYNEWEDIT)|| itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)) {
			// 编辑、失效分录
			List<QFilter> qFilterList = genQFilterList(dm, itemKey);

			// Component buttons list pdm_mftbomentry and co-product buttons list
			// pdm_mftbomcopentry; the choice must match the entry that closedCallBack later fills.
			String entitykey = "pdm_mftbomentry";
			if(itemKey.equalsIgnoreCase(TBI_COPENTRYNEWEDIT) || itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)){
				entitykey = "pdm_mftbomcopentry";
			}
			ListShowParameter lsp = ShowFormHelper.createShowListForm(entitykey, true);
			if (lsp != null) {
				// The clicked item key becomes the callback action id, and closedCallBack uses it
				// to choose the entry mode and the target entry.
				CloseCallBack ccb = new CloseCallBack(this, itemKey);
				lsp.setCloseCallBack(ccb);

				ListFilterParameter lfp = (lsp.getListFilterParameter() == null) ? new ListFilterParameter()
						: lsp.getListFilterParameter();
				// Picker rows are listed in BOM entry sequence.
				lfp.setOrderBy("entryseq");
				if (!MMCUtils.isEmptyList(qFilterList)) {
					lfp.setQFilters(qFilterList);
					lsp.setListFilterParameter(lfp);
				}
				// 跳过权限校验
				lsp.setHasRight(true);
				fv.showForm(lsp);
			}
		} 
				
		else if (itemKey.equalsIgnoreCase(TBI_ENTRYNEWDELETE)) {
			// 删除分录信息
			AbstractGrid.GridState entryGS = getEntryGridState(PROP_ENTRY);
			// Without a component grid nothing is deleted.
			if (entryGS == null) {
				return;
			}
			int[] entryRowIndexes = entryGS.getSelectedRows();
			// With no selected rows a tip is shown and nothing changes.
			if (entryRowIndexes.length <= 0) {
				fv.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u7ec4\u4ef6\u5206\u5f55\u6570\u636e\u3002", "ECOBOMEdit_6", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			// Collects every row index to delete. Using a set means a row reached by several rules
			// below is still deleted once.
			Set<Integer> dealRowIndexes = new HashSet<Integer>(entryRowIndexes.length);
			Integer size = (Integer)dm.getEntryRowCount(PROP_ENTRY);
			// Source BOM entry ids of the selected rows. Rows sharing one of these ids, such as
			// the B and C halves of an edited entry, are deleted with them.
			List<String> entryidList = new ArrayList<>(entryRowIndexes.length);
			// repSet holds the replacement keys of the selected rows and delrepSet the keys of
			// every group touched by the deletion. delTypeMap groups "key_entryid" strings of
			// selected B/C/E rows by their entryisreplace text; later passes read it under "false"
			// (not a replacement part) and "true".
			Set<String> repSet = new HashSet<String>(16);
			Set<String> delrepSet = new HashSet<String>(16);
			Map<String,Set<String>> delTypeMap = new HashMap<String,Set<String>>(16);
			
			// First pass over the selection records ids, replacement keys and type sets, and
			// refuses deletions that must go through another path.
			for (int i = 0; i < entryRowIndexes.length; i++) {
				int index = entryRowIndexes[i];
				DynamicObject rowentity = dm.getEntryRowEntity(PROP_ENTRY, index);
				if(rowentity==null) continue; 
				String entryid = rowentity.getString("entrybomentryid");
				// An empty or "0" id means the row has no source BOM entry, so there is no paired
				// row to look for.
				if(StringUtils.isNotEmpty(entryid) && !"0".equals(entryid)){
					//获取bomentryid
					entryidList.add(entryid);
				}
				dealRowIndexes.add(index);
				String seq = rowentity.getString("seq");
				// A selected replacement row in add mode (A) or disable mode (E) aborts the whole
				// deletion with a tip naming its seq, even if other selected rows would have been
				// fine.
				if(isReplace(rowentity) && isAddMode(rowentity)){
					fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c\u201c%s\u201d\u884c\u662f\u66ff\u4ee3\u4ef6\uff0c\u8bf7\u901a\u8fc7\u201c\u66ff\u4ee3\u5220\u9664\u201d\u5b9e\u65bd\u5220\u9664\u3002", "ECOBOMEdit_8", "mmc-fmm-formplugin", new Object[0]), seq));
					return;
				}
				if(isReplace(rowentity) && isDisableMode(rowentity)){
					fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c\u201c%s\u201d\u884c\u662f\u66ff\u4ee3\u4ef6\uff0c\u8bf7\u901a\u8fc7\u9009\u4e2d\u53d8\u66f4\u540e\u7684\u4e3b\u6599\u884c\u540e\u8fdb\u884c\u201c\u5220\u9664\u884c\u201d\u5b9e\u65bd\u5220\u9664\u3002", "ECOBOMEdit_7", "mmc-fmm-formplugin", new Object[0]), seq));
					return;
				}
				//获取替代方案的keys
				DynamicObject entryreplaceplan = (DynamicObject) rowentity.get(BOM_ENTRY_PLAN);
				// Only rows that carry a replacement plan add keys; rows without a plan are
				// deleted alone.
				if(entryreplaceplan!=null){
					// Key example: plan pk 1001 with group "G1" gives "1001_G1", and with no group
					// it gives "1001_".
					String repKeys = getEntryRepKeys(rowentity);
					repSet.add(repKeys);
					delrepSet.add(repKeys);
					
					// For a B/C/E row the stored value appends the source id, e.g. "1001_G1_55". A
					// row without a source id adds an empty or "0" suffix.
					if(isEditOrDisable(rowentity)){
						String isEntryReplace = rowentity.getString("entryisreplace");
						Set<String> delTypeSet = delTypeMap.get(isEntryReplace);
						if(delTypeSet==null){
							delTypeSet = new HashSet<String>(16);
						}
						delTypeSet.add(repKeys+"_"+entryid);
						delTypeMap.put(isEntryReplace, delTypeSet);
					}
					
				}
			}
			
			// Second pass over all rows. It adds rows that share a selected row's source id and
			// marks their groups. Within a selected row's group, non-replacement rows in mode E
			// are deleted; other non-replacement rows have their plan, plan-main flag and group
			// number cleared, unless the type sets exclude them.
			for (int k = 0; k < size; k++) {
				DynamicObject rentity = dm.getEntryRowEntity(PROP_ENTRY, k);
				if(rentity!=null){
					String entryid = rentity.getString("entrybomentryid");
					if(entryidList.contains(entryid)){
						dealRowIndexes.add(k);
					}
					DynamicObject entryreplaceplan = (DynamicObject) rentity.get(BOM_ENTRY_PLAN);
					if(entryreplaceplan!=null){
						String repKeys = getEntryRepKeys(rentity);
						//待删除行所在的替代组
						if(dealRowIndexes.contains(k)){
							delrepSet.add(repKeys);
						}
						if(repSet.contains(repKeys)){
							//判断是否是替代件
							Set<String> mmSet = delTypeMap.get("false");
							Set<String> replaceSet = delTypeMap.get("true");
							if(!isReplace(rentity)){
								if(isDisableMode(rentity)){
									dealRowIndexes.add(k);
								}else{
									//编辑替代件或者失效替代件
									String materialKeys = repKeys+"_"+entryid;
									// The plan is cleared when the row is not B/C/E, or when its
									// "key_entryid" is found in each type set that exists; a
									// missing set counts as a match. Example: mmSet
									// {"1001_G1_55"}, replaceSet absent, and a C row with key
									// "1001_G1" and id 55 gives a cleared plan.
									if(!isEditOrDisable(rentity)||((mmSet==null||mmSet.contains(materialKeys))&&(replaceSet==null||replaceSet.contains(materialKeys)))){
										rentity.set(BOM_ENTRY_PLAN, null);
										rentity.set(BOM_ENTRY_PLANMM, null);
										rentity.set(BOM_ENTRY_REPLACEGROUP, "");
									}
								}
							}
						}
					}
				}
				
			}
			
			// Third pass runs only when at least one replacement group is involved; it removes the
			// rest of each touched group.
			if(!delrepSet.isEmpty()){
				for (int k = 0; k < size; k++) {
					DynamicObject rentity = dm.getEntryRowEntity(PROP_ENTRY, k);
					if(rentity!=null){
						String entryid = rentity.getString("entrybomentryid");
						// Rows not paired by source id that are not replacement parts are handled
						// first. A C row gets its plan, plan-main flag and group back from its B
						// row and is kept, and a B row is always kept.
						if(!entryidList.contains(entryid) && !isReplace(rentity)){
							// 变更后分录取变更前分录的替代方案
							if(isAfterChangeMode(rentity)){
								// getBeforeEntry returns the B row with the same entrybomentryid,
								// or null, in which case the C row goes on to the group checks
								// below.
								DynamicObject beforeEntry = getBeforeEntry(rentity);
								if(beforeEntry != null) {
									rentity.set(BOM_ENTRY_PLAN, beforeEntry.get(BOM_ENTRY_PLAN));
									rentity.set(BOM_ENTRY_PLANMM, beforeEntry.get(BOM_ENTRY_PLANMM));
									rentity.set(BOM_ENTRY_REPLACEGROUP, beforeEntry.get(BOM_ENTRY_REPLACEGROUP));
									continue;
								}
							}
							if(isBeforeChangeMode(rentity)) {
								continue;
							}
						}
						// Any other row that carries a plan in a touched group is deleted, except
						// for the B/C/E exclusions below.
						DynamicObject entryreplaceplan = (DynamicObject) rentity.get(BOM_ENTRY_PLAN);
						if(entryreplaceplan!=null){
							String repKeys = getEntryRepKeys(rentity);
							if(delrepSet.contains(repKeys)){
								Set<String> mmSet = delTypeMap.get("false");
								Set<String> replaceSet = delTypeMap.get("true");
								// For B/C/E rows, a replacement part whose id is in mmSet is
								// deleted. A replacement part missing from an existing replaceSet
								// is kept, and a main-material row missing from an existing mmSet
								// is kept. Every other row falls through to the add below.
								if(isEditOrDisable(rentity)){
									String materialKeys = repKeys+"_"+entryid;
									if(isReplace(rentity)){
										if(mmSet!=null&&mmSet.contains(materialKeys)){
											dealRowIndexes.add(k);
										}else if(replaceSet!=null&&!replaceSet.contains(materialKeys)){
											continue;
										}
									}else{
										if(mmSet!=null&&!mmSet.contains(materialKeys)){
											continue;
										}
									}
									
								}
								dealRowIndexes.add(k);
							}
						}
					}
				}
				
				
			}
			// All collected indexes are deleted in one call, so indexes gathered in earlier passes
			// stay valid while they are being collected.
			int[] deleteRows = dealRowIndexes.stream().mapToInt(Integer::intValue).toArray();
			dm.deleteEntryRows(PROP_ENTRY, deleteRows);
			// Per-row enable states are set by row index, so they are applied again after the rows
			// shift.
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
			setEntryFiledEnable(ecoType);
		}else if (itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDELETE)) {
			// 删除分录信息
			AbstractGrid.GridState entryGS = getEntryGridState(PROP_COPENTRY);
			// Co-product deletion works like component deletion but without replacement groups;
			// rows are linked through oldcopentryid.
			if (entryGS == null) {
				return;
			}
			int[] entryRowIndexes = entryGS.getSelectedRows();
			if (entryRowIndexes.length <= 0) {
				// With no selected co-product rows a tip is shown and nothing changes.
				fv.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8054\u526f\u4ea7\u54c1\u5206\u5f55\u6570\u636e\u3002", "ECOBOMEdit_1", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			Set<Integer> dealRowIndexes = new HashSet<Integer>(entryRowIndexes.length);
			// 获取分录新的数据总行数
			Integer size = (Integer)dm.getEntryRowCount(PROP_COPENTRY);
			List<String> entryidList = new ArrayList<>(entryRowIndexes.length);

			for (int i = 0; i < entryRowIndexes.length; i++) {
				int index = entryRowIndexes[i];
				DynamicObject rowentity = dm.getEntryRowEntity(PROP_COPENTRY, index);
				if(rowentity==null) continue; 
				// An empty or "0" oldcopentryid means there is no source entry to pair on.
				String entryid = rowentity.getString("oldcopentryid");
				if(StringUtils.isNotEmpty(entryid) && !"0".equals(entryid)){
					//获取bomentryid
					entryidList.add(entryid);
					
				}
				dealRowIndexes.add(index);
				
			}
			
			// Adds every row that shares a selected row's oldcopentryid, so a before/after pair is
			// always deleted together.
			for (int k = 0; k < size; k++) {
				DynamicObject rentity = dm.getEntryRowEntity(PROP_COPENTRY, k);
				if(rentity!=null){
					String entryid = rentity.getString("oldcopentryid");
					if(entryidList.contains(entryid)){
						dealRowIndexes.add(k);
					}
				}
			}
			
			int[] deleteRows = dealRowIndexes.stream().mapToInt(Integer::intValue).toArray();
			dm.deleteEntryRows(PROP_COPENTRY, deleteRows);
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
			setCopEntryFiledEnable(ecoType);
			// The co-product flag on the header is recomputed once the rows are gone.
			isCopProduct(getModel());
		}
		
	}

	/**
	 * After next/previous-row navigation on a detail tab, the mirror-and-lock logic of tabSelected
	 * is repeated for the newly focused row. After newentry or newcopentry, per-row enablement is
	 * applied again. After a replacement deletion on a C row, rows are regenerated for the entries
	 * of that replacement group, and then the plan is cleared from matching C rows.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		if (event == null) {
			return;
		}
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		String opKey = event.getOperateKey();
		if (MMCUtils.isEmptyString(opKey)) {
			return;
		}
		
		Tab entryTab = this.getControl("tab_entry");
		String tabPageKey = (entryTab == null) ? null : entryTab.getCurrentTab();
		EntryGrid entryGrid = this.getControl(PROP_ENTRY);
		AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
		int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
		DynamicObject entryDO = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);		
		// Requires one of the five detail tabs to be current, a focused row at index 0 or higher,
		// and the operation to be nextentry or preventry.
		if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)||"tabpage_qtyentry".equalsIgnoreCase(tabPageKey)||"tabpage_setupentry".equalsIgnoreCase(tabPageKey)||"tabpage_chararule".equalsIgnoreCase(tabPageKey)||"workstationtab".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0 && (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry"))&& entryDO!=null){
			String entrymode = entryDO.getString(PROP_ENTRYMODE);
			dm.setValue(PROP_ENTRYMODE_EC, entrymode);
			dm.setValue(PROP_ENTRYMODE_Q, entrymode);
			dm.setValue(PROP_ENTRYMODE_S, entrymode);
			
			if("B".equals(entrymode)||"D".equals(entrymode)|| "E".equals(entrymode)){
				fv.setEnable(Boolean.FALSE, new String[]{"qtyentry","setupentry","acpp_entrycontrol","acptbi_qtyentry_new","acptbi_qtyentry_delete","acptbi_qtyentry_insert","acptbi_setupentry_new","acptbi_setupentry_delete","acptbi_setupentry_insert","subentryentity","workstationentry","acptbi_chararule_new1","acptbi_chararule_delete1","acptbi_chararule_new","acptbi_chararule_delete"});
			}else {
				fv.setEnable(Boolean.TRUE, new String[]{"qtyentry","setupentry","acpp_entrycontrol","acptbi_qtyentry_new","acptbi_qtyentry_delete","acptbi_qtyentry_insert","acptbi_setupentry_new","acptbi_setupentry_delete","acptbi_setupentry_insert","subentryentity","workstationentry","acptbi_chararule_new1","acptbi_chararule_delete1","acptbi_chararule_new","acptbi_chararule_delete"});
			}
			fv.updateView(PROP_ENTRYMODE_EC);
			fv.updateView(PROP_ENTRYMODE_Q);
			fv.updateView(PROP_ENTRYMODE_S);
		}
		// The new row needs the ECO-type-driven enable states that afterAddRow would otherwise
		// give it.
		if("newentry".equals(opKey)) {
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
			setEntryFiledEnable(ecoType);
		}
		
		if("newcopentry".equals(opKey)) {
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
			setCopEntryFiledEnable(ecoType);
		}
		// Acts only when btn_delreplace ran with a focused row in mode C (after change).
		if(REPLACE_DEL.equals(opKey) && (entryDO != null && isAfterChangeMode(entryDO))) {
			DynamicObject replacePlan = entryDO.getDynamicObject(BOM_ENTRY_PLAN);
			String replaceGroup = entryDO.getString(BOM_ENTRY_REPLACEGROUP);
			String bomid = MMCUtils.getDataModelStringData(dm, "bomid");
			// Stops when the focused row has no plan or the header has no usable bomid (null,
			// empty or "0"), because Long.parseLong below needs digits.
			if(replacePlan == null || bomid == null || "0".equals(bomid) || "".equals(bomid)) {
				return;
			}
			// The ids returned under "false" become rows in EDIT mode and those under "true"
			// become rows in DISABLE mode. In both cases getRepMaterial first drops ids that are
			// already on the page.
			Map<String, Set<Long>> replaceMap = BomReplaceUtils.queryReplaceEntry(Long.parseLong(bomid), replacePlan.getLong("id"), replaceGroup);
			Set<Long> editBomEntryIdSet = getRepMaterial(replaceMap, "false");
			Set<Long> disableBomEntryIdSet = getRepMaterial(replaceMap, "true");
			genEntryData(editBomEntryIdSet, ECOBomModeEnum.EDIT.getValue(), PROP_ENTRY);
			genEntryData(disableBomEntryIdSet, ECOBomModeEnum.DISABLE.getValue(), PROP_ENTRY);
			clearMMReplacePlan(entryDO);
		}
	}
	
	/**
	 * 清空主料替代方案
	 * @param refEntry
	 */
	private void clearMMReplacePlan(DynamicObject refEntry) {
		
		// The key is taken from the reference row. A row without a plan gives "", and no planned
		// row's key can equal "", so nothing is cleared in that case.
		String repKeys = getEntryRepKeys(refEntry);
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		
		int size = dm.getEntryRowCount(PROP_ENTRY);
		for (int entryRowIndex = 0; entryRowIndex < size; entryRowIndex++) {
			DynamicObject entry = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);
			// Only C rows that carry a plan are candidates; B, E and A rows keep their plan.
			if(entry.getDynamicObject(BOM_ENTRY_PLAN) != null && isAfterChangeMode(entry)) {
				if(repKeys.equals(getEntryRepKeys(entry))) {
					entry.set(BOM_ENTRY_PLAN, null);
					entry.set(BOM_ENTRY_PLANMM, null);
					entry.set(BOM_ENTRY_REPLACEGROUP, "");
					// Each changed cell is refreshed on its own row, because the values were set
					// directly on the row object.
					fv.updateView(BOM_ENTRY_PLAN, entryRowIndex);
					fv.updateView(BOM_ENTRY_PLANMM, entryRowIndex);
					fv.updateView(BOM_ENTRY_REPLACEGROUP, entryRowIndex);
				}
			}
		}
	}
	
	/**
	 * Takes the id set stored under isReplace and removes every nonzero entrybomentryid already in
	 * the component entry. The map's own set is changed in place and returned. Example: {11, 12,
	 * 13} with page rows holding 12 and 0 gives {11, 13}. A missing or empty key, or no view or
	 * model, gives an immutable empty set.
	 */
	private Set<Long> getRepMaterial(Map<String, Set<Long>> replaceMap, String isReplace) {
		Set<Long> bomEntryIdSet = replaceMap.get(isReplace);
		if(bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
			return Collections.emptySet();
		}
		IFormView fv = this.getView();
		if (fv == null) {
			return Collections.emptySet();
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return Collections.emptySet();
		}
		
		int size = dm.getEntryRowCount(PROP_ENTRY);
		for (int entryRowIndex = 0; entryRowIndex < size; entryRowIndex++) {
			long entrybomentryid = (long)dm.getValue(PROP_ENTRYBOMENTRYID, entryRowIndex);
			if(entrybomentryid != 0) {
				bomEntryIdSet.remove(entrybomentryid);
			}
		}
		return bomEntryIdSet;
	}

	/**
	 * Receives the rows picked in the list that itemClick opened, with that button's key as the
	 * action id. Edit buttons produce mode C and disable buttons mode E. Component buttons fill
	 * entry and co-product buttons fill copentry, and only the component disable button first
	 * widens the ids to whole replacement groups.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if (event == null) {
			return;
		}
		String actID = event.getActionId();
		Object retDataObj = event.getReturnData();
		if (MMCUtils.isEmptyString(actID) || retDataObj == null) {
			return;
		}
		// Return data of any other type counts as zero rows, which ends processing.
		ListSelectedRowCollection returnLSRC = (retDataObj instanceof ListSelectedRowCollection)
				? (ListSelectedRowCollection) retDataObj : null;
		int returnLSRCSize = (returnLSRC == null || returnLSRC.isEmpty()) ? 0 : returnLSRC.size();
		if (TBI_ENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID) || TBI_COPENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_COPENTRYNEWDISABLE.equalsIgnoreCase(actID)) {
			
			if (returnLSRCSize <= 0) {
				return;
			}
			// 新增分录数据
			Set<Long> returnMFTInfoPKSet = new HashSet<Long>(returnLSRCSize);
			// Null rows are skipped, and the primary keys are expected to be Long.
			for (int index = 0; index < returnLSRCSize; index++) {
				ListSelectedRow returnLSR = returnLSRC.get(index);
				if (returnLSR != null) {
					Long returnPK = (Long) returnLSR.getPrimaryKeyValue();
					returnMFTInfoPKSet.add(returnPK);
				}
			}
			// For mode C, genEntryData creates a B row followed by a C row for each id.
			String entryMode = "C";
			if(TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID) || TBI_COPENTRYNEWDISABLE.equalsIgnoreCase(actID)){
				entryMode = "E";
			}
			String entryEntity = (TBI_ENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID)) ? PROP_ENTRY : PROP_COPENTRY;
			if(TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID)){
				initReplacePkSet(returnMFTInfoPKSet);
			}
			genEntryData(returnMFTInfoPKSet, entryMode, entryEntity);
			return;
		} 
		
	}
	//获取全部替代项
	public void initReplacePkSet(Set<Long> returnMFTInfoPKSet){
		
		// Adds to the given set, in place, every entry of the same BOM that shares a replacement
		// group number with any picked entry. Example: picks 55 (group G1) and 60 (no group) lead
		// to a query for G1 on that BOM, which adds its entries such as 56 and 57.
		Set<String> replaceGroupNoSet = new HashSet<String>(16);
		QFilter qfilter = new QFilter("entryid", "in", returnMFTInfoPKSet);
		String entity = "pdm_mftbomentry";
		DynamicObjectCollection coll = QueryServiceHelper.query(entity, "bomid,entryreplacegroup", new QFilter[]{qfilter});
		// bomId ends up as the bomid of the last grouped entry read. One id is enough because the
		// picker was filtered to a single bomid.
		Long bomId = 0L;
		for (DynamicObject bomentry : coll) {
			String replaceGroupNo = bomentry.getString("entryreplacegroup");
			if (kd.bos.util.StringUtils.isEmpty(replaceGroupNo)) {
				continue ;
			}
			bomId = bomentry.getLong("bomid");
			replaceGroupNoSet.add(replaceGroupNo);
		}
		// When none of the picks belongs to a group, the set is returned unchanged.
		if(replaceGroupNoSet.isEmpty()){
			return;
		}
		qfilter = new QFilter("bomid", "=", bomId);
		qfilter.and(new QFilter("entryreplacegroup", "in", replaceGroupNoSet));
		coll = QueryServiceHelper.query(entity, "entryid", new QFilter[]{qfilter});
		for (DynamicObject bomentry : coll) {
			returnMFTInfoPKSet.add(bomentry.getLong("entryid"));
		}
		
	}

	/**
	 * Each change row is forwarded to the two-argument overload when either side is null or the
	 * texts differ ignoring case. A change that only alters letter case, or sets the same text
	 * again, is ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		if(event == null) {
			return;
		}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
		if(MMCUtils.isEmptyString(propertyName)) {
			return;
		}
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			Object oldObject = changeData.getOldValue();
			Object newObject = changeData.getNewValue();
			if (oldObject == null || newObject == null
					|| !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
				this.propertyChanged(propertyName, changeData);
			}
		}
	}
	/**
	 * Needs the parent view, its model and this page's cache. The ECO type comes from the parent's
	 * focused pentry row, or from row 0 when nothing is focused. The branches handle entrymode,
	 * entrymaterial, zero quantities, reference and group numbers, action times and entry type.
	 */
	protected void propertyChanged(String propertyName, Object propertyValue) {
		if(MMCUtils.isEmptyString(propertyName)) {
			return;
		}
		IFormView fv = this.getView();
		if(fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if(dm == null) {
			return;
		}
		IPageCache pc = this.getPageCache();
		if(pc == null) {
			return;
		}
		
		IFormView parentfv = fv.getParentView();
		if(parentfv == null) {
			return;
		}
		IDataModel parentdm = parentfv.getModel();
		if(parentdm == null) {
			return;
		}

		EntryGrid parentEntryEG = (EntryGrid) parentfv.getControl("pentry");
		AbstractGrid.GridState parententryGS = (parentEntryEG == null) ? null : parentEntryEG.getEntryState();
		int parententryRowIndex = (parententryGS == null) ? (-1) : parententryGS.getFocusRow();
		DynamicObjectCollection pentrys = parentdm.getEntryEntity("pentry");
		// Without focus the first pentry row is used; with no rows at all the index stays
		// negative.
		if(parententryRowIndex < 0 && !pentrys.isEmpty()) {
			parententryRowIndex = 0;
		}
		DynamicObject ecoType = null;
		DynamicObject pentryRowEntity = parentdm.getEntryRowEntity("pentry", parententryRowIndex);
		if(pentryRowEntity != null) {
			ecoType = pentryRowEntity.getDynamicObject("ecotype");
		}
		ChangeData propertyValueCD = (propertyValue instanceof ChangeData) ? ((ChangeData) propertyValue) : null;
		// When a plain value is passed instead of a ChangeData, the row index is -1 and row-bound
		// branches such as entrymode stop.
		int rowIndex = (propertyValueCD != null) ? propertyValueCD.getRowIndex() : -1;
		Object propertyValueObj = (propertyValueCD == null) ? propertyValue : propertyValueCD.getNewValue();
		String propertyValueStr = (propertyValueObj == null) ? null : propertyValueObj.toString();
		if (propertyName.equalsIgnoreCase(PROP_ENTRYMODE)) {
			// 变更分录类型
			if(rowIndex < 0) {
				return;
			}
			// NEW and EDIT unlock the quantity, date, unit and material fields. BCHANGE, DISABLE
			// and DELETE lock them together with entryconfiguredcode, and any other value leaves
			// them as they were.
			if (ECOBomModeEnum.NEW.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.EDIT.getValue().equalsIgnoreCase(propertyValueStr)) {
				// 新增、编辑 正常
				fv.setEnable(Boolean.TRUE, rowIndex, new String[]{"entryunit","entryversion","entryqtytype","entryqtynumerator","entryqtydenominator","entryfixscrap","entryscraprate","entryvaliddate","entryinvaliddate","entryauxproperty","entryremark","entrymaterial"});
			} else if (ECOBomModeEnum.BCHANGE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DELETE.getValue().equalsIgnoreCase(propertyValueStr)) {
				fv.setEnable(Boolean.FALSE, rowIndex, new String[]{"entryunit","entryversion","entryqtytype","entryqtynumerator","entryqtydenominator","entryfixscrap","entryscraprate","entryvaliddate","entryinvaliddate","entryauxproperty","entryremark","entrymaterial","entryconfiguredcode"});
			}
			// refkey and groupkey are always locked first. Then, for BCHANGE or DISABLE rows, each
			// is reopened when the ECO type holds "C" in refkeytype or groupkeytype.
			fv.setEnable(Boolean.FALSE, rowIndex, new String[]{"refkey","groupkey"});
			if(ECOBomModeEnum.BCHANGE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(propertyValueStr)) {
				if(isEcoTypeEditMode(ecoType, "refkeytype")) {
					// 返回是编辑方式
					fv.setEnable(Boolean.TRUE, rowIndex, new String[]{"refkey"});
				}
				if(isEcoTypeEditMode(ecoType, "groupkeytype")) {
					// 返回是编辑方式
					fv.setEnable(Boolean.TRUE, rowIndex, new String[]{"groupkey"});
				}
			}
			
		} else if (propertyName.equalsIgnoreCase(PROP_ENTRYMATERIAL) && propertyValueObj != null) {
			//非编辑方式时生成新的BOMENTRYID
			String entryMode = (String)dm.getValue("entrymode", rowIndex);
			if(!ECOBomModeEnum.EDIT.getValue().equalsIgnoreCase(entryMode)) {
				Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.entry");
				dm.setValue("entrybomentryid", pBomEntryPK, rowIndex);
			}
		} else if (propertyName.equalsIgnoreCase("entryqtynumerator")) {
			// 当设置了为0的时候， 变为1改回来
			if (propertyValueObj instanceof BigDecimal) {
				BigDecimal ret = (BigDecimal)propertyValueObj;
				// compareTo ignores scale, so 0.00 is also reset. The write of 1 is not zero, so
				// the next change it causes stops here.
				if(BigDecimal.ZERO.compareTo(ret) == 0) {
					dm.setValue("entryqtynumerator", BigDecimal.ONE, rowIndex);
				}
			}
		} else if (propertyName.equalsIgnoreCase("entryqtydenominator")) {
			// 当设置了为0的时候， 变为1改回来
			if (propertyValueObj instanceof BigDecimal) {
				BigDecimal ret = (BigDecimal)propertyValueObj;
				if(BigDecimal.ZERO.compareTo(ret) == 0) {
					dm.setValue("entryqtydenominator", BigDecimal.ONE, rowIndex);
				}
			}
		} else if (propertyName.equalsIgnoreCase("entryrefno")) {
			// Reference numbers edited on a C row are copied to its B row by
			// updateChangeBeforeValue.
			this.updateChangeBeforeValue(rowIndex, propertyName);
		} else if (propertyName.equalsIgnoreCase("entrygroupno")) {
			this.updateChangeBeforeValue(rowIndex, propertyName);
		}else if("acttime".equalsIgnoreCase(propertyName)||"copacttime".equalsIgnoreCase(propertyName)) {
			// acttime maps to the component entry and copacttime to the co-product entry; the
			// other field names are derived from that entry.
			String entryEntity = this.getEntryByActtimeField(propertyName);
			String entryModeField = this.getEntryModeField(entryEntity);
			String entryValidDateField = this.getEntryValidDateField(entryEntity);
			String oldEntryField = this.getOldEntryIdField(entryEntity);
			String acttimeFiled = this.getActtimeField(entryEntity);
			String entrymode = (String)dm.getValue(entryModeField,rowIndex);
			// Rows in B or E keep their valid date. Every other row gets the action time as its
			// valid date, written between beginInit and endInit and then refreshed on the view.
			List<String> values = Arrays.asList(new String[] {"B","E"});
			if(!values.contains(entrymode)) {
				dm.beginInit();
				dm.setValue(entryValidDateField,propertyValueObj,rowIndex);
				dm.endInit();
				this.getView().updateView(entryValidDateField, rowIndex);
			}
			// For a C row, the B row with the same source id gets the same action time. The
			// refresh at rowIndex-1 matches the layout from genEntryData, where each B row
			// directly precedes its C row.
			if("C".equalsIgnoreCase(entrymode)) {	
				long entrybomentryid = (long)dm.getValue(oldEntryField,rowIndex);
			
				DynamicObjectCollection entryColl = dm.getEntryEntity(entryEntity);
				Optional<DynamicObject> optional = entryColl.stream()
			        .filter(f -> "B".equals(f.getString(entryModeField)) && entrybomentryid == f.getLong(oldEntryField))
			        .findFirst();
				if(optional.isPresent()) {
					DynamicObject beforeEntry = optional.get();
					beforeEntry.set(acttimeFiled, propertyValueObj);
					this.getView().updateView(acttimeFiled, rowIndex-1);
					
				}
			}else {//如果 不是副产品
					// For other modes on component rows, the action time is copied to every other
					// row with the same nonempty replacement group number. Co-product rows and
					// rows without a group stop here.
					if (!isCopEntry(entryEntity)) {
						String replaceGroupNo = (String) dm.getValue(BOM_ENTRY_REPLACEGROUP, rowIndex);
						if (kd.bos.util.StringUtils.isEmpty(replaceGroupNo)) {
							return;
						}
						DynamicObjectCollection entryColl = dm.getEntryEntity(entryEntity);
						for (int i = 0; i < entryColl.size(); i++) {
							DynamicObject entryRow = entryColl.get(i);
							if (i != rowIndex) {
								String replaceGroupNo2 = entryRow.getString(BOM_ENTRY_REPLACEGROUP);
								if (replaceGroupNo2 != null && replaceGroupNo2.equals(replaceGroupNo)) {
									entryRow.set(acttimeFiled, propertyValueObj);
									this.getView().updateView(acttimeFiled, i);
								}
							}
						}
					}
			}
		}else if(propertyName.equalsIgnoreCase(PROP_ENTRYTYPE)) {
			// The header type's purpose drives MFTBomEditbusiness.setEntryFieldInput for the
			// changed row; without a header type nothing happens.
			DynamicObject typeObj = (DynamicObject)dm.getValue("type");
			if(typeObj == null) {
				return;
			}
			String purpose = typeObj.getString("purpose");
			DynamicObject entryObj = dm.getEntryRowEntity("entry", rowIndex);
			MFTBomEditbusiness.setEntryFieldInput(entryObj,purpose,fv,dm,true,rowIndex);
		}
	}

	/**
	 * Prepares the page from the parent before binding. It copies two cache values, sets button
	 * visibility from the entryversioncontrol of the parent row at lastindex, and for a focused
	 * parent row with control "D" loads that row's cached ECO BOM header. Finally it sets the
	 * header type and hides four material helper fields.
	 */
	@Override
	public void beforeBindData(EventObject evt) {
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		IPageCache pc = getPageCache();
		if(pc == null) {
			return;
		}
		
		IFormView parentfv = fv.getParentView();
		if(parentfv == null) {
			return;
		}
		IDataModel parentdm = parentfv.getModel();
		if(parentdm == null) {
			return;
		}

		EntryGrid entryGrid = (EntryGrid) parentfv.getControl("pentry");
		IDataModel pdm = parentfv.getModel();
		IPageCache parentpc = parentfv.getPageCache();
		
		// lastindex is read from the parent cache. When it is blank, configuredcode is locked and
		// yieldrate and group are hidden.
		String lindex = parentfv.getPageCache().get("lastindex");
		DynamicObject bomType=null;
		// These copies must come first, because setYieldrate and isDisableGroupNo later read the
		// values from this page's cache only.
		getSerialiationCacheType(parentpc); //把对象类型放到子页面缓存中
		getIsDisableGroupNo(parentpc);
		if (StringUtils.isNotBlank(lindex)) {
			int lastIndex = Integer.parseInt(lindex);
			bomType = (DynamicObject) pdm.getValue("bomtype", lastIndex);
			String contrVersion = (pdm.getValue("entryversioncontrol", lastIndex) == null) ? null : pdm.getValue("entryversioncontrol", lastIndex).toString();
			// Control "D": the edit and disable buttons are hidden and new, insert and delete are
			// enabled on both toolbars. The header type and createorg are filled from the parent
			// without change handling.
			if (null != contrVersion && "D".equals(contrVersion)) {

				// 分录版本控制为“是”：隐藏编辑/失效按钮，启用新增/插入/删除按钮
				dm.beginInit();
				dm.setValue("type", bomType);
				Object org = pdm.getValue("org");
				dm.setValue("createorg", org);//设置默认使用组织
				dm.endInit();
				
				fv.setVisible(false, new String[]{"acptbi_entry_newedit"});
				fv.setVisible(false, new String[]{"acptbi_entry_newdisable"});
				fv.setEnable(true,new String[] {"acptbi_entry_new_fmm"});
				fv.setEnable(true,new String[] {"acptbi_entry_insert_fmm"});
				fv.setEnable(true,new String[] {"acptbi_entry_delete_fmm"});
				fv.setVisible(false,new String[] {"edit_copentry"});
				fv.setVisible(false, new String[]{"disable_copentry"});
				fv.setEnable(true,new String[] {"acptbi_copentry_new"});
				fv.setEnable(true,new String[] {"acptbi_copentry_insert"});
				fv.setEnable(true,new String[] {"acptbi_copentry_delete"});
				
			}
			// Any other non-null control shows the edit and disable buttons and locks or hides the
			// configured code, base quantity and group fields; a null control changes no buttons.
			if(null != contrVersion && !"D".equals(contrVersion)){
				
				fv.setEnable(false, new String[] {"configuredcode"});
				fv.setVisible(false, new String[]{"yieldrate"});
				fv.setVisible(false, new String[]{"group"});
				
				fv.setVisible(true, new String[]{"acptbi_entry_newedit"});
				fv.setVisible(true, new String[]{"acptbi_entry_newdisable"});
				fv.setVisible(true, new String[]{"edit_copentry"});
				fv.setVisible(true, new String[]{"disable_copentry"});
			}
		}else{
			
			//配置编码不可录入，隐藏基本量和组合选特性
			fv.setEnable(false, new String[] {"configuredcode"});
			fv.setVisible(false, new String[]{"yieldrate"});
			fv.setVisible(false, new String[]{"group"});
		}

		
		AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
		int entryRowIndex = (entryGS == null) ? (-1) : entryGS.getFocusRow();
		if(entryRowIndex >= 0) {
			// Example: focus on parent row 2 gives product number "3".
			dm.setValue("productno", String.valueOf(entryRowIndex + 1));
			// Replaces the lastindex value, so the focused row's BOM type is the one passed to
			// setBomType.
			bomType = (DynamicObject) parentfv.getModel().getValue("bomtype", entryRowIndex);
			String contrVersion = (pdm.getValue("entryversioncontrol", entryRowIndex) == null) ? null : pdm.getValue("entryversioncontrol", entryRowIndex).toString();
			if (null != contrVersion && "D".equals(contrVersion)) {
				
				// 版本控制为“是”，从父页面缓存取当前ECO BOM
				DynamicObject pDo = parentfv.getModel().getEntryRowEntity("pentry",entryRowIndex);
				String ecobomid = pDo.getString("ecobomid");
				if (StringUtils.isNotBlank(ecobomid)) {
					String fmmeco = parentfv.getPageCache().get(ecobomid);
					// An unchanged string is skipped. Otherwise the string is remembered in this
					// page's cache and its header values are copied.
					if(!this.isSameEcoBom(fmmeco)) {
						setEcoBomCacheString(fmmeco);
						setYieldrate(fmmeco,dm);
					}
				}	
			}
		}
		//先给行设置Bom类型
		setBomType(parentfv, fv, bomType);
		fv.setVisible(false, new String[] {"entrymaterialid"});
		fv.setVisible(false, new String[] {"entrymatidmodel"});
		fv.setVisible(false, new String[] {"entrymatidname"});
		fv.setVisible(false, new String[] {"featuretype"});
	}
	
	/**
	 * Reads the string that setEcoBomCacheString stored in this page's cache.
	 */
	private String getEcoBomCacheString() {
		return this.getPageCache().get(CACHE_ECOBOMSTR);
	}
	
	private void setEcoBomCacheString(String ecoBomStr) {
		this.getPageCache().put(CACHE_ECOBOMSTR, ecoBomStr);
	}
	/**
	 * 传入的ecobom序列化串与当前缓存中的是否相同
	 * 是 true
	 * 否则 false
	 */
	private boolean isSameEcoBom(String ecoBomStr) {	
		// Two nulls count as the same, so with nothing cached and nothing passed no load is
		// triggered.
		String cacheStr = this.getEcoBomCacheString();
		if(ecoBomStr == null && cacheStr == null) {
			return true;
		} else if(ecoBomStr == null || cacheStr == null) {
			return false;
		} else {
			return ecoBomStr.equals(cacheStr);
		}
	}
	//先给当前页面设置上BOM类型的值
	private void setBomType(IFormView parentFv,IFormView fv,DynamicObject bomType) {
		// parentFv is not read; the type is written in init mode and refreshed on the view
		// explicitly.
		if(bomType == null) {
			return;
		}
		
		fv.getModel().beginInit();
		fv.getModel().setValue("type", bomType);
		fv.getModel().endInit();
		this.getView().updateView("type");
	}
	
	//设置基本量等表头信息
	private void setYieldrate(String fmmeco,IDataModel dm) {
		// Blank strings and strings that give no object change nothing. The serialization type is
		// read from this page's cache, which beforeBindData filled.
		if(StringUtils.isNotBlank(fmmeco)) {
			DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmeco,getSerialiationCacheType(null));
			if(fmmEcobom != null) {
				dm.beginInit();
				
				// A zero base quantity becomes 1, e.g. 0.000 gives 1 and 2.5 stays 2.5.
				if(fmmEcobom.getBigDecimal("yieldrate").compareTo(new BigDecimal("0")) == 0) {
					dm.setValue("yieldrate",1);
				}else {
					dm.setValue("yieldrate",fmmEcobom.get("yieldrate"));//基本量
				}			
				dm.setValue("version",fmmEcobom.get("version"));
				dm.setValue("group",fmmEcobom.get("group"));//组合选特性
				dm.setValue("materialid",fmmEcobom.get("materialid"));//bom主要物料
				dm.setValue("material",fmmEcobom.get("material"));//bom主要物料
				dm.setValue("configuredcode",fmmEcobom.get("configuredcode"));//配置编码
				dm.setValue("ctrlstrategy",fmmEcobom.get("ctrlstrategy"));//生产物控制
				dm.setValue("wbs",fmmEcobom.get("wbs"));//wbs
				
				dm.endInit();
			}
		}
	}
	
	/**
	 * Fills a new page from the ECO BOM string that the parent cached under its selected bom id.
	 * Header fields are set in init mode, then the whole entry and co-product collections are
	 * assigned. The string is cached here first, so beforeBindData's isSameEcoBom check skips it.
	 * Any exception is logged, the parent's loading tip is hidden, and the exception is rethrown.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}
		IPageCache pc = getPageCache();
		if(pc == null) {
			return;
		}
		
		// Without a parent cache there is nothing to load.
		IPageCache parentpc = (fv.getParentView() == null) ? null : fv.getParentView().getService(IPageCache.class);
		if(parentpc == null) {
			return;
		}
		
		//获取当前选中的BOMID
		try {
			// Two-step lookup: the parent stores the selected id under one key and the serialized
			// BOM under that id.
			String ecobomid = parentpc.get("mmc_pdm_selectbomid");
			String bomjson = parentpc.get(ecobomid);
			if(StringUtils.isNotEmpty(bomjson) && !this.isSameEcoBom(bomjson)) {
				this.setEcoBomCacheString(bomjson);
				DynamicObject ecobomObj =  ECNLocalCacheUtils.deSerializeFromBase64(bomjson,
						getSerialiationCacheType(parentpc));
				DynamicObjectCollection entrys = null;    //初始化分录
				DynamicObjectCollection copentrys = null;  //初始化联副产品分录
				if(ecobomObj != null) {
					dm.beginInit();
					dm.setValue("id", ecobomObj.getLong("id"));
					dm.setValue("number", ecobomObj.get("number"));
					dm.setValue("material", ecobomObj.get("material"));
					dm.setValue("materialid", ecobomObj.get("materialid"));
					dm.setValue("createorg", ecobomObj.get("createorg"));
					dm.setValue("type", ecobomObj.get("type"));
					dm.setValue("version", ecobomObj.get("version"));
					dm.setValue("status", ecobomObj.get("status"));
					dm.setValue("bomid", ecobomObj.get("bomid"));
					dm.setValue(PROP_PENTRYVALIDDATE, ecobomObj.get(PROP_PENTRYVALIDDATE));
					dm.setValue("qtybaseunit", ecobomObj.get("qtybaseunit"));
					dm.setValue("productno", ecobomObj.get("productno"));
					dm.setValue("configuredcode",ecobomObj.get("configuredcode"));//配置编码
					dm.setValue("optioncontrol",ecobomObj.get("optioncontrol"));//管控属性
					dm.setValue("ctrlstrategy",ecobomObj.get("ctrlstrategy"));//生产模型
					dm.setValue("iscoproduct", ecobomObj.get("iscoproduct")); //联副产品
					dm.setValue("wbs",ecobomObj.get("wbs"));//wbs
					dm.endInit();
					
					entrys = ecobomObj.getDynamicObjectCollection(PROP_ENTRY);
					copentrys = ecobomObj.getDynamicObjectCollection(PROP_COPENTRY);
					String bomid = ecobomObj.getString("bomid");
			    	
			    	// wbs is locked once the header has a nonzero bomid, and editable otherwise.
			    	if(StringUtils.isNotEmpty(bomid) && !StringUtils.equals("0", bomid)) {
			    		this.getView().setEnable(false, new String[] {"wbs"});
			    	}else {
			    		this.getView().setEnable(true, new String[] {"wbs"});
			    	}

				}	
				
				if(entrys != null) {
					// After the collection is assigned, rows in B or E get entryconfiguredcode
					// locked. seq - 1 is used as the row index, which relies on seq counting from
					// 1 without gaps.
					dm.setValue(PROP_ENTRY, entrys);
					for(DynamicObject entry : entrys) {
						String idType = entry.getString("entrymode");
						int seq = entry.getInt("seq");
						if("B".equals(idType) || "E".equals(idType)) {
							this.getView().setEnable(false, seq - 1,new String[] {"entryconfiguredcode"});
						}
					}
				}
				if(copentrys != null) {
					dm.setValue(PROP_COPENTRY, copentrys);
				}
			}
		}catch(Exception e1) {
			// The loading tip is closed before rethrowing, so the parent is not left in its
			// loading state.
			logger.error(e1);
			this.closeShowLoading();
			throw e1;
		}
	}
	
	/**
	 * 关闭父页面的加载提示
	 */
	private void closeShowLoading() {
		// Only a parent whose entity is pdm_bom_eco has its loading tip hidden.
		IFormView formView = this.getView().getParentView();
		if(null!=formView && formView.getEntityId().equals("pdm_bom_eco")) {
			formView.hideLoading();
		}
	}

	/**
	 * Applies ECO-type enablement to both entries and marks the hasbom property of each component
	 * row as not biz-changed after binding. When the group-number flag is "true", entrygroupno and
	 * groupkey are hidden.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
		setFiledEnable(ecoType);
		
		DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
		DataEntityPropertyCollection treeEntryProperties = entryColl.getDynamicObjectType().getProperties();
	
		for (DynamicObject entry : entryColl) {

			// The property is looked up on the row type; when the type has no hasbom field, rows
			// are skipped.
			IDataEntityProperty property = treeEntryProperties.get("hasbom");
			if (property == null) {
				continue;
			}
			entry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
		}
		
		if(this.isDisableGroupNo()) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"entrygroupno","groupkey"});
		}
	}
	
	/**
	 * Reads the flag from this page's cache, which beforeBindData copied from the parent.
	 */
	private boolean isDisableGroupNo() {
		String value = this.getIsDisableGroupNo(null);
		return "true".equalsIgnoreCase(value);
	}
	
	private void setFiledEnable(DynamicObject ecoType) {
		this.setEntryFiledEnable(ecoType);
		this.setCopEntryFiledEnable(ecoType);
	}
	
	/**
	 * True only when the ECO type has adjustacttime set and adjusttype "A"; a null type gives
	 * false.
	 */
	private boolean isAdjustActTime(DynamicObject ecoType) {
		return (ecoType == null) ? (Boolean.FALSE)
				: (ecoType.getBoolean("adjustacttime") && "A".equals(ecoType.getString("adjusttype")));
	}
	/**
	 * A null ECO type leaves every row unchanged. Otherwise copacttime follows isAdjustActTime and
	 * the auxiliary property follows isLockAux for each row.
	 */
	private void setCopEntryFiledEnable(DynamicObject ecoType) {
		if (ecoType != null) {
			boolean isAdjustActtime = this.isAdjustActTime(ecoType);
			int rowCount = this.getModel().getEntryRowCount(PROP_COPENTRY);
			IFormView view = this.getView();
			for(int i = 0; i < rowCount; i ++) {
				view.setEnable(isAdjustActtime, i, new String[] {"copacttime"});
				view.setEnable(this.isLockAux(i,"copentrymaterialid"), i, new String[] {"copentryauxproperty"});
			}
		}
	}
	
	/**
	 * A null ECO type leaves every row unchanged. Per row: acttime follows isAdjustActTime, and
	 * refkey/groupkey open only on disable rows whose ECO type field is "C". Reference and group
	 * numbers lock when the ECO type field is "D" or isLockEntryRefNo says so. The auxiliary
	 * property follows isLockAux.
	 */
	private void setEntryFiledEnable(DynamicObject ecoType) {
		if (ecoType != null) {
			boolean isAdjustActtime = this.isAdjustActTime(ecoType);
			boolean refkeytypeEdit = isEcoTypeEditMode(ecoType, "refkeytype");
			boolean groupkeytypeEdit = isEcoTypeEditMode(ecoType, "groupkeytype");
			//不参与计算
			boolean refkeytypeUnCompute = isEcoTypeUnComputeMode(ecoType,"refkeytype");
			boolean groupkeytypeUnCompute = isEcoTypeUnComputeMode(ecoType,"groupkeytype");
			int rowCount = this.getModel().getEntryRowCount(PROP_ENTRY);
			IFormView view = this.getView();
			for(int i = 0; i < rowCount; i ++) {
				view.setEnable(isAdjustActtime, i, new String[] {"acttime"});
				// toString requires every component row to have a mode value.
				String entryMode = this.getModel().getValue(PROP_ENTRYMODE, i).toString();
				if (ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(entryMode)) {
					view.setEnable(refkeytypeEdit, i, new String[] {"refkey"});
					view.setEnable(groupkeytypeEdit, i, new String[] {"groupkey"});
				}else {
					view.setEnable(false, i, new String[] {"refkey"});
					view.setEnable(false, i, new String[] {"groupkey"});
				}
				boolean isLock = this.isLockEntryRefNo(ecoType,i);	
				if(refkeytypeUnCompute) {
					//不参与计算 不可编辑
					view.setEnable(false, i, new String[] {"entryrefno"});
				}else {
					//不锁定表示 可编辑
					view.setEnable(!isLock, i, new String[] {"entryrefno"});
				}
				
				if(groupkeytypeUnCompute) {
					//不参与计算 不可编辑
					view.setEnable(false, i, new String[] {"entrygroupno"});
				}else {
					//不锁定表示 可编辑
					view.setEnable(!isLock, i, new String[] {"entrygroupno"});
				}
				// The result of isLockAux is used directly as the enabled flag, so true means the
				// auxiliary property can be edited.
				view.setEnable(this.isLockAux(i,"entrymaterialid"), i, new String[] {"entryauxproperty"});
			}
		}
	}
	
	/**
	 * True only for rows in mode A or C whose material in the given field has isuseauxpty set.
	 * entrymaterialid reads entrymode, and any other field reads copentrymode. A missing mode or
	 * material gives false.
	 */
	private boolean isLockAux(int rowIndex,String field) {
		String entryModeField = "entrymaterialid".equalsIgnoreCase(field)?"entrymode":"copentrymode";
		if(this.getModel().getValue(entryModeField, rowIndex) == null) {
			return false;
		}
		String entryMode = this.getModel().getValue(entryModeField, rowIndex).toString();
		if (!("A".equals(entryMode) || "C".equals(entryMode))) {
			return false;
		}
		DynamicObject material = (DynamicObject)this.getModel().getValue(field, rowIndex);
		if(material == null) {
			return false;
		}	
		return material.getBoolean("isuseauxpty");
	}
	
	private boolean isLockEntryRefNo(DynamicObject ecoType,int rowIndex) {
		// Both the mode and the estimate status must be non-null on the row. Example: status A
		// with mode B returns true, so the fields are locked.
		String entryMode = this.getModel().getValue(PROP_ENTRYMODE, rowIndex).toString();
		String estimateStatus = this.getModel().getValue(PROP_ESTIMATESTATUS,rowIndex).toString();
		if ("A".equals(estimateStatus) && ("A".equals(entryMode) || "C".equals(entryMode)||"E".equals(entryMode))) {
			//1.当评估状态为未开始，操作分录为新增、变更的新数据、失效，可修改。
			return false;
		}else {
			//2.其余情况，锁定，不可修改。
			return true;
		}
	}
	
	
	
	/**
	 * 从单据类型中判断字段是否为编辑方式
	 * @param ecoType
	 * @param fieldType
	 * @return 
	 */
	private boolean isEcoTypeEditMode(DynamicObject ecoType,String fieldType) {
		if (ecoType == null) {
			return false;
		}
		// A null type counts as not being in edit mode.
		String value = ecoType.getString(fieldType);
		return "C".equals(value);
		
	}
	
	/**
	 * "D" marks a field as not computed, and setEntryFiledEnable then always locks the matching
	 * number field; a null type gives false.
	 */
	private boolean isEcoTypeUnComputeMode(DynamicObject ecoType,String fieldType) {
		if (ecoType == null) {
			return false;
		}
		String value = ecoType.getString(fieldType);
		return "D".equals(value);
	}

	@Override
	public void afterBindingData(AfterBindingDataEvent e) {
	}

	/**
	 * New rows in either entry get the parent's pentryvaliddate as their action time when one
	 * exists, and enablement is applied again for that entry. Rows added to other entries are
	 * ignored.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		if(ECOBOMEdit.PROP_ENTRY.equals(key) || ECOBOMEdit.PROP_COPENTRY.equals(key)) {
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype");
			Date pentryvaliddate = (Date) getPentryPropertyValue(PROP_PENTRYVALIDDATE);
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			String  acttimeField =  ECOBOMEdit.PROP_ENTRY.equals(key)?"acttime":"copacttime";
			if(pentryvaliddate != null) {
				for (RowDataEntity rowData : rowDataEntities) {
					int row = rowData.getRowIndex();
					this.getModel().setValue(acttimeField, pentryvaliddate, row);
				}
			}	
			if(ECOBOMEdit.PROP_ENTRY.equals(key)) {
				this.setEntryFiledEnable(ecoType);
			}else {
				this.setCopEntryFiledEnable(ecoType);
			}
		}
	}
	
	/**
	 * Reads a field from the parent's focused pentry row, falling back to row 0 when nothing is
	 * focused but rows exist. Returns null when the parent, its model or its pentry grid is
	 * missing. With no focus and no rows, the negative index is passed through unchanged.
	 */
	private Object getPentryPropertyValue(String propertyName) {
		IFormView parentfv = this.getView().getParentView();
		if(parentfv == null) {
			return null;
		}
		IDataModel parentdm = parentfv.getModel();
		if(parentdm == null) {
			return null;
		}
		EntryGrid parentEntryEG = (EntryGrid) parentfv.getControl("pentry");
		if(parentEntryEG == null) {
			return null;
		}
		int parententryRowIndex = parentEntryEG.getEntryState().getFocusRow();
		DynamicObjectCollection pentrys = parentdm.getEntryEntity("pentry");
		if(parententryRowIndex < 0 && !pentrys.isEmpty()) {
			parententryRowIndex = 0;
		}

		return parentdm.getValue(propertyName, parententryRowIndex);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
	}
	/**
	 * With a parent cache, its value is copied into this page's cache and returned; with null, the
	 * earlier copy is returned. The null form is correct only after a call that passed the parent.
	 */
	private String getSerialiationCacheType(IPageCache parentpage) {
        IPageCache pc = this.getPageCache();
        if (parentpage != null) {
            String cacheType = parentpage.get(KEY_SERIALIZECACHETYPE);
            pc.put(KEY_SERIALIZECACHETYPE, cacheType);
            return cacheType;
        }
        return pc.get(KEY_SERIALIZECACHETYPE);
    }
	
	/**
	 * Same copy-then-read pattern as getSerialiationCacheType, for the group-number flag.
	 */
	private String getIsDisableGroupNo(IPageCache parentpage) {
		IPageCache pc = this.getPageCache();
		if (parentpage != null) {
			String cacheType = parentpage.get(KEY_ISDISABLEGROUPNO);
			pc.put(KEY_ISDISABLEGROUPNO, cacheType);
			return cacheType;
		}
		return pc.get(KEY_ISDISABLEGROUPNO);
	}
	
	/**
	 * 编辑分录时同步变更前分录的字段值
	 * @param currentRowIndex	当前行
	 * @param fieldName 字段名称
	 */
	private void updateChangeBeforeValue(int currentRowIndex, String fieldName) {
		// Does nothing when the group-number flag is on or the current row is not C. Otherwise the
		// first other B row with the same entrybomentryid gets the edited value. Example: row 4
		// (C, id 55) with entryrefno "R2" sets row 3 (B, id 55) to "R2".
		if(this.isDisableGroupNo()) return;
		
		String entryMode = (String)this.getModel().getValue(PROP_ENTRYMODE,currentRowIndex);
		if (!"C".equals(entryMode)) {
			return;
		}
		
		Long bomentryId = (Long)this.getModel().getValue(PROP_ENTRYBOMENTRYID, currentRowIndex);
		int rowCount = this.getModel().getEntryRowCount(PROP_ENTRY);
		for (int i = 0; i < rowCount; i++) {
			if(i == currentRowIndex) {
				continue;
			}
			String entryMode2 = (String)this.getModel().getValue(PROP_ENTRYMODE,i);
			if("B".equals(entryMode2)) {
				Long bomentryId2 = (Long)this.getModel().getValue(PROP_ENTRYBOMENTRYID, i);
				if(bomentryId2.equals(bomentryId)) {
					this.getModel().setValue(fieldName, this.getModel().getValue(fieldName, currentRowIndex), i);
					break;
				}
			}
		}
	}
	
	/**
	 * 是否替代件
	 * @param entryObj 
	 * @return
	 */
	private boolean isReplace(DynamicObject entryObj) {
		// The text comparison ignores case; a null value gives false.
		String entryisreplace = entryObj.getString(BOM_ENTRY_ISREPLACE);
		return "true".equalsIgnoreCase(entryisreplace);
	}
	
	/**
	 * 新增行
	 * @param entryObj 
	 * @return
	 */
	private boolean isAddMode(DynamicObject entryObj) {
		String entryMode = entryObj.getString(PROP_ENTRYMODE);
		return "A".equalsIgnoreCase(entryMode);
	}
	
	/**
	 * 失效
	 * @param entryObj 
	 * @return
	 */
	private boolean isDisableMode(DynamicObject entryObj) {
		String entryMode = entryObj.getString(PROP_ENTRYMODE);
		return "E".equalsIgnoreCase(entryMode);
	}
	
	/**
	 * 变更后
	 * @param entryObj 
	 * @return
	 */
	private boolean isAfterChangeMode(DynamicObject entryObj) {
		String entryMode = entryObj.getString(PROP_ENTRYMODE);
		return "C".equalsIgnoreCase(entryMode);
	}
	
	/**
	 * 变更前
	 * @param entryObj 
	 * @return
	 */
	private boolean isBeforeChangeMode(DynamicObject entryObj) {
		String entryMode = entryObj.getString(PROP_ENTRYMODE);
		return "B".equalsIgnoreCase(entryMode);
	}
	
	/**
	 * 获取替代方案的key
	 * @param entryObj 
	 * @return
	 */
	private String getEntryRepKeys(DynamicObject entryObj) {
		// A row without a plan gives the empty key "".
		DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
		if(entryreplaceplan==null){
			return "";
		}
		
		String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
		
		// Example: plan pk 1001 with no group gives "1001_".
		return entryreplaceplan.getPkValue()+"_"+(kd.bos.util.StringUtils.isEmpty(replaceGroupNo)?"":replaceGroupNo);
	}
	
	/**
	 * 获取变更后分录的 变更前分录
	 * @param afterEntry
	 * @return
	 */
	private DynamicObject getBeforeEntry(DynamicObject afterEntry){
		// Rows that are not C return null. Otherwise the first B row with an equal entrybomentryid
		// is returned.
		if(isAfterChangeMode(afterEntry)) {
			Long bomentryId = afterEntry.getLong(PROP_ENTRYBOMENTRYID);
			int rowCount = this.getModel().getEntryRowCount(PROP_ENTRY);
			for (int i = 0; i < rowCount; i++) {
				DynamicObject entryDO = this.getModel().getEntryRowEntity(PROP_ENTRY, i);
				if(isBeforeChangeMode(entryDO)) {
					Long bomentryId2 = entryDO.getLong(PROP_ENTRYBOMENTRYID);
					if(bomentryId2.equals(bomentryId)) {
						return entryDO;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * True for B, C and E rows, i.e. rows tied to an existing BOM entry by edit or disable.
	 */
	private boolean isEditOrDisable(DynamicObject rowentity) {
		return isBeforeChangeMode(rowentity) || isAfterChangeMode(rowentity) || isDisableMode(rowentity);
	}
	
	/**
	 * 获取bomid
	 * @return
	 */
	private Long getBomId() {
		// Requires the header bomid to hold digit text, since Long.parseLong accepts nothing else.
		return Long.parseLong((String)this.getModel().getValue("bomid"));
	}
	
	/**
	 * Builds the picker filter: entries of this BOM, excluding ids already on the page, whose
	 * invalid date is on or after the parent's valid date. The component disable button also
	 * limits the list to non-replacement entries whose group number is not yet on the page.
	 */
	private List<QFilter> genQFilterList(IDataModel dm, String keyItem){
		List<QFilter> qFilterList = new ArrayList<QFilter>(16);

		// 当前选中的bomId
		String bomid = MMCUtils.getDataModelStringData(dm, "bomid");
		// The header bomid must be digit text here as well.
		qFilterList.add(new QFilter("bomid", "=", Long.parseLong(bomid)));
		
		//组件分录默认值为entry 副产品分录为copentry
		String entryEntity = PROP_ENTRY;
		String oldEntryId = PROP_ENTRYBOMENTRYID;
		String entryinvaliddate = PROP_ENTRYINVALIDDATE;
		if(keyItem.equalsIgnoreCase(TBI_COPENTRYNEWEDIT) || keyItem.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)){
			entryEntity = PROP_COPENTRY;
			oldEntryId = "oldcopentryid";
			entryinvaliddate = "copentryinvaliddate";
		}
		
		// Only the component disable button adds the replacement filters.
		boolean isEntrydisplay = TBI_ENTRYNEWDISABLE.equalsIgnoreCase(keyItem);
		// 获取分录新的数据总行数
		DynamicObjectCollection entryDOC = dm.getEntryEntity(entryEntity);
		int entryDOCSize = entryDOC.size();
		
		Set<Long> ignoreMFTInfoPKSet = new HashSet<>(16);
		Set<String> existReplaceGroupNoSet = new HashSet<>(16);
		for (int index = 0; index < entryDOCSize; index++) {
			DynamicObject entryDO = entryDOC.get(index);
			Long entryBOMEntryPK = entryDO.getLong(oldEntryId);
			if (entryBOMEntryPK != null && !entryBOMEntryPK.equals(0L)) {
				ignoreMFTInfoPKSet.add(entryBOMEntryPK);
				if(isEntrydisplay) {
					DynamicObject entryreplaceplan = (DynamicObject) entryDO.get(BOM_ENTRY_PLAN);
					String replaceGroupNo = entryDO.getString(BOM_ENTRY_REPLACEGROUP);
					if(entryreplaceplan!=null && !kd.bos.util.StringUtils.isEmpty(replaceGroupNo)){
						existReplaceGroupNoSet.add(replaceGroupNo);
					}
				}
			}
		}
		// 排除已选中的行，禁止重复选择
		if (!MMCUtils.isEmptySet(ignoreMFTInfoPKSet)) {
			// Already-copied source ids are hidden so that no BOM entry is added twice.
			qFilterList.add(new QFilter("id", "not in", ignoreMFTInfoPKSet));
		}
		
		// ECO子页分录：编辑、失效
		Date validDate = (Date) getPentryPropertyValue("pentryvaliddate");
		if(validDate !=null){
			// Entries that expire before the change's valid date are not offered; without a valid
			// date this limit is dropped.
			qFilterList.add(new QFilter(entryinvaliddate, ">=", validDate));
		}
		if(isEntrydisplay){
			qFilterList.add(new QFilter(BOM_ENTRY_ISREPLACE,"=",Boolean.valueOf(false)));
			if(!MMCUtils.isEmptySet(existReplaceGroupNoSet)) {
				qFilterList.add(new QFilter(BOM_ENTRY_REPLACEGROUP,"not in",existReplaceGroupNoSet));
			}
		}
		
		return qFilterList;
	}
	
	/**
	 * 
	 * 功能描述: 新增分录时不复制的字段
	 *
	 * @return
	 */
	private Set<String> getNotUpdateEntryFieldSet(){
		// id and seq are not copied, so each new row keeps its own key and position.
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id"); // 主键
		fieldSet.add("seq"); // 分录序号
		return fieldSet;
	}

	/**
	 * These helpers map an entry key to the matching field name; any key other than copentry gets
	 * the component field.
	 */
	public String getEntryModeField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?PROP_COPENTRYMODE:PROP_ENTRYMODE;
	}
	
	public String getActtimeField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?"copacttime":"acttime";
	}
	
	
	/**
	 * 是否是副产品
	 * @param subEntryNumber
	 * @return
	 */
	public boolean isCopEntry(String subEntryNumber) {
		return PROP_COPENTRY.equals(subEntryNumber);
	}
	
	
	public String getEntryValidDateField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?"copentryvaliddate":"entryvaliddate";
	}
	public String getOldEntryIdField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?"oldcopentryid":"entrybomentryid";
	}
	
	/**
	 * Co-product rows use newcopentryid and component rows use bomentry.
	 */
	public String getNewEntryIdField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?"newcopentryid":"bomentry";
	}
	
	
	public String getEstimateStatusField(String subEntryNumber) {
		return isCopEntry(subEntryNumber)?"copestimatestatus":"estimatestatus";
	}
	
	//核心方法, 按选中的BOM分录新增ECO分录数据
	public void genEntryData(Set<Long> entryIdSet, String entryMode, String entryEntity) {
		// Loads the BOM via getBomId and walks its entry of the same key in BOM order, appending
		// one row for each id in entryIdSet. Every property except id and seq is copied, the old
		// and new ids are set to the source id, the action time comes from the parent and the
		// estimate status is "A". Ids that are not in that entry are ignored.
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		AbstractFormDataModel afdm = (dm instanceof AbstractFormDataModel) ? ((AbstractFormDataModel) dm) : null;
		if(afdm == null) {
			return;
		}
		// 获取分录控件状态
		AbstractGrid.GridState entryGS = getEntryGridState(entryEntity);
		// Without the target grid nothing is added.
		if (entryGS == null) {
			return;
		}
		
		Long bomId = getBomId();
		DynamicObject patentMFTBOM = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
		DynamicObjectCollection entryColl = patentMFTBOM.getDynamicObjectCollection(entryEntity);
		if (entryColl == null || entryColl.isEmpty()) {
			return;
		}
		
		Set<String> unIncludeFieldSet = this.getNotUpdateEntryFieldSet();
		DynamicObjectCollection ecoEntryColl = this.getModel().getEntryEntity(entryEntity);
		Date pentryvaliddate = (Date) getPentryPropertyValue(PROP_PENTRYVALIDDATE);
		String acttimeField = getActtimeField(entryEntity);
		String oldEntryIdField = getOldEntryIdField(entryEntity);
		String newEntryIdField = getNewEntryIdField(entryEntity);
		String entryModeField = getEntryModeField(entryEntity);
		String estimateStatusField = getEstimateStatusField(entryEntity);
		String validDateField = getEntryValidDateField(entryEntity);
		boolean isCopentry = isCopEntry(entryEntity);
		// One timestamp is shared by all rows of this call, and only component rows get it.
		Date transtartdate = new Date();
		for(DynamicObject entry : entryColl) {
			Long entryId = (Long) entry.getPkValue();
			if(!entryIdSet.contains(entryId)) {
				continue;
			}
			DynamicObject newEcoEntry = ecoEntryColl.addNew();
			EcoCommonHelper.putAllProperties(entry, newEcoEntry, unIncludeFieldSet);
			newEcoEntry.set(entryModeField, entryMode);
			newEcoEntry.set(oldEntryIdField, entryId);
			newEcoEntry.set(newEntryIdField, entryId);
			newEcoEntry.set(acttimeField, pentryvaliddate);
			newEcoEntry.set(estimateStatusField, "A");
			if(!isCopentry) {
				newEcoEntry.set("transtartdate", transtartdate);
			}
							
			// For mode C the first row becomes B and a C row follows with new id 0 and valid date
			// set from the parent. Example: ids 55 and 56 give B55, C55, B56, C56.
			if("C".equals(entryMode)) { //变更需要
				newEcoEntry.set(entryModeField, "B");
				//在变更前分录后增加一行变更后分录
				newEcoEntry = ecoEntryColl.addNew();
				EcoCommonHelper.putAllProperties(entry, newEcoEntry, unIncludeFieldSet);
				newEcoEntry.set(entryModeField, entryMode);
				newEcoEntry.set(oldEntryIdField, entryId);
				newEcoEntry.set(newEntryIdField, 0L);
				newEcoEntry.set(acttimeField, pentryvaliddate);
				newEcoEntry.set(estimateStatusField, "A");
				newEcoEntry.set(validDateField,pentryvaliddate);
			}
			
		}
		
		// The rows were added straight to the collection, so the entry cache and the grid are
		// refreshed explicitly.
		dm.updateEntryCache(ecoEntryColl);
		fv.updateView(entryEntity);
		
		// The new rows need the same ECO-type enable states as the existing ones.
		DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");
		if(isCopentry) {
			setCopEntryFiledEnable(ecoType);
		}else {
			setEntryFiledEnable(ecoType);
		}
	}
	
	/**
	 * Any field other than acttime maps to the co-product entry.
	 */
	private String getEntryByActtimeField(String fieldNumber) {
		return "acttime".equalsIgnoreCase(fieldNumber)?PROP_ENTRY:PROP_COPENTRY;
	}
	
	/**
	 * entrymode maps to the component entry and any other field to the co-product entry.
	 */
	private String getEntryByEntryModeField(String fieldNumber) {
		return PROP_ENTRYMODE.equalsIgnoreCase(fieldNumber)?PROP_ENTRY:PROP_COPENTRY;
	}
	/**
	 * Sets iscoproduct true as soon as any co-product row has a material. Otherwise it falls back
	 * to the stored BOM's flag when bomid is not empty, and to false.
	 */
	private void isCopProduct(IDataModel dm) {
		boolean isProduct = false;
		//判断分录
		DynamicObjectCollection copEntryCol = dm.getEntryEntity(PROP_COPENTRY);
		if(!copEntryCol.isEmpty()) {
			for (int i = 0; i < copEntryCol.size(); i++) {
				DynamicObject copEntryObj = copEntryCol.get(i);
				DynamicObject copEntryMaterial = copEntryObj.getDynamicObject("copentrymaterial");
				if(copEntryMaterial != null) {
					isProduct = true;
					break;
				}
			}
		}
		
		if(!isProduct) {
			String bomid = (String) dm.getValue("bomid");
			if(bomid != null && !("".equals(bomid))) {
				isProduct = isBomProductJoin(bomid);
			}
		}
		dm.setValue("iscoproduct", isProduct);
	}
	
	private boolean isBomProductJoin(String bomId) {
		// Requires bomid to be digit text; when no BOM matches, the result is false.
		DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "iscoproduct", new QFilter[] { new QFilter("id", "=", Long.parseLong(bomId)) });
		if (bom != null) {
			return bom.getBoolean("iscoproduct");
		}
		return false;
	}
	
	
}
