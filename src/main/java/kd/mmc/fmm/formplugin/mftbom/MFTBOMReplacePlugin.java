/*
 * Form plugin for manufacturing and engineering BOM forms that lets a user attach, reset and
 * remove material replacement plans on component rows. beforeDoOperation checks the selected rows
 * for each button and cancels with a tip at the first failing row. afterDoOperation either opens a
 * filtered list of matching replacement plans or strips a replacement group. closedCallBack takes
 * the chosen plan, marks the matching main rows with the plan id and a new group number, then
 * inserts substitute rows after the selection with a scaled numerator and denominator. Rows belong
 * to one group through the key "plan id_group number", and the isReduction and percent fields
 * carry state from the configuration read into the quantity calculations.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.bom.ext.ReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.common.util.MMCUtils;

public class MFTBOMReplacePlugin extends AbstractFormPlugin {
	/**
	 * Form ids: isEcoBom compares the open form's id with ECOBOM_FORM, and genBomEntryId builds
	 * the entry id sequence name from one of the two.
	 */
	public final static String MFTBOM_FORM = "pdm_mftbom";
	// 工程BOM
	public final static String ECOBOM_FORM = "pdm_ecobom";

	/**
	 * BOM_REPLACE_FORM is the replacement plan entity that is queried for plans and also names the
	 * sequence behind new group numbers; the add and reset keys come back as the action id in
	 * closedCallBack.
	 */
	public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";
	public static final String REPLACE_ADD = "btn_addreplace";
	public static final String REPLACE_DEL = "btn_delreplace";
	public static final String REPLACE_RESET = "btn_resetreplace";

	/**
	 * Key of the grid's own row delete; beforeDoOperation widens its selection so substitute rows
	 * are deleted together with their main row.
	 */
	public static final String BTN_DEL = "deleteentry";

	// 组件分录
	public static final String BOM_ENTRY = "entry";

	/**
	 * Field keys of the component entry; BOM_ENTRY_MOLE and BOM_ENTRY_DONE hold numerator and
	 * denominator, and BOM_ENTRY_PLAN, BOM_ENTRY_PLANMM and BOM_ENTRY_REPLACEGROUP together mark a
	 * row as a member of a replacement group.
	 */
	public static final String BOM_ENTRY_ENTRYTYPE = "entrytype";
	public static final String BOM_ENTRY_SEQ = "seq";
	// 组件物料编码
	public static final String BOM_ENTRY_MATERIALID = "entrymaterialid";
	public static final String BOM_ENTRY_MATERIALINFOID = "entrymaterial";
	public static final String BOM_ENTRY_VERSION = "entryversion";
	public static final String BOM_ENTRY_AUXPROPERTY = "entryauxproperty";
	public static final String BOM_ENTRY_MOLE = "entryqtynumerator";
	public static final String BOM_ENTRY_DONE = "entryqtydenominator";
	public static final String BOM_ENTRY_QTYTYPE = "entryqtytype";
	public static final String BOM_ENTRY_FIXSCRAP = "entryfixscrap";
	public static final String BOM_ENTRY_SCRAPRATE = "entryscraprate";
	public static final String BOM_ENTRY_LEADTIME = "entryleadtime";
	public static final String BOM_ENTRY_JUMPLEVEL = "entryisjumplevel";
	public static final String BOM_ENTRY_OWNTYPE = "entryownertype";
	public static final String BOM_ENTRY_REPLACEGROUP = "entryreplacegroup";
	public static final String BOM_ENTRY_ENTRYISREPLACE = "entryisreplace";
	public static final String BOM_ENTRY_PLAN = "entryreplaceplan";
	public static final String BOM_ENTRY_PLANMM = "entryisreplaceplanmm";

	public static final String BOM_REPLACE_ID = "id";

	// 替代单单据-主物料信息分录
	public static final String	BOM_REPLACE_MAINENTRY_MATERIAL		= "masterid";
	// 替代单单据-主物料信息分录
	public static final String	BOM_REPLACE_MAINENTRY_MATERIALINFO	= "material";

	/**
	 * Used both as aliases in queryMainPlan and as field names on the plans loaded in
	 * getShowParams, then read by validate, updateBomEntry, isEntryExist and addRepMaterial.
	 */
	public static final String BOM_REPLACE_MAINENTRY_BOMVERSION = "bomversion";
	public static final String BOM_REPLACE_MAINENTRY_AUXPTY = "auxpty";
	public static final String BOM_REPLACE_MAINENTRY_ISREPLACE = "isreplace";
	public static final String BOM_REPLACE_MAINENTRY_MOLE = "mole";
	public static final String BOM_REPLACE_MAINENTRY_DENO = "deno";

	// 替代单单据-替代物料信息分录
	public static final String	BOM_REPLACE_REPENTRY_REPMATERIAL	= "repmasterid";
	// 替代单单据-替代物料信息分录
	public static final String	BOM_REPLACE_REPENTRY_REPMATERIALINFO= "repmaterial";

	/**
	 * Aliases from queryRepPlan for the plan's replacement entry; addEntry copies these values
	 * onto each inserted substitute row.
	 */
	public static final String BOM_REPLACE_REPENTRY_REPBOMVERSION = "repbomversion";
	public static final String BOM_REPLACE_REPENTRY_REPAUXPTY = "repauxpty";
	public static final String BOM_REPLACE_REPENTRY_REPISREPLACE = "isrep";
	public static final String BOM_REPLACE_REPENTRY_REPMOLE = "repmole";
	public static final String BOM_REPLACE_REPENTRY_REPDENO = "repdeno";
	public static final String BOM_REPLACE_REPENTRY_REPQTYTYPE = "repqtytype";
	public static final String BOM_REPLACE_REPENTRY_REPFIXSCRAP = "repfixscrap";
	public static final String BOM_REPLACE_REPENTRY_REPSCRAPRATE = "repscraprate";

	private static final Log logger = LogFactory.getLog(MFTBOMReplacePlugin.class);

	/**
	 * Ratio that isEntryExist takes from the first matching row; getShowParams resets it to zero
	 * before each plan, so with quantity checking on, every later main entry of the same plan must
	 * give the same ratio.
	 */
	BigDecimal percent = BigDecimal.ZERO;
	/**
	 * Overwritten from configuration each time getRepConfigSet runs; when false, getMultiplyNumber
	 * and getCommomDivisor return one, so numerators and denominators are left unreduced.
	 */
	private boolean isReduction = true;
	/**
	 * Engineering BOM fields that addEntry copies from the main row onto every new substitute row,
	 * before it rewrites the dates and entrymode.
	 */
	private static final String[] ECOBOM_UPDATE_FIELDS = new String[] { "entrymode", "entrygroupno", "entryrefno",
			"acttime", "entryvaliddate", "entryinvaliddate" };

	/**
	 * 扩展替代及更新bom分录业务插件
	 */
	public static final String EXT_PLGUIN_NUMBER = "FMM_REPLACEPLAN_UPDATEBOM_EXT";

	/**
	 * Only the four keys below are checked; any other operation passes through untouched. Each
	 * check cancels the event and shows a tip at the first row that fails, so later rows are not
	 * examined.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = operate.getOperateKey();

		if (StringUtils.equals(key, BTN_DEL) || StringUtils.equals(key, REPLACE_ADD)
				|| StringUtils.equals(key, REPLACE_DEL) || StringUtils.equals(key, REPLACE_RESET)) {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			// 组件分录
			DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
			// Selected indexes are positions in entryCol, which every later lookup relies on.
			EntryGrid entryGrid = this.getControl(BOM_ENTRY);
			int[] index = entryGrid.getSelectRows();
			// Every handled key needs at least one selected row, and later code reads index[0]
			// without checking.
			if (index.length < 1) {
				e.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("请选择一条组件分录数据。", "MFTBOMReplacePlugin_35", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			boolean isEcoBom = isEcoBom();
			// 多选替代组集合，已选复选框-多选替代组验证
			Set<String> selMulRepKeys = new HashSet<>(16);
			// 本次删除的BOM行，用于删除替代时多选时，需要判断是否替代主料
			Set<Integer> delSet = new HashSet<>(16);

			// When isOpt holds, adding or resetting is limited to one selected row; getShowParams
			// also drops plans with more than one replacement row in that case.
			if (index.length > 1 && (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET))
					&& isOpt()) {
				e.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("BOM类型为组件选配且选项控制为单选，只允许选择一行分录进行替代处理。",
						"MFTBOMReplacePlugin_47", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			for (int i = 0; i < index.length; i++) {
				DynamicObject entryObj = entryCol.get(index[i]);
				String seq = entryObj.getString(BOM_ENTRY_SEQ);
				String entrytype = entryObj.getString(BOM_ENTRY_ENTRYTYPE);
				DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
				// Plain row delete: on an engineering BOM a row in mode C is blocked only when it
				// carries a plan, while any other row is blocked when it is a substitute. Rows
				// that pass are gathered in delSet for the selection widening after the loop.
				if (StringUtils.equals(key, BTN_DEL)) {
					if (isEcoBom && isAfterChange(entryObj)) {
						if (entryreplaceplan != null) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("第【%s】行存在替代方案，请通过【替代删除】实施删除。",
											"MFTBOMReplacePlugin_44", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}
					} else if (isReplace(entryObj)) { // 检查是否为替代件
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("第“%s”行是替代件，请通过“替代删除”实施删除。", "MFTBOMReplacePlugin_41",
										"mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}
					delSet.add(index[i]);
				}
				// Add and reset share these checks: rows of entry type B, rows without material,
				// jump-level rows and rows whose numerator or denominator is zero or negative are
				// rejected, and on an engineering BOM the row must also be in mode A or C. A zero
				// numerator would make the divisor of the ratio in isEntryExist zero.
				if (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET)) {
					if ("B".equals(entrytype)) {
						e.setCancel(true);
						view.showTipNotification(ResManager.loadKDString("选项类组件，不允许设置替代。",
								"MFTBOMReplacePlugin_50", "mmc-fmm-formplugin", new Object[0]));
						return;
					}
					DynamicObject material = (DynamicObject) entryObj.get(BOM_ENTRY_MATERIALID);
					if (material == null) {
						e.setCancel(true);
						view.showTipNotification(String.format(ResManager.loadKDString("组件分录：第“%s”行物料编码为空，不能实施替代。",
								"MFTBOMReplacePlugin_51", "mmc-fmm-formplugin", new Object[0]), seq));
						return;
					}
					// 是否跳层
					boolean isJumpLevel = entryObj.getBoolean(BOM_ENTRY_JUMPLEVEL);
					if (isJumpLevel) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("组件分录：第“%s”行已设置跳层，不允许进行替代。", "MFTBOMReplacePlugin_36",
										"mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}
					// 分子分母
					BigDecimal bomMole = entryObj.getBigDecimal(BOM_ENTRY_MOLE);
					BigDecimal bomDone = entryObj.getBigDecimal(BOM_ENTRY_DONE);
					if (bomMole.compareTo(BigDecimal.ZERO) <= 0 || bomDone.compareTo(BigDecimal.ZERO) <= 0) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("组件分录：第“%s”行分子或分母为0，不允许进行替代。", "MFTBOMReplacePlugin_49",
										"mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}

					// 新增替代
					if (StringUtils.equals(key, REPLACE_ADD)) {
						// Add requires a row with no plan yet; the two tips differ only in which
						// follow-up actions they name.
						if (entryreplaceplan != null) {
							e.setCancel(true);
							if (isEcoBom) {
								view.showTipNotification(String.format(
										ResManager.loadKDString("组件分录：第“%s”行已经进行了替代设置，请通过“替代删除”后重新实施。",
												"MFTBOMReplacePlugin_43", "mmc-fmm-formplugin", new Object[0]),
										seq));
							} else {
								view.showTipNotification(String.format(
										ResManager.loadKDString("组件分录：第“%s”行已经进行了替代设置，请通过“重新替代设置”或“替代删除”后重新实施。",
												"MFTBOMReplacePlugin_34", "mmc-fmm-formplugin", new Object[0]),
										seq));
							}
							return;
						}
					} else if (StringUtils.equals(key, REPLACE_RESET)) { // 重新替代
						if (entryreplaceplan == null) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("组件分录：第“%s”行没有进行替代(替代方案为空)，不能进行重新替代。",
											"MFTBOMReplacePlugin_32", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}
						// 检查是否为替代件
						if (isReplace(entryObj)) {
							e.setCancel(true);
							view.showTipNotification(String
									.format(ResManager.loadKDString("组件分录：第“%s”行是替代件，只允许选择主物料数据进行重新替代。",
											"MFTBOMReplacePlugin_38", "mmc-fmm-formplugin", new Object[0]), seq));
							return;
						}

						selMulRepKeys.add(getEntryRepKeys(entryObj));
						if (selMulRepKeys.size() > 1) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString(
											"组件分录：第“%s”行分录的替代组与其它分录的替代组不一致，请重新选择(每次只允许对一个替代组进行重新替代)。",
											"MFTBOMReplacePlugin_39", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}
					}

					// 新产品工程变更检查
					if (isEcoBom && !isAddOrAfterChange(entryObj)) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("组件分录：第“%s”行行标识不是“新增”或“变更后”，不能实施替代。",
										"MFTBOMReplacePlugin_20", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}
				}

				// Removing a replacement needs a plan on every selected row; the group, substitute
				// and before-change checks apply only to engineering BOM rows in mode C.
				if (StringUtils.equals(key, REPLACE_DEL)) {
					if (entryreplaceplan == null) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("组件分录：第“%s”行没有进行替代(替代方案为空)，不能进行替代删除。",
										"MFTBOMReplacePlugin_31", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}
					// 新产品工程变更检查
					if (isEcoBom()) {
						if (!isAddOrAfterChange(entryObj)) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("组件分录：第“%s”行行标识不是“新增”或“变更后”，不能进行替代删除。",
											"MFTBOMReplacePlugin_30", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}

						if (isAfterChange(entryObj)) {
							// 多选替代组验证
							selMulRepKeys.add(getEntryRepKeys(entryObj));
							if (selMulRepKeys.size() > 1) {
								e.setCancel(true);
								view.showTipNotification(String.format(
										ResManager.loadKDString(
												"组件分录：第“%s”行分录的替代组与其他分录的替代组不一致，请重新选择。每次只允许对一个替代组进行替代删除。",
												"MFTBOMReplacePlugin_42", "mmc-fmm-formplugin", new Object[0]),
										seq));
								return;
							}

							if (isReplace(entryObj)) { // 检查是否为替代件
								e.setCancel(true);
								view.showTipNotification(String.format(
										ResManager.loadKDString("组件分录：第“%s”行分录为替代件，不允许删除替代。",
												"MFTBOMReplacePlugin_46", "mmc-fmm-formplugin", new Object[0]),
										seq));
								return;
							}

							// 获取工程变更当前的修改前的行
							DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
							// Rejects removing the replacement from an after-change main row when
							// its before-change twin has the same plan and group and a substitute
							// row of that plan and group is still in the entry.
							String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
							if (beforeEntryObj != null && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN) != null
									&& beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP) != null
									&& beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN).getPkValue()
											.equals(entryreplaceplan.getPkValue())
									&& beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP).equals(replaceGroupNo)
									&& existReplaceEntry(entryObj)) {
								e.setCancel(true);
								view.showTipNotification(String.format(ResManager.loadKDString(
										"组件分录：第“%s”行分录为替代主料，但本变更单已存在相同替代方案的替代料数据，不允许进行替代删除。",
										"MFTBOMReplacePlugin_48", "mmc-fmm-formplugin", new Object[0]), seq));
								return;
							}
						}
					}
				}
			}

			// 删除替代时，多选时,查看删除物料有没有替代主料，有选替代主料，需要把替代件一起删除
			if (StringUtils.equals(key, BTN_DEL)) {
				// 参与替代的获取替代的分录行
				int[] delData = SetToInt(delSet);
				// Widens the selection before the platform deletes rows: getDelReplace returns the
				// seq of each substitute row in the selected rows' groups, and seq minus one is
				// taken as the position, so seq 5 becomes row 4. getDelReplace also clears the
				// plan fields of the main rows in those groups at this point.
				List<Integer> delIndexList = getDelReplace(delData, entryCol);
				for (Integer seq : delIndexList) {
					delSet.add(seq.intValue() - 1);
				}
				delData = SetToInt(delSet);
				// delData cannot be empty here, since every selected row either cancelled the
				// event or was added to delSet; its first index becomes the focused row.
				entryGrid.selectRows(delData, delData[0]);
			}
		}
	}

	/**
	 * For add and reset this only opens the plan list; the rows change later in closedCallBack,
	 * which receives the button key as action id.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// 组件分录
		DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
		FormOperate operate = (FormOperate) e.getSource();
		String key = operate.getOperateKey();
		EntryGrid entryGrid = this.getControl(BOM_ENTRY);
		int[] index = entryGrid.getSelectRows();
		// 新增替代&重新替代
		if (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET)) {
			// getShowParams returns either an id filter or a condition that never holds, so the
			// list shows only plans that fit the selection.
			List<QFilter> qFilters = getShowParams(index, entryCol, key);
			showBomList(qFilters, key);
		} else if (StringUtils.equals(key, REPLACE_DEL)) {
			// 工程BOM中变更后行的替代方案与变更前行一致时，不进行替代删除
			if (isEcoBom() && isAfterChangeAndReplacePlan(index, entryCol)) {
				// If the first selected after-change row keeps the same plan and group as its
				// before-change row, nothing is removed for the whole selection.
				return;
			}
			// delReplace returns true in every case, so the cache update and view refresh follow
			// every removal.
			if (delReplace(index, entryCol)) {
				this.getModel().updateEntryCache(entryCol);
				// 刷新分录显示
				getView().updateView();
			}
		}
	}

	/**
	 * 获取替代的分录行
	 * 
	 * @param index
	 * @param entryCol
	 * @return
	 */
	public List<Integer> getDelReplace(int[] index, DynamicObjectCollection entryCol) {
		// 备选删除分录
		List<Integer> retList = new ArrayList<>(16);
		// 选中的分录复选框-多选替代组集合
		Set<String> repSet = new HashSet<>(16);
		// The first pass collects group keys of the selected rows that have a plan. The second
		// pass scans every row: substitutes in those groups are returned by seq, while main rows
		// in them have plan, flag and group cleared right away.
		for (int i = 0; i < index.length; i++) {
			DynamicObject entryObj = entryCol.get(index[i]);
			DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
			if (entryreplaceplan != null) {
				String replaceKeys = getEntryRepKeys(entryObj);
				repSet.add(replaceKeys);
			}

		}

		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
			if (entryreplaceplan != null) {
				String replaceKeys = getEntryRepKeys(entryObj);
				if (repSet.contains(replaceKeys)) {
					if (isReplace(entryObj)) { // 检查是否为替代件
						// The seq is returned, not the position; the caller subtracts one.
						retList.add(entryObj.getInt(BOM_ENTRY_SEQ));
					} else {
						entryObj.set(BOM_ENTRY_PLAN, null);
						entryObj.set(BOM_ENTRY_PLANMM, null);
						entryObj.set(BOM_ENTRY_REPLACEGROUP, "");
					}
				}
			}
		}
		return retList;
	}

	/**
	 * 检查是否为替代件
	 * 
	 * @param entryObj
	 */
	private boolean isReplace(DynamicObject entryObj) {
		// The flag is read as a string and compared with "true" ignoring case, so a null or any
		// other value counts as a main row.
		String entryisreplace = entryObj.getString(BOM_ENTRY_ENTRYISREPLACE);
		return "true".equalsIgnoreCase(entryisreplace);
	}

	/**
	 * 检查是否存在相同替代方案和替代组的替代件分录
	 * 
	 * @param entryObj
	 */
	private boolean existReplaceEntry(DynamicObject entryObj) {
		// Compares plan primary keys and group numbers across the whole entry, not only the
		// selection; a row without a plan gives false at once.
		DynamicObject replacePlan = entryObj.getDynamicObject(BOM_ENTRY_PLAN);
		String replaceGroup = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
		if (replacePlan == null) {
			return false;
		}

		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject bomEntryObj = entryCol.get(i);
			DynamicObject replacePlan2 = bomEntryObj.getDynamicObject(BOM_ENTRY_PLAN);
			String replaceGroup2 = bomEntryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (replacePlan2 != null && replacePlan2.getPkValue().equals(replacePlan.getPkValue())
					&& replaceGroup.equals(replaceGroup2) && isReplace(bomEntryObj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 替代删除
	 * 
	 * @param index
	 * @param entryCol
	 * @return
	 */
	public boolean delReplace(int[] index, DynamicObjectCollection entryCol) {
		// Group keys come from the selected rows only, but delReplaceByKeys then acts on every row
		// of those groups.
		Set<String> repSet = getSelectReplaceNo(index, entryCol);
		return delReplaceByKeys(repSet, entryCol);
	}

	/**
	 * 替代删除
	 * 
	 * @param repSet
	 * @param entryCol
	 * @return
	 */
	private boolean delReplaceByKeys(Set<String> repSet, DynamicObjectCollection entryCol) {
		// Substitute rows are removed from the collection only after updateBomEntryForDel has
		// finished its index-based scan, so that scan never sees rows shift.
		List<DynamicObject> retList = updateBomEntryForDel(repSet, entryCol);
		if (!retList.isEmpty()) {
			for (int m = 0; m < retList.size(); m++) {
				DynamicObject empObj = retList.get(m);
				entryCol.remove(empObj);
			}
		}
		return true;
	}

	/**
	 * 获取选中的替代方案组和替代号
	 * 
	 * @param index
	 * @param entryCol
	 * @return
	 */
	private Set<String> getSelectReplaceNo(int[] index, DynamicObjectCollection entryCol) {
		// 选中的分录复选框-多选替代组集合
		Set<String> repSet = new HashSet<>(16);
		// Rows without a plan add nothing, so a selection of only such rows yields an empty set
		// and no row changes.
		for (int i = 0; i < index.length; i++) {
			DynamicObject entryObj = entryCol.get(index[i]);
			DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
			if (entryreplaceplan != null) {
				repSet.add(getEntryRepKeys(entryObj));
			}
		}
		return repSet;
	}

	/**
	 * 替代删除时，清除主料分录的替代信息，并返回需要删除的替代件分录
	 * 
	 * @param repSet
	 * @param entryCol
	 * @return
	 */
	public List<DynamicObject> updateBomEntryForDel(Set<String> repSet, DynamicObjectCollection entryCol) {
		// Same scan as getDelReplace, except that on an engineering BOM rows not in mode A or C
		// are skipped, so before-change rows keep their plan.
		List<DynamicObject> list = new ArrayList<>();
		boolean isEcoBom = isEcoBom();
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			if (isEcoBom && !isAddOrAfterChange(entryObj)) {
				continue;
			}
			DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
			if (entryreplaceplan == null) {
				continue;
			}
			// Group key match covers both the plan id and the group number, so another group of
			// the same plan is left alone.
			if (repSet.contains(getEntryRepKeys(entryObj))) {
				if (isReplace(entryObj)) { // 检查是否为替代件
					list.add(entryObj);
				} else {
					entryObj.set(BOM_ENTRY_PLAN, null);
					entryObj.set(BOM_ENTRY_PLANMM, null);
					entryObj.set(BOM_ENTRY_REPLACEGROUP, "");
				}
			}
		}
		return list;
	}

	/**
	 * Builds the plan list filter in two stages: a query narrows plans by the first selected row's
	 * material, optional version and auxiliary property, organisation, status and enable flag;
	 * each candidate is then loaded and kept only if its main entry count equals the expected
	 * count and every main entry matches a row through isEntryExist.
	 */
	private List<QFilter> getShowParams(int index[], DynamicObjectCollection entryCol, String opKey) {
		// Read first, as it also refreshes isReduction.
		Map<String, Boolean> configMap = getRepConfigSet();
		boolean isNeedVer = configMap.get("isNeedVer").booleanValue();
		boolean isNeedAuxp = configMap.get("isNeedAuxp").booleanValue();
		boolean isNeedNum = configMap.get("isNeedNum").booleanValue();

		List<QFilter> qFilters = new ArrayList<>(16);

		// 物料
		DynamicObject entryObj = entryCol.get(index[0]);
		// Only the first selected row drives the query filter; the other rows are compared later
		// through isEntryExist. Zero stands in for a missing material, version or auxiliary
		// property.
		DynamicObject entrymaterialObj = (DynamicObject) entryObj.get(BOM_ENTRY_MATERIALID);
		long entrymaterialId;
		if (entrymaterialObj != null) {
			entrymaterialId = entrymaterialObj.getLong("id");
		} else {
			entrymaterialId = 0;
		}
		QFilter materialId = new QFilter("mainmaterentry.material.masterid", "=", entrymaterialId);
		// 版本
		DynamicObject verObj = (DynamicObject) entryObj.get(BOM_ENTRY_VERSION);
		long entryversion;
		if (verObj != null) {
			entryversion = verObj.getLong("id");
		} else {
			entryversion = 0;
		}
		QFilter version = new QFilter("mainmaterentry.bomversion", "=", entryversion);
		// 辅助属性
		DynamicObject auxpro = (DynamicObject) entryObj.get(BOM_ENTRY_AUXPROPERTY);
		long auxpty = auxpro == null ? 0 : ((Long) auxpro.getPkValue()).longValue();
		QFilter auxproperty = new QFilter("mainmaterentry.auxpty", "=", auxpty);

		// Version and auxiliary conditions are added only when configuration asks for them, the
		// same switches isEntryExist uses later.
		QFilter rowFilter = materialId;

		if (isNeedVer) {
			rowFilter = rowFilter.and(version);
		}
		if (isNeedAuxp) {
			rowFilter = rowFilter.and(auxproperty);
		}
		qFilters.add(rowFilter);
		// 创建组织
		DynamicObject orgObj = (DynamicObject) this.getView().getModel().getValue("createorg");
		// Restricts plans to those visible to the BOM's create organisation; orgObj must be set on
		// the header.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", (Long) orgObj.getPkValue());
		qFilters.add(orgFilter);
		// 单据状态
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		qFilters.add(status);
		qFilters.add(enable);
		// The query also selects a replacement entry id, so each plan comes back once per
		// replacement entry row.
		DynamicObjectCollection planCol = QueryServiceHelper.query(BOM_REPLACE_FORM, "id,repmaterentry.id entryid",
				qFilters.toArray(new QFilter[qFilters.size()]));
		// 单据
		Set<Long> set = new HashSet<>(64);
		// 组件选配时排除的单据
		Set<Long> optSet = new HashSet<>(64);
		// A plan id seen a second time has two or more replacement rows; when isOpt holds such
		// plans go to optSet and are removed from the candidates.
		for (int i = 0; i < planCol.size(); i++) {
			DynamicObject planObj = planCol.get(i);

			long pkId = planObj.getLong("id");
			if (!set.add(pkId)) {
				if (isOpt()) {
					optSet.add(pkId);
				}
			}
		}

		if (!optSet.isEmpty()) {
			set.removeAll(optSet);
		}

		// Full plans are loaded with their main entries so each main entry can be compared with
		// the BOM rows.
		String fields = "mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.auxpty,mainmaterentry.mole,mainmaterentry.deno";
		DynamicObject[] planArrayObj = BusinessDataServiceHelper.load(BOM_REPLACE_FORM, fields,
				new QFilter[] { new QFilter("id", "in", set) });
		Set<Long> retIdSet = new HashSet<>(100);

		// Expected main entry count: for reset it is the number of main rows in the first selected
		// row's group, for add the number of selected rows; adding on three rows keeps only plans
		// with exactly three main entries.
		int replaceMMSize = -1;
		if (StringUtils.equals(opKey, REPLACE_RESET)) {
			replaceMMSize = getReplaceNoSize();
		} else {
			replaceMMSize = index.length;
		}

		for (int i = 0; i < planArrayObj.length; i++) {
			DynamicObject planObj = planArrayObj[i];
			DynamicObjectCollection repMainCol = planObj.getDynamicObjectCollection("mainmaterentry");
			if (repMainCol.size() == replaceMMSize) {
				boolean isAdapt = false;
				// percent is reset per plan because isEntryExist keeps the first ratio found and
				// compares every later main entry of the same plan with it.
				percent = new BigDecimal(0);
				for (int j = 0; j < repMainCol.size(); j++) {
					DynamicObject repMainObj = repMainCol.get(j);
					isAdapt = isEntryExist(repMainObj, isNeedVer, isNeedAuxp, isNeedNum, opKey);
					// The first main entry without a match rejects the whole plan.
					if (!isAdapt) {
						break;
					}
				}
				if (isAdapt) {
					retIdSet.add(Long.parseLong(planObj.getPkValue().toString()));
				}
			}
		}

		List<QFilter> retQFilters = new ArrayList<>();

		if (!retIdSet.isEmpty()) {
			QFilter retQFilter = new QFilter("id", "in", retIdSet);
			retQFilters.add(retQFilter);
		} else {
			// A 1 != 1 condition keeps the list empty, rather than unfiltered, when no plan fits.
			QFilter retQFilter = new QFilter("1", "!=", 1);
			retQFilters.add(retQFilter);
		}
		return retQFilters;
	}

	/**
	 * 判断此替代方案主物料在BOM分录数据中是否存在
	 * 
	 * @param repMainObj
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @param isNeedNum
	 * @return
	 */
	public boolean isEntryExist(DynamicObject repMainObj, boolean isNeedVer, boolean isNeedAuxp, boolean isNeedNum,
			String opKey) {
		// Rereads the grid selection and entry rows itself. The loop returns at the first row
		// matching material, version and auxiliary property, so with quantity checking on, only
		// that row's ratio decides the answer.
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);

		// 选择物料
		EntryGrid entryGrid = this.getControl(BOM_ENTRY);
		int[] index = entryGrid.getSelectRows();

		DynamicObject repMainMatObj = (DynamicObject) repMainObj.get(BOM_REPLACE_MAINENTRY_MATERIALINFO);
		DynamicObject repMainVerObj = (DynamicObject) repMainObj.get(BOM_REPLACE_MAINENTRY_BOMVERSION);
		BigDecimal mole = repMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_MOLE);
		BigDecimal deno = repMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_DENO);

		long repMainMatId;
		if (repMainMatObj != null) {
			// The plan holds a material info object; its masterid is what gets compared with the
			// BOM row's material id.
			DynamicObject matObj = (DynamicObject) repMainMatObj.get("masterid");
			repMainMatId = matObj.getLong("id");
		} else {
			repMainMatId = 0;
		}
		long repMainVerId;
		if (repMainVerObj != null) {
			repMainVerId = repMainVerObj.getLong("id");
		} else {
			repMainVerId = 0;
		}
		DynamicObject repMainAuxptyObj = repMainObj.getDynamicObject(BOM_REPLACE_MAINENTRY_AUXPTY);
		long repMainAuxpty = repMainAuxptyObj == null ? 0 : ((Long) repMainAuxptyObj.getPkValue()).longValue();

		boolean isEcoBom = isEcoBom();
		// 新增替代时比对所选行，重新替代时比对所选行所在替代组的主料行
		Set<Integer> selectSeqSet = IntToSet(index);
		DynamicObject firstBomEntry = entryCol.get(index[0]);
		String repKeys = getEntryRepKeys(firstBomEntry);

		for (int i = 0; i < entryCol.size(); i++) {
			// 比较所选的主物料是否在bom分录中存在,分子分母和替代保持一致
			DynamicObject bomEntryObj = entryCol.get(i);
			// For add only selected positions are compared; for reset every main row sharing the
			// first selected row's group key is compared, selected or not.
			if (StringUtils.equals(opKey, REPLACE_ADD) ? !selectSeqSet.contains(i) // 新增替代，只比对所选的行
					: !(!isReplace(bomEntryObj) && repKeys.equals(getEntryRepKeys(bomEntryObj)))) { // 重新替代时，只比对同一个替代组中的主料行
				continue;
			}

			DynamicObject entryMatObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
			if (entryMatObj == null) {
				continue;
			}
			long entryMatId = entryMatObj.getLong("id");
			if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
				continue;
			}

			DynamicObject entryVerObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
			long entryVerId;
			if (entryVerObj != null) {
				entryVerId = entryVerObj.getLong("id");
			} else {
				entryVerId = 0;
			}
			DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
			BigDecimal bomMole = bomEntryObj.getBigDecimal(BOM_ENTRY_MOLE);
			BigDecimal bomDone = bomEntryObj.getBigDecimal(BOM_ENTRY_DONE);

			long entryauxproperty = auxproObj == null ? 0 : ((Long) auxproObj.getPkValue()).longValue();

			boolean verFlag = false;
			// verFlag is true when version checking is off or both ids are equal; verAuxp follows
			// the same rule for the auxiliary property, with zero used for an empty value on
			// either side.
			if (isNeedVer && !(isNeedVer && (repMainVerId == entryVerId))) {
				verFlag = false;
			} else {
				verFlag = true;
			}

			boolean verAuxp = false;
			if (isNeedAuxp && !(isNeedAuxp && (repMainAuxpty == entryauxproperty))) {
				verAuxp = false;
			} else {
				verAuxp = true;
			}

			if (!(repMainMatId == entryMatId && verFlag && verAuxp)) {
				continue;
			}
			// 分子/分母比例=所选的替代方案主物料分子/分母比例/组件分录中的物料分子/分母比例
			BigDecimal tmpPercent = MMCUtils.multiplyAndDivide(mole, bomDone, MMCUtils.multiply(deno, bomMole));
			// tmpPercent is plan numerator times row denominator over plan denominator times row
			// numerator; plan 2/1 against row 1/1 gives 2. It is stored while percent is still
			// zero, so a plan with 2/1 and 4/1 fits rows 1/1 and 2/1, both giving 2, but not rows
			// 1/1 and 1/1.
			if (percent.compareTo(BigDecimal.ZERO) == 0) {
				percent = tmpPercent;
			}
			if (!isNeedNum) {
				return true;
			} else {
				if (percent.compareTo(tmpPercent) == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 弹出替代方案
	 * 
	 * @param qFilters
	 * @param key
	 */
	public void showBomList(List<QFilter> qFilters, String key) {
		// The close callback carries the button key as action id, which is how closedCallBack
		// tells add from reset.
		ListShowParameter showParams = ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, false);
		ListFilterParameter filterParam = showParams.getListFilterParameter();
		filterParam.setQFilters(qFilters);
		CloseCallBack callBack = new CloseCallBack(this, key);
		showParams.setCloseCallBack(callBack);
		this.getView().showForm(showParams);
	}

	/**
	 * Counts main rows, selected or not, whose group key equals the first selected row's;
	 * getShowParams uses it as the required main entry count for a reset.
	 */
	public int getReplaceNoSize() {
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
		// 选择物料
		EntryGrid entryGrid = this.getControl(BOM_ENTRY);
		int[] index = entryGrid.getSelectRows();

		DynamicObject firstBomEntry = entryCol.get(index[0]);
		String repKeys = getEntryRepKeys(firstBomEntry);
		int size = 0;
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject bomEntryObj = entryCol.get(i);
			if (!isReplace(bomEntryObj) && repKeys.equals(getEntryRepKeys(bomEntryObj))) {
				size++;
			}
		}
		return size;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Null return data means the list closed without a choice.
		ListSelectedRowCollection retCol = (ListSelectedRowCollection) e.getReturnData();
		if (retCol == null) {
			return;
		}

		String actID = e.getActionId();
		if (StringUtils.isEmpty(actID)) {
			return;
		}

		// Configuration is read before any quantity work, so isReduction reflects the current
		// settings.
		Map<String, Boolean> configMap = getRepConfigSet();
		boolean isNeedVer = configMap.get("isNeedVer").booleanValue();
		boolean isNeedAuxp = configMap.get("isNeedAuxp").booleanValue();
		boolean isCalculate = configMap.get("isCalculate").booleanValue();
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// 点击确定 点物料替代方案对话框
		if ("btn_addreplace".equalsIgnoreCase(actID) || "btn_resetreplace".equalsIgnoreCase(actID)) {
			Set<Long> replaceIds = new HashSet<>(retCol.size());
			Long pkId = 0L;
			// All chosen ids go into replaceIds; pkId ends as the last one, and only that plan is
			// passed to checkReplacePlanData.
			for (int i = 0; i < retCol.size(); i++) {
				ListSelectedRow row = retCol.get(i);
				pkId = Long.parseLong(row.getPrimaryKeyValue().toString());
				replaceIds.add(pkId);
			}
			// 检查替代方案信息的正确性
			if (!checkReplacePlanData(pkId)) {
				return;
			}

			// Main and replacement entries of every chosen plan come back as flat rows; validate
			// must pass before any row is changed.
			DynamicObjectCollection mainPlanCol = queryMainPlan(replaceIds);
			DynamicObjectCollection repPlanCol = queryRepPlan(replaceIds);
			if (!validate(mainPlanCol, isNeedVer, isNeedAuxp)) {
				return;
			}

			DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
			EntryGrid entryGrid = this.getControl(BOM_ENTRY);
			int[] index = entryGrid.getSelectRows();
			// Ids of the selected rows are captured, generating ids for new rows, so the same rows
			// can be reselected after inserts shift positions.
			Set<Long> selIdSet = getSelectEntryIdSet(index, REPLACE_ADD);

			// Reset records every row of the selected group by id, removes the group (substitutes
			// deleted, main rows cleared) and rebuilds the selection from those ids, so index and
			// the grid now point at the surviving main rows at their new positions.
			if ("btn_resetreplace".equalsIgnoreCase(actID)) {
				Set<Long> selGroupIdSet = getSelectEntryIdSet(index, actID);
				// 重新替代，删除已选择行，进行设置替代件
				if (!delReplace(index, entryCol)) {
					return;
				}
				this.getModel().updateEntryCache(entryCol);
				this.getView().updateView(BOM_ENTRY);

				index = setSelectEntryIdSet(selGroupIdSet);
			}

			// 设置分录的行号
			setSeq();

			// setSeq above first renumbers seq to position plus one, because updateBomEntry writes
			// to row seq minus one and a reset has just removed rows. The group number returned
			// here is what addRepMaterial uses to find the main row of the new group.
			String replaceGroupNo = updateBomEntry(mainPlanCol, isNeedVer, isNeedAuxp, index); // 设置替代标记
			addRepMaterial(mainPlanCol, repPlanCol, isCalculate, isNeedVer, isNeedAuxp, replaceGroupNo);

			// New rows and values go into the cache, then the original selection is restored by
			// id.
			model.updateCache();
			this.getView().updateView();
			setSelectEntryIdSet(selIdSet);
		}
	}

	/**
	 * Marks each selected row that matches a main entry of the chosen plans with the plan id, that
	 * entry's isreplace flag and one group number. The group number is generated once, from the
	 * first matching row, and shared by every later match; the method returns it, or an empty
	 * string when nothing matched.
	 */
	public String updateBomEntry(DynamicObjectCollection mainPlanCol, boolean isNeedVer, boolean isNeedAuxp,
			int index[]) {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
		boolean isEcoBom = isEcoBom();
		String replaceGroup = "";
		for (int i = 0; i < mainPlanCol.size(); i++) {
			DynamicObject mainObj = mainPlanCol.get(i);
			long materialId = mainObj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
			long version = mainObj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
			long auxpty = mainObj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
			String isReplace = mainObj.getString(BOM_REPLACE_MAINENTRY_ISREPLACE);
			long id = mainObj.getLong(BOM_REPLACE_ID);
			for (int j = 0; j < index.length; j++) {
				// 组件分录
				DynamicObject bomEntryObj = entryCol.get(index[j]);

				if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
					continue;
				}

				DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
				long entrymaterialId = entrymaterialObj == null ? -1 : entrymaterialObj.getLong("id");
				DynamicObject verObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
				long entryversion;
				if (verObj != null) {
					entryversion = verObj.getLong("id");
				} else {
					entryversion = 0;
				}
				DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
				long entryauxproperty = auxproObj == null ? 0 : ((Long) auxproObj.getPkValue()).longValue();
				boolean verFlag = false;
				if (isNeedVer && !(isNeedVer && (version == entryversion))) {
					verFlag = false;
				} else {
					verFlag = true;
				}

				boolean verAuxp = false;
				if (isNeedAuxp && !(isNeedAuxp && (auxpty == entryauxproperty))) {
					verAuxp = false;
				} else {
					verAuxp = true;
				}
				// The row position comes from seq, which setSeq has just aligned with positions;
				// rows with seq zero or below fail the rowIndex check.
				int rowIndex = bomEntryObj.getInt(BOM_ENTRY_SEQ) - 1;
				if (materialId == entrymaterialId && verFlag && verAuxp && rowIndex >= 0) {
					if (kd.bos.util.StringUtils.isEmpty(replaceGroup)) {
						replaceGroup = getReplaceGroup(bomEntryObj);
					}
					model.setValue("entryreplaceplan", Long.valueOf(id), rowIndex);
					model.setValue(BOM_ENTRY_PLANMM, isReplace, rowIndex);
					model.setValue("entryreplacegroup", replaceGroup, rowIndex);
				}
			}
		}
		return replaceGroup;
	}

	/**
	 * A fresh long id from the plan entity's sequence, an underscore and the row's seq, so for a
	 * row with seq 3 the number ends in "_3"; afterCopyData uses it as well.
	 */
	public String getReplaceGroup(DynamicObject bomEntry) {
		return ORM.create().genLongId(BOM_REPLACE_FORM) + "_" + bomEntry.get(BOM_ENTRY_SEQ);
	}

	/**
	 * Inserts the substitute rows for one group. It takes the plan's main entry flagged isreplace
	 * and the replacement entries flagged isrep, finds the BOM row of the group that matches the
	 * main entry, then walks priorities in first-seen order, adding one row per replacement entry
	 * of that priority with a numerator and denominator scaled from the BOM row. A missing main
	 * entry or BOM row throws a business exception.
	 */
	public void addRepMaterial(DynamicObjectCollection mainPlanCol, DynamicObjectCollection repPlanCol,
			boolean isCalculate, boolean isNeedVer, boolean isNeedAuxp, String replaceGroupNo) {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		DynamicObject mainMainObj = null;
		// 获取主物料替代方案分录
		for (int i = 0; i < mainPlanCol.size(); i++) {
			DynamicObject mainObj = mainPlanCol.get(i);
			String isReplace = mainObj.getString(BOM_REPLACE_MAINENTRY_ISREPLACE);
			// Only the first main entry with isreplace true is used; its material, version,
			// auxiliary property and ratio drive the scaling.
			if ("true".equals(isReplace)) {
				mainMainObj = mainObj;
				break;
			}
		}
		// 校验替代方案主物料的替代主料是否存在
		if (mainMainObj == null) {
			throw new KDBizException(
					ResManager.loadKDString("选择的替代方案主物料没有替代主料。", "MFTBOMReplacePlugin_26", "mmc-fmm-formplugin", new Object[0]));
		}

		long materialId = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
		long version = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
		long auxpty = mainMainObj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
		BigDecimal mole = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_MOLE);
		BigDecimal deno = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_DENO);
		// 获取替代方案替代物料信息
		Set<Object> matInfoSet = new HashSet<>(repPlanCol.size());
		// 替代原物料
		Map<String, DynamicObject> repMainObjMap = new LinkedHashMap<String, DynamicObject>();
		// Material info ids of all replacement entries are collected for one cached load; entries
		// with isrep true are indexed by reppriority, a later one with the same priority replacing
		// the earlier one.
		for (int i = 0; i < repPlanCol.size(); i++) {
			DynamicObject repObj = repPlanCol.get(i);
			matInfoSet.add(Long.valueOf(repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO)));

			String isReplace = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
			if ("true".equals(isReplace)) {
				String reppriority = repObj.getString("reppriority");
				repMainObjMap.put(reppriority, repObj);
			}
		}
		if (repMainObjMap.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("选择的替代方案中，替代物料没有替代主料。", "MFTBOMReplacePlugin_27", "mmc-fmm-formplugin", new Object[0]));
		}

		Map<Long, DynamicObject> matInfoMap = initMat(matInfoSet);
		DynamicObject bomEnrtyMainObj = null; // 主物料分录
		DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
		boolean isEcoBom = isEcoBom();
		int mainIndex = 0;
		// The BOM main row is the first row of the new group (in mode A or C on an engineering
		// BOM) that matches the main entry's material and the enabled version and auxiliary
		// checks; its position becomes mainIndex.
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject bomEntryObj = entryCol.get(i);
			if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {
				continue;
			}

			String curReplaceGroupNo = bomEntryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (curReplaceGroupNo == null || !curReplaceGroupNo.equalsIgnoreCase(replaceGroupNo)) {
				continue;
			}
			// 获取替代主物料分录，便于替代物料获取除物料编码外的其他字段值
			DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_MATERIALID);
			long entrymaterialId = entrymaterialObj == null ? -1 : entrymaterialObj.getLong("id");
			DynamicObject verObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_VERSION);
			long entryversion;
			if (verObj != null) {
				entryversion = verObj.getLong("id");
			} else {
				entryversion = 0;
			}
			DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(BOM_ENTRY_AUXPROPERTY);
			long entryauxproperty = auxproObj == null ? 0 : ((Long) auxproObj.getPkValue()).longValue();
			boolean verFlag = false;
			if (isNeedVer && !(isNeedVer && (version == entryversion))) {
				verFlag = false;
			} else {
				verFlag = true;
			}

			boolean verAuxp = false;
			if (isNeedAuxp && !(isNeedAuxp && (auxpty == entryauxproperty))) {
				verAuxp = false;
			} else {
				verAuxp = true;
			}

			if (materialId == entrymaterialId && verFlag && verAuxp) {
				bomEnrtyMainObj = bomEntryObj;
				mainIndex = i;
				break;
			}
		}
		if (bomEnrtyMainObj == null) {
			throw new KDBizException(
					ResManager.loadKDString("选择的替代方案，主物料在BOM组件分录中不存在。", "MFTBOMReplacePlugin_28", "mmc-fmm-formplugin",
							new Object[0]));
		}
		if (bomEnrtyMainObj.getString(BOM_ENTRY_REPLACEGROUP) == null
				|| "".equals(bomEnrtyMainObj.getString(BOM_ENTRY_REPLACEGROUP))) {
			throw new KDBizException(ResManager.loadKDString("主物料在BOM组件分录中不存在替代组号。", "MFTBOMReplacePlugin_45",
					"mmc-fmm-formplugin", new Object[0]));
		}

		BigDecimal bomMole = bomEnrtyMainObj.getBigDecimal(BOM_ENTRY_MOLE);
		BigDecimal bomDone = bomEnrtyMainObj.getBigDecimal(BOM_ENTRY_DONE);

		Iterator<Map.Entry<String, DynamicObject>> iterator = repMainObjMap.entrySet().iterator();
		// no counts the inserted rows over all priorities, so each new row lands one position
		// after the previous one.
		int no = 0;
		// 添加替代物料成功的行号
		Set<Integer> addRepMaterialEntryRowSet = new HashSet<>(16);

		// The configured class plugin is created once here and, when present, is used instead of
		// the extension proxy in afterAddBomEntry.
		Object extPluginObject = getExtPlugin();
		PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin = genExtPluginxy();
		while (iterator.hasNext()) {
			Map.Entry<String, DynamicObject> entryMap = iterator.next();
			String key = entryMap.getKey();
			// 替代方案中替代原物料信息
			DynamicObject repMainObj = entryMap.getValue();
			BigDecimal repMainmole = repMainObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
			BigDecimal repMaindeno = repMainObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);

			// entryMainId identifies the priority's main replacement row, so the loop can tell it
			// from the other rows of the same priority.
			long entryMainId = repMainObj.getLong("entryId");
			// 替代原物料分子 = 替代原物料在替代方案中分子*主物料在BOM分录中分子*替代方案主物料分母
			BigDecimal newMainMole = MMCUtils.multiply(MMCUtils.multiply(repMainmole, bomMole), deno);
			// 替代原物料分母 = 替代原物料在替代方案中分母*主物料在BOM分录中分母*替代方案主物料分子
			BigDecimal newMainDone = MMCUtils.multiply(MMCUtils.multiply(repMaindeno, bomDone), mole);
			// Scaling example: plan main 1/2, BOM main row 3/1 and priority main row 1/1 give
			// 1×3×2 = 6 over 1×1×1 = 1, so the priority main row becomes 6/1.
			for (int i = 0; i < repPlanCol.size(); i++) {
				DynamicObject repObj = repPlanCol.get(i);
				String reppriority = repObj.getString("reppriority");
				long entryId = repObj.getLong("entryId");
				if (key == null || !key.equals(reppriority)) {
					continue;
				}
				long repmaterialInfoId = repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO);
				DynamicObject material = matInfoMap.get(Long.valueOf(repmaterialInfoId));

				String isrep = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
				BigDecimal repmole;
				BigDecimal repdeno;

				int addRow = -1;
				// 添加主料
				if ("true".equals(isrep) && entryMainId == entryId) {

					// 将分子/分母化为整数的倍数
					BigDecimal pointNum = getMultiplyNumber(newMainMole, newMainDone);
					// 分子乘以约分的数
					newMainMole = MMCUtils.multiply(newMainMole, pointNum);
					// 分母乘以约分的数
					newMainDone = MMCUtils.multiply(newMainDone, pointNum);

					// 主分子/主分母约分的公约数
					BigDecimal commomDivisor = getCommomDivisor(newMainMole, newMainDone);
					// 主分子除以公约数
					newMainMole = MMCUtils.divide(newMainMole, commomDivisor);
					// 主分母除以公约数
					newMainDone = MMCUtils.divide(newMainDone, commomDivisor);

					// Before this call the ratio is made whole and reduced: 1.5/0.25 is multiplied
					// by 100 to 150/25, and the common divisor 25 gives 6/1. newMainMole and
					// newMainDone keep the reduced values for the later rows of this priority.
					addRow = addEntry(model, bomEnrtyMainObj, repObj, material, newMainMole, newMainDone, no,
							isCalculate, mainIndex, extPluginObject, newExtPlugin);
					no++;

					// 添加替代件
				} else {

					// A substitute row scales the main values by its own ratio against the
					// priority main row: newMole = newMainMole × repmole ÷ repMainmole, and
					// likewise for the denominator; with main 6/1, priority main 1/1 and
					// substitute 2/3 the row gets 12/3, reduced to 4/1 when reduction is on.
					repmole = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
					repdeno = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);

					MMCUtils.multiply(repMainmole, repMaindeno);
					BigDecimal newMole = MMCUtils.multiplyAndDivide(newMainMole, repmole, repMainmole);
					BigDecimal newDone = MMCUtils.multiplyAndDivide(newMainDone, repdeno, repMaindeno);

					// 将分子/分母化为整数的倍数
					BigDecimal pointNum = getMultiplyNumber(newMole, newDone);
					// 分子乘以约分的数
					newMole = MMCUtils.multiply(newMole, pointNum);
					// 分母乘以约分的数
					newDone = MMCUtils.multiply(newDone, pointNum);

					// 主分子/主分母约分的公约数
					BigDecimal commomDivisor = getCommomDivisor(newMole, newDone);
					// 主分子除以公约数
					newMole = MMCUtils.divide(newMole, commomDivisor);
					// 主分母除以公约数
					newDone = MMCUtils.divide(newDone, commomDivisor);

					addRow = addEntry(model, bomEnrtyMainObj, repObj, material, newMole, newDone, no, isCalculate,
							mainIndex, extPluginObject, newExtPlugin);
					no++;
				}
				// Rows actually added are refreshed field by field once all priorities are done.
				if (addRow >= 0) {
					addRepMaterialEntryRowSet.add(addRow);
				}
			}

		}

		if (!addRepMaterialEntryRowSet.isEmpty()) {
			for (int row : addRepMaterialEntryRowSet) {
				view.updateView(BOM_ENTRY_PLANMM, row);
				view.updateView(BOM_ENTRY_PLAN, row);
				view.updateView(BOM_ENTRY_REPLACEGROUP, row);
				view.updateView("reppriority", row);
			}
		}
	}

	/**
	 * 添加替代分录数据
	 * 
	 * @param model
	 * @param bomEnrtyMainObj
	 *            主物料BOM分录数据
	 * @param repObj
	 *            替代方案替代物料数据
	 * @param material
	 *            物料
	 * @param mole
	 * @param done
	 * @param no
	 * @return
	 */
	public int addEntry(IDataModel model, DynamicObject bomEnrtyMainObj, DynamicObject repObj, DynamicObject material,
			BigDecimal mole, BigDecimal done, int no, boolean isCalculate, int mainIndex, Object extPluginObject,
			PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
		// Without calculation the plan's own numerator and denominator replace the scaled values
		// passed in.
		if (!isCalculate) {
			mole = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
			done = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);
		}

		// 选择的最大行号
		int maxSelectIndex = getMaxSelectIndex(BOM_ENTRY);
		// The row is appended after position maxSelectIndex + no and filled at the next position,
		// so with the last selected row at 4 the first substitute lands at 5 and the second at 6.
		maxSelectIndex += no;
		int curIndex = maxSelectIndex + 1;
		String entryqtytype = repObj.getString(BOM_REPLACE_REPENTRY_REPQTYTYPE);
		if (kd.bos.util.StringUtils.isEmpty(entryqtytype)) {
			entryqtytype = "A"; // 缺省值
		}
		// 主物料分录
		// 工序
		String entryprocessseq = bomEnrtyMainObj.getString("entryprocessseq");
		// 工序号
		String entryoperationnumber = bomEnrtyMainObj.getString("entryoperationnumber");
		// 设计变更单
		DynamicObject entryecn = bomEnrtyMainObj.getDynamicObject("entryecn");

		// 替代号
		String replaceGroupNo = bomEnrtyMainObj.getString(BOM_ENTRY_REPLACEGROUP);
		// material is the cached material info from initMat; its masterid gives the id written
		// when the BOM type's purpose is B, otherwise the info id itself is written.
		DynamicObject repmaterialObj = material.getDynamicObject(BOM_REPLACE_MAINENTRY_MATERIAL);
		String matAttr = material.getString("materialattr");
		long repmaterialId = repmaterialObj == null ? -1 : repmaterialObj.getLong("id");
		// The BOM header must have a type set.
		DynamicObject typeObj = (DynamicObject) model.getValue("type");
		String purpose = typeObj.getString("purpose");
		long repmaterialInfoId = repObj.getLong(BOM_REPLACE_REPENTRY_REPMATERIALINFO);
		long repBomVerion = repObj.getLong(BOM_REPLACE_REPENTRY_REPBOMVERSION);
		String isrep = repObj.getString(BOM_REPLACE_REPENTRY_REPISREPLACE);
		long repauxpty = repObj.getLong(BOM_REPLACE_REPENTRY_REPAUXPTY);
		long id = repObj.getLong(BOM_REPLACE_ID);
		String reppriority = repObj.getString("reppriority");

		Date entryvaliddate = bomEnrtyMainObj.getDate("entryvaliddate");
		Date entryinvaliddate = bomEnrtyMainObj.getDate("entryinvaliddate");

		model.appendEntryRow(BOM_ENTRY, maxSelectIndex, 1);
		model.setValue(BOM_ENTRY_ENTRYTYPE, "A", curIndex);
		model.setValue(BOM_ENTRY_QTYTYPE, entryqtytype, curIndex);
		model.setValue(BOM_ENTRY_ENTRYISREPLACE, "1", curIndex);
		model.setValue(BOM_ENTRY_OWNTYPE, "bos_org", curIndex);
		if ("B".equals(purpose)) {
			model.setValue(BOM_ENTRY_MATERIALID, Long.valueOf(repmaterialId), curIndex);
		} else {
			model.setValue(BOM_ENTRY_MATERIALINFOID, Long.valueOf(repmaterialInfoId), curIndex);
		}
		model.setValue(BOM_ENTRY_VERSION, Long.valueOf(repBomVerion), curIndex);
		// The new row carries the same plan id and group number as the main row, which is what the
		// delete and reset paths match on.
		model.setValue(BOM_ENTRY_PLAN, Long.valueOf(id), curIndex);
		model.setValue(BOM_ENTRY_PLANMM, isrep, curIndex);
		model.setValue(BOM_ENTRY_REPLACEGROUP, replaceGroupNo, curIndex);

		model.setValue(BOM_ENTRY_AUXPROPERTY, Long.valueOf(repauxpty), curIndex);
		model.setValue(BOM_ENTRY_MOLE, mole, curIndex);
		model.setValue(BOM_ENTRY_DONE, done, curIndex);
		model.setValue("reppriority", reppriority, curIndex);
		model.setValue("entrymaterialattr", matAttr, curIndex);
		model.setValue("entryprocessseq", entryprocessseq, curIndex);
		model.setValue("entryoperationnumber", entryoperationnumber, curIndex);
		model.setValue("entryecn", entryecn, curIndex);

		model.setValue(BOM_ENTRY_FIXSCRAP, repObj.get(BOM_REPLACE_REPENTRY_REPFIXSCRAP), curIndex);
		model.setValue(BOM_ENTRY_SCRAPRATE, repObj.get(BOM_REPLACE_REPENTRY_REPSCRAPRATE), curIndex);

		// isEntryOpt applies the same header test as isOpt, without the engineering BOM exclusion,
		// and sets opt on the new row when it holds.
		if (isEntryOpt()) {
			model.setValue("opt", Boolean.valueOf(true), curIndex);
		}

		// Engineering BOM: copies ECOBOM_UPDATE_FIELDS from the main row, then sets the valid date
		// to the new row's copied acttime and the invalid date to the main row's, with the
		// isIgnoreChangeListener page cache value set to true only around those two writes;
		// entrymode is then set to A.
		if (isEcoBom()) {
			for (String fields : ECOBOM_UPDATE_FIELDS) {
				model.setValue(fields, bomEnrtyMainObj.get(fields), curIndex);
			}
			// 设置分录字段的生效日期等时，不应该有变更历史的缓存更新
			this.getPageCache().put("isIgnoreChangeListener", "true");
			// 生效日期
			model.setValue("entryvaliddate", model.getValue("acttime", curIndex), curIndex);
			// 失效日期
			model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
			this.getPageCache().put("isIgnoreChangeListener", "false");
			model.setValue("entrymode", "A", curIndex);
		} else {
			// 生效日期
			model.setValue("entryvaliddate", entryvaliddate, curIndex);
			// 失效日期
			model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
			setEnable(curIndex);
		}

		// The extension hook runs after all fields are written and receives the new row's
		// position.
		afterAddBomEntry(extPluginObject, model, bomEnrtyMainObj, repObj, curIndex, pluginProxy);
		return curIndex;
	}

	private void afterAddBomEntry(Object extPlugin, IDataModel model, DynamicObject bomEnrtyMainObj,
			DynamicObject repObj, int rowIndex, PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
		// A configured subclass instance is called directly; otherwise afterUpdateBomByForm is
		// called through the extension proxy, the lambda returning null because no result is used.
		if (extPlugin != null) {
			((AbstractReplacePlanUpdateBomExtPlugin) extPlugin).afterUpdateBom(model, bomEnrtyMainObj, repObj, rowIndex);
		} else if (pluginProxy != null) {
			pluginProxy.callReplace(replaceExt -> {
				replaceExt.afterUpdateBomByForm(model, bomEnrtyMainObj, repObj, rowIndex);
				return null;
			});
		}
	}

	/**
	 * 获取重载后的扩展业务插件
	 */
	private PluginProxy<IReplacePlanUpdateBomExt> genExtPluginxy() {
		// Proxy over IReplacePlanUpdateBomExt keyed by EXT_PLGUIN_NUMBER, built from a
		// ReplacePlanUpdateBomExtPlugin instance; a new one is made per addRepMaterial call.
		return PluginProxy.create(new ReplacePlanUpdateBomExtPlugin(), IReplacePlanUpdateBomExt.class,
				EXT_PLGUIN_NUMBER, null);
	}


	/**
	 * True only when the header type is an object with configtype A, the header material has
	 * configproperties 3 and optioncontrol is A; a missing type or material gives false.
	 */
	private boolean isEntryOpt() {
		IDataModel model = this.getModel();
		DynamicObject matObj = (DynamicObject) model.getValue("materialid");
		Object type = model.getValue("type");
		String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
		boolean isWriteOpt = false;
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			if ("A".equals(configType) && matObj != null) {
				String configProp = matObj.getString("configproperties");
				if ("3".equals(configProp) && "A".equals(optionCtl)) { // 是否配选件 选项控制
					isWriteOpt = true;
				}
			}
		}

		return isWriteOpt;
	}

	private void setEnable(int index) {
	}

	/**
	 * 获取选择的最大行号
	 * 
	 * @param entryName
	 * @return
	 */
	public int getMaxSelectIndex(String entryName) {
		// Returns zero when nothing is selected, so inserts then start after the first row.
		int retIndex = 0;
		EntryGrid entryGrid = this.getControl(entryName);
		int[] selectIndex = entryGrid.getSelectRows();
		for (int i = 0; i < selectIndex.length; i++) {
			int index = selectIndex[i];
			if (index > retIndex) {
				retIndex = index;
			}
		}
		return retIndex;
	}

	/**
	 * Power of ten that turns both values into whole numbers: the larger count of decimal places
	 * wins, so 1.5 and 0.25 give two places and 100. Returns one when reduction is off.
	 */
	public BigDecimal getMultiplyNumber(BigDecimal mole, BigDecimal done) {
		if (!isReduction) {
			return BigDecimal.ONE;
		}
		// 分子的小数位数
		int moleIndex = getNumberOfPoint(mole);
		// 分母的小数位数
		int doneIndex = getNumberOfPoint(done);
		int tmpIndex = doneIndex;
		if (moleIndex > doneIndex) {
			tmpIndex = moleIndex;
		}
		StringBuilder pointNumStr = new StringBuilder("1");
		for (int num = 0; num < tmpIndex; num++) {
			pointNumStr = pointNumStr.append("0");
		}
		BigDecimal pointNum = new BigDecimal(pointNumStr.toString());
		return pointNum;
	}

	/**
	 * Euclid's algorithm on remainders: for 150 and 25 the remainder is 0 after one step, giving
	 * 25. Inputs are meant to be whole numbers from getMultiplyNumber; with num2 zero, num1 is
	 * returned as it is.
	 */
	public BigDecimal getCommomDivisor(BigDecimal num1, BigDecimal num2) {
		if (!isReduction) {
			return BigDecimal.ONE;
		}
		while (num2.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal temp = num2;
			num2 = num1.remainder(num2);
			num1 = temp;
		}
		return num1;
	}

	/**
	 * Counts digits after the point once trailing zeros are dropped, so 1.50 gives 1 and 100 gives
	 * 0; toPlainString avoids the exponent form that stripTrailingZeros can produce.
	 */
	public int getNumberOfPoint(BigDecimal dec) {
		String str = dec.stripTrailingZeros().toPlainString();
		int index = str.indexOf('.');
		if (index <= 0) {
			return 0;
		}
		return str.length() - index - 1;
	}

	/**
	 * 验证所选的替代方案中的物料是否在当前页面中存在 或者 替代方案 ：主物料在替代方案中存在，但在物料BOM分录中不存在
	 * 
	 * @param replacePlanCol
	 *            替代方案集合
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @return
	 */
	public boolean validate(DynamicObjectCollection replacePlanCol, boolean isNeedVer, boolean isNeedAuxp) {
		// Each main entry of the chosen plans must find a BOM row with the same material and, when
		// switched on, the same version and auxiliary property. Entry type B rows and, on an
		// engineering BOM, rows not in mode A or C are ignored. The first failure shows an error
		// and returns false; a candidate row without material throws instead.
		boolean retFlag = true;
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
		boolean isEcoBom = isEcoBom();
		for (int j = 0; j < replacePlanCol.size(); j++) {
			DynamicObject obj = replacePlanCol.get(j);
			long materialId = obj.getLong(BOM_REPLACE_MAINENTRY_MATERIAL);
			long version = obj.getLong(BOM_REPLACE_MAINENTRY_BOMVERSION);
			long auxpty = obj.getLong(BOM_REPLACE_MAINENTRY_AUXPTY);
			String number = obj.getString("number");
			boolean isExist = false;
			for (int i = 0; i < entryCol.size(); i++) {
				DynamicObject entryObj = entryCol.get(i);
				DynamicObject entrymaterialObj = (DynamicObject) entryObj.get(BOM_ENTRY_MATERIALID);
				String entryType = entryObj.getString(BOM_ENTRY_ENTRYTYPE);
				if ("B".equals(entryType)) {
					continue;
				}
				if (isEcoBom && !isAddOrAfterChange(entryObj)) {
					continue;
				}
				if (entrymaterialObj == null) {
					throw new KDBizException(ResManager.loadKDString("BOM分录选择的数据对应字段子物料为空。",
							"MFTBOMReplacePlugin_25", "mmc-fmm-formplugin", new Object[0]));
				}
				long entrymaterialId = entrymaterialObj.getLong("id");
				DynamicObject verObj = (DynamicObject) entryObj.get(BOM_ENTRY_VERSION);
				long entryversion;
				if (verObj != null) {
					entryversion = verObj.getLong("id");
				} else {
					entryversion = 0;
				}
				DynamicObject auxproObj = (DynamicObject) entryObj.get(BOM_ENTRY_AUXPROPERTY);
				long entryauxproperty = auxproObj == null ? 0 : ((Long) auxproObj.getPkValue()).longValue();
				boolean verFlag = false;
				if (isNeedVer && !(isNeedVer && (version == entryversion))) {
					verFlag = false;
				} else {
					verFlag = true;
				}

				boolean verAuxp = false;
				if (isNeedAuxp && !(isNeedAuxp && (auxpty == entryauxproperty))) {
					verAuxp = false;
				} else {
					verAuxp = true;
				}
				// A matching row that is jump-level stops the whole check, even if another row
				// could also match.
				if (materialId == entrymaterialId && verFlag && verAuxp) {
					boolean isJumpLevel = entryObj.getBoolean(BOM_ENTRY_JUMPLEVEL);
					String seq = entryObj.getString(BOM_ENTRY_SEQ);
					if (isJumpLevel) {
						this.getView().showErrorNotification(String.format(
								ResManager.loadKDString("组件分录：第“%s”行已设置跳层，不允许进行替代。",
										"MFTBOMReplacePlugin_36", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return false;
					}

				}
				if (materialId == entrymaterialId && verFlag && verAuxp) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				view.showErrorNotification(String.format(ResManager.loadKDString(
						"您选择的替代方案中主物料“%s”在BOM分录中不存在，不能进行组合替代。", "MFTBOMReplacePlugin_52", "mmc-fmm-formplugin",
						new Object[0]), number));
				retFlag = false;
				return retFlag;
			}
		}
		return retFlag;
	}

	/**
	 * One flat row per replacement entry of the given plans, ordered by entry seq, with aliases
	 * equal to the REPENTRY constants; entryId lets addRepMaterial tell each priority's main
	 * replacement row apart.
	 */
	public DynamicObjectCollection queryRepPlan(Set<Long> replacePlanIds) {
		// 与替代方案根据单据状态过滤，此处不需要过滤
		QFilter ids = new QFilter("id", "in", replacePlanIds);
		StringBuilder field = new StringBuilder();
		field.append(BOM_REPLACE_ID);
		field.append(",repmaterentry.isrep isrep");
		field.append(",repmaterentry.repmaterial repmaterial");
		field.append(",repmaterentry.repmaterial.masterid repmasterid");
		field.append(",repmaterentry.repbomversion repbomversion");
		field.append(",repmaterentry.repauxpty repauxpty");
		field.append(",repmaterentry.repmole repmole");
		field.append(",repmaterentry.repdeno repdeno");
		field.append(",repmaterentry.id entryId");
		// 替代物料生效日期
		field.append(",repmaterentry.repeffectdate repeffectdate");
		// 替代物料失效日期
		field.append(",repmaterentry.repinvaliddate repinvaliddate");
		// 替代优先级
		field.append(",repmaterentry.reppriority reppriority");
		// 固定损耗
		field.append(",repmaterentry.repfixscrap repfixscrap");
		// 损耗率
		field.append(",repmaterentry.repscraprate repscraprate");
		// 用量类型编码
		field.append(",repmaterentry.repqtytype repqtytype");
		// 替代方案
		return QueryServiceHelper.query(BOM_REPLACE_FORM, field.toString(), new QFilter[] { ids }, "repmaterentry.seq");
	}

	/**
	 * One flat row per main entry; material is the info id, masterid the master material id
	 * compared with BOM rows, and number the master material number that validate shows.
	 */
	public DynamicObjectCollection queryMainPlan(Set<Long> replacePlanIds) {
		// 与替代方案根据单据状态过滤，此处不需要过滤
		QFilter ids = new QFilter("id", "in", replacePlanIds);
		StringBuilder field = new StringBuilder();
		field.append(BOM_REPLACE_ID);
		field.append(",mainmaterentry.isreplace isreplace");
		field.append(",mainmaterentry.material material ");
		field.append(",mainmaterentry.material.masterid.number number");
		field.append(",mainmaterentry.material.masterid masterid ");
		field.append(",mainmaterentry.bomversion bomversion");
		field.append(",mainmaterentry.auxpty auxpty");
		// 分子
		field.append(",mainmaterentry.mole mole");
		// 分母
		field.append(",mainmaterentry.deno deno");
		// 替代方案
		return QueryServiceHelper.query(BOM_REPLACE_FORM, field.toString(), new QFilter[] { ids });
	}

	/**
	 * 初始化物料
	 * 
	 * @param matInfoSet
	 * @return
	 */
	public Map<Long, DynamicObject> initMat(Set<Object> matInfoSet) {
		// Loads material info through the cache and rekeys it by long id, so lookups with
		// Long.valueOf in addRepMaterial do not depend on the key type of the returned map.
		QFilter filter = new QFilter("id", "in", matInfoSet);
		String field = "id,masterid,materialattr";
		Map<Object, DynamicObject> mftMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", field,
				new QFilter[] { filter });

		Map<Long, DynamicObject> matInfoMap = new HashMap<>(mftMap.size());
		Iterator<Map.Entry<Object, DynamicObject>> entrys = mftMap.entrySet().iterator();
		while (entrys.hasNext()) {
			Map.Entry<Object, DynamicObject> entry = entrys.next();
			DynamicObject matInfo = entry.getValue();
			long id = matInfo.getLong("id");
			matInfoMap.put(Long.valueOf(id), matInfo);
		}
		return matInfoMap;
	}

	private static int[] SetToInt(Set<Integer> allSet) {
		return MMCUtils.SetToInt(allSet);
	}

	private static Set<Integer> IntToSet(int[] datas) {
		// Turns selected positions into a set for the contains checks in isEntryExist.
		Set<Integer> resultSet = new HashSet<>(datas.length);
		for (int dataValue : datas) {
			resultSet.add(Integer.valueOf(dataValue));
		}
		return resultSet;
	}

	/**
	 * 获取替代的参数设置，备选验证，用量验证，约分处理
	 * 
	 * @return
	 */
	private Map<String, Boolean> getRepConfigSet() {
		// Callers read isNeedVer, isNeedAuxp, isNeedNum and isCalculate from the map; isReduction
		// is also stored in the field here, so this must run before getMultiplyNumber or
		// getCommomDivisor.
		Map<String, Boolean> retMap = BomReplaceUtils.getRepConfigSet();
		isReduction = retMap.get("isReduction").booleanValue();
		return retMap;
	}

	/**
	 * 判断是否工程BOM
	 * 
	 * @return
	 */
	private boolean isEcoBom() {
		// Decided by the form id of the open view, compared ignoring case.
		String formId = getView().getFormShowParameter().getFormId();
		return ECOBOM_FORM.equalsIgnoreCase(formId);
	}

	/**
	 * 是否新产品工程变更新增/更新后
	 * 
	 * @return
	 */
	private boolean isAddOrAfterChange(DynamicObject entryObj) {
		// A null mode gives false, so such rows count as neither new nor after-change.
		String entryMode = entryObj.getString("entrymode");
		return "A".equals(entryMode) || "C".equals(entryMode);
	}

	/**
	 * 是否新产品工程变更更新后
	 * 
	 * @return
	 */
	private boolean isAfterChange(DynamicObject entryObj) {
		String entryMode = entryObj.getString("entrymode");
		return "C".equals(entryMode);
	}

	/**
	 * 是否新产品工程变更更新前
	 * 
	 * @param entryObj
	 * @return
	 */
	private boolean isBeforeChange(DynamicObject entryObj) {
		String entryMode = entryObj.getString("entrymode");
		return "B".equals(entryMode);
	}

	/**
	 * 工程变更更新后的行，替代方案和替代组与变更前的行一致时返回true
	 * 
	 * @param index
	 * @param entryCol
	 * @return
	 */
	private boolean isAfterChangeAndReplacePlan(int[] index, DynamicObjectCollection entryCol) {
		// Only the first selected row that has a plan, a group and mode C is examined; its result
		// stands for the whole selection, and false is returned when no row qualifies.
		for (int i = 0; i < index.length; i++) {
			DynamicObject entryObj = entryCol.get(index[i]);
			DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);

			String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);

			if (entryreplaceplan != null && replaceGroupNo != null && isAfterChange(entryObj)) {
				DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
				return beforeEntryObj != null && beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN) != null
						&& beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP) != null
						&& beforeEntryObj.getDynamicObject(BOM_ENTRY_PLAN).getPkValue()
								.equals(entryreplaceplan.getPkValue())
						&& beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP).equals(replaceGroupNo);
			}
		}
		return false;
	}

	/**
	 * 获取工程变更当前的修改前的行数据
	 * 
	 * @param afterEntry
	 * @return
	 */
	private DynamicObject getBeforeEntry(DynamicObject afterEntry) {
		// Rows are paired through entrybomentryid: the first mode B row with the same value is the
		// before-change version; null when none exists.
		Long bomentryId = afterEntry.getLong("entrybomentryid");// 分录ID
		int rowCount = this.getModel().getEntryRowCount(BOM_ENTRY);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entryDO = this.getModel().getEntryRowEntity(BOM_ENTRY, i);
			if (isBeforeChange(entryDO)) {
				Long bomentryId2 = entryDO.getLong("entrybomentryid");// 分录ID
				if (bomentryId2.equals(bomentryId)) {
					return entryDO;
				}
			}
		}
		return null;
	}

	private String getEcoBomEntryMode(DynamicObject entryObj) {
		return entryObj.getString("entrymode");
	}

	// 分录的替代键：替代方案ID_替代组号，用于重新替代和替代删除时的替代组判断
	private String getEntryRepKeys(DynamicObject entryObj) {
		// A row without a plan gives an empty key; a missing group gives a key ending in the
		// underscore, so plan 10 gives "10_".
		DynamicObject entryreplaceplan = (DynamicObject) entryObj.get(BOM_ENTRY_PLAN);
		if (entryreplaceplan == null) {
			return "";
		}
		String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
		return String.valueOf(entryreplaceplan.getPkValue()) + "_"
				+ (kd.bos.util.StringUtils.isEmpty(replaceGroupNo) ? "" : replaceGroupNo);
	}

	/**
	 * Returns entry ids of the selected rows, generating and storing an id on rows still at null
	 * or zero so they can be found after rows shift. For reset the set is widened to every row
	 * sharing a selected row's group key, with ids generated for those rows too.
	 */
	private Set<Long> getSelectEntryIdSet(int[] index, String actId) {
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
		Set<Long> idSet = new HashSet<>(16);

		ORM orm = ORM.create();
		// 选中的分录行-存在可能，组件分录id没有生成，需要生成才能进行后面操作
		Set<String> repSet = new HashSet<>(16);
		boolean isReset = REPLACE_RESET.equalsIgnoreCase(actId);
		for (int j = 0; j < index.length; j++) {
			DynamicObject bomEntryObj = entryCol.get(index[j]);
			Long entryId = bomEntryObj.getLong("id");
			if (entryId == null || entryId.equals(Long.valueOf(0L))) {
				entryId = genBomEntryId(orm);
				bomEntryObj.set("id", entryId);
			}
			idSet.add(entryId);
			if (isReset) {
				String repKeys = getEntryRepKeys(bomEntryObj);
				if (!kd.bos.util.StringUtils.isEmpty(repKeys)) {
					repSet.add(repKeys);
				}
			}
		}
		// 重新替代时，需要根据所选的替代组，进行id生成
		if (isReset && !repSet.isEmpty()) {
			int size = entryCol.size();
			for (int j = 0; j < size; j++) {
				DynamicObject bomEntryObj = entryCol.get(j);
				// 只允许一个替代组进行重新替代，只需要选择同样的替代组行数据进行匹配即可
				if (repSet.contains(getEntryRepKeys(bomEntryObj))) {
					Long entryId = bomEntryObj.getLong("id");
					if (entryId == null || entryId.equals(Long.valueOf(0L))) {
						entryId = genBomEntryId(orm);
						bomEntryObj.set("id", entryId);
					}
					idSet.add(entryId);
				}
			}
		}
		return idSet;
	}

	/**
	 * New id from the entry sequence of the current form, engineering or manufacturing BOM.
	 */
	private Long genBomEntryId(ORM orm) {
		return ORM.create().genLongId((isEcoBom() ? ECOBOM_FORM : MFTBOM_FORM) + ".entry");
	}

	/**
	 * Finds the current positions of rows by id, skipping rows without one, selects them in the
	 * grid and returns the positions; with no matches the grid selection is left as it was.
	 */
	private int[] setSelectEntryIdSet(Set<Long> selectEntryIdSet) {
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(BOM_ENTRY);
		Set<Integer> selSet = new HashSet<>(selectEntryIdSet.size());
		for (int j = 0; j < entryCol.size(); j++) {
			DynamicObject bomEntryObj = entryCol.get(j);
			Long entryId = bomEntryObj.getLong("id");
			if (entryId == null || entryId.equals(Long.valueOf(0L))) {
				continue;
			}
			if (selectEntryIdSet.contains(entryId)) {
				selSet.add(Integer.valueOf(j));
				continue;
			}
		}
		int index[] = SetToInt(selSet);
		if (index != null && index.length > 0) {
			EntryGrid entryGrid = this.getControl(BOM_ENTRY);
			entryGrid.selectRows(index, index[0]);
		}
		return index;
	}

	/**
	 * Writes seq as position plus one on every row, directly on the data objects.
	 */
	private void setSeq() {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// 组件分录
		DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);
		for (int j = 0; j < entryCol.size(); j++) {
			entryCol.get(j).set(BOM_ENTRY_SEQ, Integer.valueOf(j + 1));
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copied BOM gets fresh group numbers so its groups do not share numbers with the
		// source. oldReplaceMap keeps rows of one old group together: the first such row generates
		// the new number from its own seq and later rows reuse it; rows without a plan or group
		// are untouched.
		super.afterCopyData(e);
		DynamicObjectCollection entrys = this.getModel().getEntryEntity(BOM_ENTRY);
		if (entrys == null || entrys.isEmpty()) {
			return;
		}

		Map<String, String> oldReplaceMap = new HashMap<>(16);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject replacePlan = entry.getDynamicObject(BOM_ENTRY_PLAN);
			String replaceGroupNo = entry.getString(BOM_ENTRY_REPLACEGROUP);
			if (replacePlan != null && !kd.bos.util.StringUtils.isEmpty(replaceGroupNo)) {
				String newReplaceNo = oldReplaceMap.get(replaceGroupNo);
				if (kd.bos.util.StringUtils.isEmpty(newReplaceNo)) {
					newReplaceNo = getReplaceGroup(entry);
					oldReplaceMap.put(replaceGroupNo, newReplaceNo);
				}
				entry.set(BOM_ENTRY_REPLACEGROUP, newReplaceNo);
			}
		}
	}

	/**
	 * 是否不允许替代设置，控制字段满足规则为单选的组件选配品控制不允许多行选中进行批量设置替代。
	 */
	private boolean isOpt() {
		// Always false for an engineering BOM; otherwise the same header test as isEntryOpt: type
		// configtype A, material configproperties 3 and optioncontrol A.
		if (isEcoBom()) {
			return false;
		}
		IDataModel model = this.getModel();
		Object type = model.getValue("type");
		String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
		DynamicObject matObj = (DynamicObject) model.getValue("materialid");
		boolean isWriteOpt = false;
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			if ("A".equals(configType) && matObj != null) {
				String configProp = matObj.getString("configproperties");
				if ("3".equals(configProp) && "A".equals(optionCtl)) { // 是否配选件 选项控制
					isWriteOpt = true;
				}
			}
		}

		return isWriteOpt;
	}

	// 检查替代方案数据完整性
	private boolean checkReplacePlanData(Long id) {
		// An empty message from BomReplaceUtils means the plan passed; any other text is shown as
		// a tip and the callback stops.
		String msg = BomReplaceUtils.checkReplacePlanData(id);
		if (kd.bos.util.StringUtils.isEmpty(msg)) {
			return true;
		}
		this.getView().showTipNotification(msg);
		return false;
	}

	/**
	 * 获取替代扩展业务插件
	 * 
	 * @return
	 */
	private Object getExtPlugin() {
		// The class name comes from the ReplacePlanUpdateBomExtPlugin parameter, and a new
		// instance is made on each call. Loading or instantiation errors are logged and give null,
		// as does a class that does not extend AbstractReplacePlanUpdateBomExtPlugin, so the proxy
		// path is used instead.
		String extClassPlugin = PdmParamSetHelper.getStringParamValue("ReplacePlanUpdateBomExtPlugin");
		if (!StringUtils.isEmpty(extClassPlugin)) {
			try {
				Object object = Class.forName(extClassPlugin).newInstance();
				if (!AbstractReplacePlanUpdateBomExtPlugin.class.isInstance(object)) {
					return null;
				}
				return object; // 返回业务接口类
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e);
				return null;
			}
		}
		return null;
	}
}
