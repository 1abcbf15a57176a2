/*
 * Validates and starts batch replacement-plan operations (add, reset, delete) on the entries
 * selected in the BOM list, and opens the replacement update log. beforeDoOperation checks the
 * selection and groups the passing entries into keys of BOM plus replace group. It matches plans
 * and stores the org, keys, entry ids and a key-to-plan JSON in the page cache. It then lets the
 * operation run, asks for confirmation, or opens a plan list. afterDoOperation, or closedCallBack
 * after a plan pick, reads that cache and calls execOp, which writes an execution log and starts
 * the BOM update on a thread pool.
 */
package kd.mmc.fmm.formplugin.mftbom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.formplugin.bombasedata.ReplacePlanUpdateBomRunner;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.business.bom.BomReplaceUtils;

/**
 *
 * BOM批量替代插件
 *
 * @desc BOM维护列表替代操作
 */
public class MFTBOMBatchReplaceListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(MFTBOMBatchReplaceListPlugin.class);

    /** BOM单据标识 */
    public static final String MFTBOM_FORM = "pdm_mftbom";

    /** 替代方案单据标识 */
    public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";

    /** 添加替代的操作标识 */
    public static final String REPLACE_ADD = "btn_addreplace";

    /** 删除替代的操作标识 */
    public static final String REPLACE_DEL = "btn_delreplace";

    /** 重新替代的操作标识 */
    public static final String REPLACE_RESET = "btn_resetreplace";

    /** 列表控件标识 */
    private static final String BILLLISTAP = "billlistap";

    /** 默认分隔符 */
    private static final String SPLITCHAR = "\r\n";

    /** 查看替代方案更新日志 */
    public static final String OPERATION_REPLACEUPDATELOG = "replaceupdatelog"; // 替代更新日志操作标识

    /** 存于PageCache中的Key */
    private static final String PC_ORGID = "pc_orgid";

    /**
     * Page cache key for the Set.toString form of the BOM-plus-replace-group keys that passed
     * checkAndGetEntryData.
     */
    private static final String PC_BOMKEYS = "pc_bomkeys";

    /**
     * Page cache key for the Set.toString form of the selected entry ids that belong to those
     * surviving keys.
     */
    private static final String PC_BOMENTRYIDSET = "pc_bomentryidset";

    /**
     * Page cache key for a JSON object mapping each key to its single matched replacement plan id;
     * it is written only on the path that does not open the plan selection list.
     */
    private static final String PC_BOMKEYSREPLACEPLANID = "pc_bomkeys_replaceplanid";

    /**
     * 获取列表所有选择行id
     */
    private Object[] getSelectIdList() {
        // Returns the header primary keys of the selected rows.
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // 获得选择行ID集合
        if (selects != null && !selects.isEmpty()) {
            return selects.getPrimaryKeyValues();
        }
        // An empty selection gives the one-element sentinel {0L} instead of an empty array, so
        // callers test pkIds[0] against 0L.
        return new Object[] {0L};
    }

    /**
     * 获取列表所有选择的分录行id
     */
    private Object[] getSelectEntryIdList() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // 获得选择行ID集合
        if (selects != null && !selects.isEmpty()) {
            // Entry primary keys of the selected rows; these only make sense when entry rows are
            // selectable, which beforeDoOperation checks first.
            return selects.getEntryPrimaryKeyValues();
        }
        // Same {0L} sentinel as getSelectIdList; checkAndGetEntryData treats it as no entries
        // selected.
        return new Object[] {0L};
    }

    /**
     * 检查BOM批量编辑的BOM是否存在被删除
     * 
     * @param pkIds
     * @return
     */
    private boolean checkSelectDataSize(Object[] pkIds) {

        // Catches the {0L} sentinel from getSelectIdList as well as a null or empty array.
        if (pkIds == null || pkIds.length < 1 || pkIds[0].equals(0L)) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请选择需要进行操作的BOM数据。", "MFTBOMBatchReplaceListPlugin_01", "mmc-fmm-formplugin"));
            return false;
        }

        Set<Long> bomIdSet = new HashSet<>(16);
        // Collects the selected ids that still have a BOM row into a set; if any selected BOM was
        // deleted, the set is smaller than pkIds.length. Example: 3 ids selected, 2 found gives 2
        // != 3 and the tip below.
        DynamicObjectCollection coll = QueryServiceHelper.query(MFTBOMBatchReplaceListPlugin.MFTBOM_FORM, "id",
            new QFilter[] {new QFilter("id", "in", pkIds)});
        for (DynamicObject bom : coll) {
            bomIdSet.add(bom.getLong("id"));
        }
        if (bomIdSet.size() != pkIds.length) {
            this.getView().showTipNotification(ResManager.loadKDString("您当前选择的BOM数据已经被删除，请刷新后重新选择。",
                "MFTBOMBatchReplaceListPlugin_27", "mmc-fmm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 
     * 检查列表是否开启了分录行支持被选择
     * 
     * @return
     */
    private boolean checkSelectModel() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // isMergeRow=true代表分录行不支持被选择
        if (billList.getListUserOption().isMergeRow()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "BOM维护列表没有勾选“分录行支持被选择”，请在列表的右上角的工具栏勾选“分录行支持被选择”后再重试。",
                "MFTBOMBatchReplaceListPlugin_12", "mmc-fmm-formplugin"));
            // Returning false makes beforeDoOperation cancel before any entry id is read.
            return false;
        }
        return true;
    }

    /**
     * 获取操作名称
     *
     * @param opKey 操作标识
     * @return 名称
     */
    private String getOpName(String opKey) {
        // Localised operation name used in the error texts of checkAndGetEntryData; any key other
        // than the three replacement operations yields an empty string.
        if (StringUtils.equals(opKey, REPLACE_ADD)) {
            return ResManager.loadKDString("替代设置", "MFTBOMBatchReplaceListPlugin_03", "mmc-fmm-formplugin");
        } else if (StringUtils.equals(opKey, REPLACE_RESET)) {
            return ResManager.loadKDString("重新替代设置", "MFTBOMBatchReplaceListPlugin_04", "mmc-fmm-formplugin");
        } else if (StringUtils.equals(opKey, REPLACE_DEL)) {
            return ResManager.loadKDString("替代删除", "MFTBOMBatchReplaceListPlugin_05", "mmc-fmm-formplugin");
        }
        return "";
    }

    /** 获取所选BOM的创建组织 */
    private Set<Long> getOrgIds(Object[] pkIds) {
        String selectFields = "createorg";
        // Distinct creating orgs of the selected BOMs; beforeDoOperation rejects the selection
        // when this set holds more than one.
        Set<Long> orgIdSet = new HashSet<>(16);
        QFilter qfilter = new QFilter("id", "in", pkIds);
        DynamicObjectCollection coll =
            QueryServiceHelper.query(MFTBOMBatchReplaceListPlugin.MFTBOM_FORM, selectFields, new QFilter[] {qfilter});
        for (DynamicObject bom : coll) {
            orgIdSet.add(bom.getLong("createorg"));
        }
        return orgIdSet;
    }

    /**
     * 
     * 根据BOM分录生成固定格式的字符串
     * 
     * @param bomEntry
     * @return
     */
    private String genKeysByBomEntry(DynamicObject bomEntry, DynamicObject bomRepConfig) {
        // Builds material_version_aux for the duplicate check on add. Version or aux property is
        // written as 0 when it is null or when the rule config does not enable it. Example:
        // material 1001, version 55, aux 7, with entryver on and auxproperties off, gives
        // "1001_55_0".
        Long materialId = bomEntry.getLong("entrymaterialid");
        Long bomVersionId = 0L;
        if (bomEntry.get("entryversion") != null) {
            bomVersionId = bomEntry.getLong("entryversion");
        }
        Long bomAuxId = 0L;
        if (bomEntry.get("auxpropertyid") != null) {
            bomAuxId = bomEntry.getLong("auxpropertyid");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(materialId);
        sb.append("_");
        // With entryver off, all versions of a material collapse to 0 and so count as the same
        // component.
        if (bomRepConfig.getBoolean("entryver")) {
            sb.append(bomVersionId == null ? "0" : bomVersionId);
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            sb.append(bomAuxId == null ? "0" : bomAuxId);
        } else {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * 获取替代规则配置
     * 
     * @return
     */
    private DynamicObject getBomRepConfig() {
        String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate";
        // Loads the single replacement rule config record with the fixed id
        // ReplacePlanConsts.BOMREPCONFIGID through the cache; this class only reads its entryver
        // and auxproperties flags.
        QFilter qfilter = new QFilter("id", "=", ReplacePlanConsts.BOMREPCONFIGID);
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig", selectProperties,
            new QFilter[] {qfilter});
    }

    /**
     * 检查BOM分录的数据是否可以支持替代处理
     * 
     * @param pkEntryIds
     * @param bomentryIdSet
     */

    private Set<String> checkAndGetEntryData(Object[] pkEntryIds, String opKey, Map<String, String> bomTagMap,
        StringBuilder errorSb, Set<Long> bomentryIdSet, Set<Long> optBomIdSet) {

        // With no usable entry id the method shows its own tip and returns an empty set, which
        // beforeDoOperation treats as cancel.
        if (pkEntryIds == null || pkEntryIds.length < 1 || pkEntryIds[0] == null || pkEntryIds[0].equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "您没有选择BOM分录数据，请在列表的右上角的工具栏点击“显示全部”后再重试。", "MFTBOMBatchReplaceListPlugin_30", "mmc-fmm-formplugin"));
            return Collections.emptySet();
        }

        // Re-reads the selected entries from the database; a count mismatch means an entry was
        // deleted after the list was loaded, so nothing is processed.
        Set<Long> entryIdSet = BomReplaceUtils.convertObjToSet(pkEntryIds);
        DynamicObjectCollection coll = BomReplaceUtils.queryBomEntryById(entryIdSet);
        if (coll.size() != entryIdSet.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("检查到存在删除的BOM分录数据，请在列表刷新后重试。",
                "MFTBOMBatchReplaceListPlugin_21", "mmc-fmm-formplugin"));
            return Collections.emptySet();
        }

        String opName = getOpName(opKey);

        // 要处理的BOM的缓存
        Set<String> bomKeySet = new HashSet<>(16);
        // 有错误分录的BOM，其后的分录校验通过也不处理
        Set<String> errorBomKeySet = new HashSet<>(16);

        // 防止重新获取BOM信息--优化当前方法
        Map<Long, DynamicObject> bomCacheMap = new HashMap<>(16);
        // Caches material numbers by id for the messages, in the same way that bomCacheMap caches
        // BOM number and enable state by BOM id.
        Map<Long, String> materialNumberMap = new HashMap<>(16);

        // 存在相同的主产品一样+存在相同的替代物料时就不能进行添加和重新替代

        Map<String, Set<String>> repeatMaterialMap = new HashMap<>(16);// 判断当前BOM相同的物料

        // 替代规则的配置，用于获取可维护关键信息
        DynamicObject bomRepConfig = getBomRepConfig();

        // 存储BOM和分录ID--单据级新增或者重新替代的单据级控制是否控制单选
        Map<Long, Set<Long>> bomAndEntryMap = new HashMap<>(16);

        // First pass: each entry runs the checks in order, and the first failing check appends its
        // text to errorSb, marks the entry's key as an error and moves on via continue. Only
        // entries that pass all checks add their key to bomKeySet.
        for (DynamicObject bomEntry : coll) {
            String bomNumber = BomReplaceUtils.getBomNumberFromCache(bomEntry.getLong("bomid"), bomCacheMap);
            int seq = bomEntry.getInt("entryseq");
            Long replacePlanId = bomEntry.getLong("entryreplaceplan");
            String entrytype = bomEntry.getString("entrytype");
            Long bomId = bomEntry.getLong("bomid");
            String entryReplacegroup = bomEntry.getString("entryreplacegroup");
            // Entries of the same BOM and replace group share this key, and every later step (plan
            // matching, caching, execOp) works per key rather than per entry.
            String bomKeys = BomReplaceUtils.getBomKeys(bomId, entryReplacegroup);

            // A BOM that is not enabled fails every operation.
            boolean isEnable = BomReplaceUtils.getBomIsEnableFromCache(bomEntry.getLong("bomid"), bomCacheMap);
            if (!isEnable) {
                errorSb.append(
                    String.format(ResManager.loadKDString("BOM[%1$s]不处于可用状态，不允许进行%2$s。",
                        "MFTBOMBatchReplaceListPlugin_25", "mmc-fmm-formplugin"), bomNumber, opName));
                // 错误的要从集合中进行删除，防止最后多执行了替代方案
                errorBomKeySet.add(bomKeys);
                continue;
            }

            // 这里需要判断不能选择选项类的分录
            if ("B".equalsIgnoreCase(entrytype)) {
                // Entries of type B are rejected for all three operations.
                errorSb.append(
                    String.format(
                        ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行分录为选项类，不允许进行%3$s。",
                            "MFTBOMBatchReplaceListPlugin_06", "mmc-fmm-formplugin"),
                        bomNumber, seq, opName));
                errorBomKeySet.add(bomKeys);
                continue;
            }

            String materialNumber =
                BomReplaceUtils.getMaterialNumberFromCache(bomEntry.getLong("entrymaterialid"), materialNumberMap);
            boolean entryisjumplevel = bomEntry.getBoolean("entryisjumplevel");// 跳层件
            if (entryisjumplevel) {
                errorSb.append(
                    String.format(
                        ResManager.loadKDString("BOM“%1$s”中第“%2$s”行组件“%3$s”为跳层件，无法进行%4$s。",
                            "MFTBOMBatchReplaceListPlugin_07", "mmc-fmm-formplugin"),
                        bomNumber, seq, materialNumber, opName));
                errorBomKeySet.add(bomKeys);
                continue;
            }

            // 1.当替代方案不能为空的时候提示也不允许进行添加
            boolean isNullReplacePlan = BomReplaceUtils.isNullLong(replacePlanId);

            // Add needs an entry that has no plan yet; reset and delete, in the next branch, need
            // one that has a plan.
            if (StringUtils.equals(opKey, REPLACE_ADD)) {
                if (!isNullReplacePlan) {
                    errorSb.append(String.format(
                        ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，已存在替代方案，不允许进行“%4$s”。",
                            "MFTBOMBatchReplaceListPlugin_31", "mmc-fmm-formplugin"),
                        bomNumber, seq, materialNumber, opName));

                    // 错误的要从集合中进行删除，防止最后多执行了替代方案
                    errorBomKeySet.add(bomKeys);
                    continue;
                }

                // 新增替代的时候判断当前单据是否存在相同的组件物料+BOM版本+辅助属性
                Set<String> repeatMaterialSet = repeatMaterialMap.get(bomKeys);
                // Duplicates are tracked per key, so two entries of the same BOM and replace group
                // with equal material_version_aux strings clash, while the same string under
                // another key is allowed.
                if (repeatMaterialSet == null) {
                    repeatMaterialSet = new HashSet<>(16);
                }
                String bomEntryKeys = genKeysByBomEntry(bomEntry, bomRepConfig);
                // Set.add returns false for a string already seen under this key. Example: entries
                // at seq 10 and 20 both give "1001_0_0" in one key, so seq 20 fails and the whole
                // key is dropped after the loop.
                if (!repeatMaterialSet.add(bomEntryKeys)) {
                    errorSb.append(String.format(
                        ResManager.loadKDString(
                            "BOM“%1$s”对应的第“%2$s”行组件“%3$s”，存在相同的组件物料+BOM版本+辅助属性，不允许同时进行%4$s。",
                            "MFTBOMBatchReplaceListPlugin_32", "mmc-fmm-formplugin"),
                        bomNumber, seq, materialNumber, opName));

                    // 错误的要从集合中进行删除，防止最后多执行了替代方案
                    errorBomKeySet.add(bomKeys);
                    continue;
                }

                // Putting the set back matters when it was created just above; an existing set is
                // the same object.
                repeatMaterialMap.put(bomKeys, repeatMaterialSet);
            } else if (StringUtils.equals(opKey, REPLACE_RESET) || StringUtils.equals(opKey, REPLACE_DEL)) {

                // 替代删除和重新替代的时候替代方案不能为空提示也不允许进行重新替代
                if (isNullReplacePlan) {
                    // 错误的要从集合中进行删除，防止最后多执行了替代方案
                    errorSb.append(String.format(
                        ResManager.loadKDString(
                            "BOM“%1$s”对应的第“%2$s”行组件“%3$s”，不存在替代方案(替代方案为空)，不允许进行%4$s。",
                            "MFTBOMBatchReplaceListPlugin_09", "mmc-fmm-formplugin"),
                        bomNumber, seq, materialNumber, opName));
                    errorBomKeySet.add(bomKeys);
                    continue;
                }

                if (StringUtils.equals(opKey, REPLACE_RESET)) {
                    // 重新替代只允许选择主数据-分录为非替代的物料
                    boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
                    // Reset accepts only the main material row of a group; rows flagged
                    // entryisreplace are rejected.
                    if (entryIsReplace) {
                        errorSb
                            .append(String.format(
                                ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，只允许选择主物料数据进行重新替代。",
                                    "MFTBOMBatchReplaceListPlugin_10", "mmc-fmm-formplugin"),
                                bomNumber, seq, materialNumber));
                        errorBomKeySet.add(bomKeys);
                        continue;
                    }
                }
            }

            // 新加校验条件--单据级控制(添加/重新替代)选择的分录ID是否重复。
            if ((StringUtils.equals(opKey, REPLACE_ADD) || StringUtils.equals(opKey, REPLACE_RESET))) {
                // 需要BOM对应的是组件选配来进行限制
                // 一是对应的BOM类型必须为组件选配且选项必须是勾选的
                // 二是对应的BOM必须是单选存在多行子项件&&只有这个时候才进行提示。
                if (optBomIdSet.contains(bomId)) {
                    // Only BOMs in optBomIdSet, supplied by the caller, are limited to one
                    // selected entry. The set counts distinct entry ids, so the same entry seen
                    // twice does not fail.
                    Set<Long> bEntryIdSet = bomAndEntryMap.get(bomId);
                    if (bEntryIdSet == null) {
                        bEntryIdSet = new HashSet<>(16);
                    }
                    bEntryIdSet.add(bomEntry.getLong("entryid"));
                    bomAndEntryMap.put(bomId, bEntryIdSet);

                    // Example: entries 501 and 502 of BOM 7 are selected. 501 passes, and 502
                    // raises the size to 2 and fails. Only 502's key is marked as an error, so
                    // 501's key survives if it lies in another replace group.
                    if (bEntryIdSet.size() > 1) {
                        errorSb.append(String.format(ResManager.loadKDString(
                            "第“%1$s”行组件“%2$s”，BOM“%3$s”的类型为组件选配且选项控制为单选，只允许选择一行分录进行替代处理。",
                            "MFTBOMBatchReplaceListPlugin_24", "mmc-fmm-formplugin"), seq, materialNumber, bomNumber));

                        // 错误的要从集合中进行删除，防止最后多执行了替代方案
                        errorBomKeySet.add(bomKeys);
                        continue;
                    }
                }
            }

            // 校验分子分母--需要单独判断
            if (StringUtils.equals(opKey, REPLACE_ADD) || StringUtils.equals(opKey, REPLACE_RESET)) {
                // A zero or negative numerator or denominator rejects add and reset; delete does
                // not run this check.
                BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entryqtynumerator");
                BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entryqtydenominator");
                // 分子或者分母小于或者等于0时，提示不允许做替代处理
                if ((entryqtynumerator.compareTo(BigDecimal.ZERO) <= 0)
                    || (entryqtydenominator.compareTo(BigDecimal.ZERO) <= 0)) {
                    errorSb.append(String
                        .format(ResManager.loadKDString("BOM“%1$s”对应的第‘%2$s“行组件“%3$s”的分子或分母为0，不允许进行%4$s。",
                            "MFTBOMBatchReplaceListPlugin_29", "mmc-fmm-formplugin"), bomNumber, seq, materialNumber, opName));
                    // 错误的要从集合中进行删除，防止最后多执行了替代方案
                    errorBomKeySet.add(bomKeys);
                    continue;
                }
            }

            // Passing keys are collected here and filtered against errorBomKeySet after the loop,
            // so one failing entry drops its key even when other entries of that key passed.
            bomKeySet.add(bomKeys);
        }
        // Example: key 7_G1 has entry A, which passes, and entry B, which fails; 7_G1 lands in
        // both sets and is removed here.
        bomKeySet.removeAll(errorBomKeySet);

        // 保存对应选中的BOM分录信息
        if (!bomKeySet.isEmpty()) {
            // Second pass fills the caller's bomentryIdSet with every selected entry of the
            // surviving keys and sets one tag per key. When a key has several entries, the tag
            // describes the last one in query order.
            for (DynamicObject bomEntry : coll) {
                // 只获取与错误信息一致的分录数据
                Long bomId = bomEntry.getLong("bomid");
                String entryReplacegroup = bomEntry.getString("entryreplacegroup");
                String bomKeys = BomReplaceUtils.getBomKeys(bomId, entryReplacegroup);
                if (bomKeySet.contains(bomKeys)) {
                    bomentryIdSet.add(bomEntry.getLong("entryid"));
                    String bomNumber =
                        BomReplaceUtils.getBomNumberFromCache(bomEntry.getLong("bomid"), bomCacheMap);
                    String materialNumber =
                        BomReplaceUtils.getMaterialNumberFromCache(bomEntry.getLong("entrymaterialid"), materialNumberMap);
                    int seq = bomEntry.getInt("entryseq");
                    bomTagMap.put(bomKeys,
                        String.format(ResManager.loadKDString("BOM“%1$s”的第“%2$s”行组件“%3$s”。",
                            "MFTBOMBatchReplaceListPlugin_13", "mmc-fmm-formplugin"), bomNumber, seq, materialNumber));
                }
            }
        }
        // Only keys free of errors are returned; the error texts stay in errorSb for the caller to
        // show or fold into later messages.
        return bomKeySet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String opkey = operate.getOperateKey();
        // Only the three replacement operations are validated here; the log operation is handled
        // in the last branch.
        if (StringUtils.equals(opkey, REPLACE_ADD) || StringUtils.equals(opkey, REPLACE_DEL)
            || StringUtils.equals(opkey, REPLACE_RESET)) {

            // 确认后再次执行时不再重复校验
            RefObject<String> afterConfirm = new RefObject<>();
            // confirmCallBack sets afterconfirm when the user answers Yes. Returning lets the
            // operation run on the page-cache values stored by the earlier validated pass.
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }

            // 1.若列表未选中任何行，或者选择的BOM已被删除则不让其操作
            Object[] pkIds = this.getSelectIdList();
            if (!checkSelectDataSize(pkIds)) {
                e.setCancel(true);
                return;
            }

            // 2.需要特殊判断是否是支持被选择
            if (!checkSelectModel()) {
                e.setCancel(true);
                return;
            }

            // 3.创建组织是否一致
            Set<Long> orgIds = getOrgIds(pkIds);
            if (orgIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的BOM的创建组织不一致，不允许同时进行操作。",
                    "MFTBOMBatchReplaceListPlugin_33", "mmc-fmm-formplugin"));
                e.setCancel(true);
                return;
            }

            // The set cannot be empty here, because checkSelectDataSize confirmed that the
            // selected BOMs exist, and the check above limits it to one org.
            Long orgId = orgIds.iterator().next();

            // 需要校验业务组织与BOM组织是否是一致
            if (!orgId.equals(getBizOrgId())) {
                // getBizOrgId is the list's org taken from the page cache; the operations only run
                // on BOMs created by that org.
                this.getView()
                    .showTipNotification(ResManager.loadKDString("当前列表的业务组织与BOM的创建组织不一致，不允许进行相关操作。",
                        "MFTBOMBatchReplaceListPlugin_26", "mmc-fmm-formplugin"));
                e.setCancel(true);
                return;
            }

            // 4.需要判断当前行是否支持替代处理，若都不支持，则提示，同时不让继续操作
            Object[] pkEntryIds = this.getSelectEntryIdList();
            Map<String, String> bomTagMap = new HashMap<>(16);
            Set<Long> bomentryIdSet = new HashSet<>(16);
            StringBuilder tipSb = new StringBuilder();

            // 组件选配且单选控制的BOM
            Set<Long> optBomIdSet = BomReplaceUtils.getOptBomIdSet(BomReplaceUtils.convertObjToSet(pkIds));
            // tipSb collects the per-entry errors. It is shown here only if no key survives;
            // otherwise it is carried into the plan-matching messages below.
            Set<String> bomKeySet =
                this.checkAndGetEntryData(pkEntryIds, opkey, bomTagMap, tipSb, bomentryIdSet, optBomIdSet);
            if (BomReplaceUtils.isNullSet(bomKeySet) || BomReplaceUtils.isNullSet(bomentryIdSet)) {
                if (tipSb.length() > 0) {
                    this.getView().showTipNotification(tipSb.toString());
                }
                e.setCancel(true);
                return;
            }

            // 保存一份起来防止再进行查找的耗时
            this.setPageCacheValue(PC_ORGID, String.valueOf(orgId));
            this.setPageCacheValue(PC_BOMKEYS, bomKeySet.toString());
            this.setPageCacheValue(PC_BOMENTRYIDSET, bomentryIdSet.toString());
            if (StringUtils.equals(opkey, REPLACE_ADD) || StringUtils.equals(opkey, REPLACE_RESET)) {
                // 5.需要判断当前选择的BOM是否有对应的替代方案，若没有找到对应的替代方案，需要提示用户不支持再次添加替代
                Map<String, Set<Long>> bomReplaceMap =
                    BomReplaceUtils.getBomReplacePlanMap(orgId, bomentryIdSet, StringUtils.equals(opkey, REPLACE_ADD));
                // batchsize counts surviving keys, while pkIds.length counts selected BOMs; the
                // checks below use both.
                int batchsize = bomKeySet.size();

                // Declared outside the loop: after the loop it holds the plan set of the last key,
                // and the single-key check below relies on that.
                Set<Long> replacePlanIdSet = null;
                // 存储能批量的数据
                JSONObject bomKeyAndReplaceIdJs = new JSONObject();
                // 获取能否支持
                for (String bomKeys : bomKeySet) {
                    String bomTag = bomTagMap.get(bomKeys);
                    // Plans matched per key for this org and these entry ids; the last argument to
                    // the helper marks whether the operation is an add.
                    replacePlanIdSet = bomReplaceMap.get(bomKeys);
                    if (BomReplaceUtils.isNullSet(replacePlanIdSet)) {
                        tipSb.append(String.format(ResManager.loadKDString("%1$s 没有匹配到对应的替代方案。",
                            "MFTBOMBatchReplaceListPlugin_14", "mmc-fmm-formplugin"), bomTag));
                        continue;
                    }

                    // Several plans are accepted only when exactly one BOM and one key are
                    // selected, because the user must then pick one; otherwise the key is reported
                    // and left out of the JSON.
                    if ((pkIds.length > 1 || batchsize > 1) && (replacePlanIdSet.size() > 1)) {
                        tipSb.append(String.format(ResManager.loadKDString(
                            "%1$s 匹配到了%2$s个替代方案，只允许选择一张BOM并选择对应的替代方案后才允许执行。",
                            "MFTBOMBatchReplaceListPlugin_15", "mmc-fmm-formplugin"), bomTag, replacePlanIdSet.size()));
                        continue;
                    }

                    // 存储一行的替代方案
                    bomKeyAndReplaceIdJs.put(bomKeys, replacePlanIdSet.iterator().next());
                }

                // 若存在多个替代方案，打开替代方案列表
                if ((batchsize == 1) && (replacePlanIdSet != null) && (replacePlanIdSet.size() > 1)) {

                    // 存在不同的替代方案时，显示错误信息
                    if (tipSb.length() > 1) {
                        // 若有错误信息，先提示
                        this.getView().showTipNotification(tipSb.toString());
                        // Reached when several plans matched but the key was still reported, for
                        // example when two BOMs were selected and only one key survived; the tip
                        // is shown and the list is not opened.
                        e.setCancel(true);
                        return;
                    }

                    // 查找当前页面的替代方案
                    List<QFilter> qFilters = getShowParams(replacePlanIdSet, opkey);
                    // Opens the plan list limited to the matched ids, with opkey as the callback
                    // id. The operation is cancelled here, and closedCallBack continues with the
                    // chosen plan.
                    showBomList(qFilters, opkey);
                    e.setCancel(true);
                } else {
                    // 存起来一份
                    this.setPageCacheValue(PC_BOMKEYSREPLACEPLANID, bomKeyAndReplaceIdJs.toJSONString());
                    // With a non-empty JSON and no errors, the event is not cancelled, so the
                    // operation runs and afterDoOperation executes the cached key-to-plan pairs.
                    if (bomKeyAndReplaceIdJs.size() > 0) {
                        if (tipSb.length() > 1) {
                            // 存在不同的替代方案，提示用户进行处理
                            StringBuilder tipMsg = new StringBuilder();
                            // Example: keys A and B, where A matched plan 10 and B matched none.
                            // The JSON holds only A, and the message reports B and gives the count
                            // 1.
                            tipMsg.append(String.format(
                                ResManager.loadKDString(
                                    "检测到如下BOM数据无法自动匹配替代方案并执行替代，是否继续执行其他BOM数据(共%1$s条)的替代？\r\n 具体错误信息如下：\r\n %2$s",
                                    "MFTBOMBatchReplaceListPlugin_34", "mmc-fmm-formplugin"),
                                bomKeyAndReplaceIdJs.size(), tipSb));

                            // Yes re-invokes the operation through confirmCallBack, which then
                            // skips validation and runs only the keys stored in the JSON.
                            ConfirmCallBackListener listener = new ConfirmCallBackListener(opkey, this);
                            this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo, listener);
                            e.setCancel(true);
                        }
                    } else {
                        // 若有错误信息，直接提示
                        if (tipSb.length() > 1) {
                            this.getView().showTipNotification(tipSb.toString());
                        }
                        // No key got exactly one plan, so nothing is run.
                        e.setCancel(true);
                    }
                }

            } else {
                // 若存在不可支持的BOM数据，需要提示
                StringBuilder tipMsg = new StringBuilder();
                // Delete always asks for confirmation, with or without errors. The actual run
                // follows after confirmCallBack re-invokes it and afterDoOperation reads the
                // cache.
                if (tipSb.length() > 1) {
                    tipMsg.append(String.format(
                        ResManager.loadKDString(
                            "系统检查到所选择的BOM有如下错误，是否继续执行其他BOM数据(共%1$s条)的替代删除？\r\n 具体错误信息如下：\r\n %2$s",
                            "MFTBOMBatchReplaceListPlugin_36", "mmc-fmm-formplugin"),
                        bomKeySet.size(), tipSb));
                } else {
                    tipMsg.append(ResManager.loadKDString("您确定要执行替代删除操作吗？", "MFTBOMBatchReplaceListPlugin_16",
                        "mmc-fmm-formplugin"));
                }
                ConfirmCallBackListener listener = new ConfirmCallBackListener(opkey, this);
                this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo, listener);
                e.setCancel(true);
            }
        } else if (OPERATION_REPLACEUPDATELOG.equals(opkey)) {
            // 添加替代日志查看
            Object[] pkIds = this.getSelectIdList();

            // Opens the replacement plan log list in a new main tab. With no BOM selected it
            // filters by the list's business org; otherwise it filters by the selected BOM ids.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("mpdm_replaceplan_log");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilter = new ListFilterParameter();
            // 传递筛选条件
            QFilter qFilter = null;
            if (pkIds == null || pkIds.length <= 0 || pkIds[0] == null || pkIds[0].equals(0L)) {
                qFilter = new QFilter("org", "=", this.getBizOrgId());
            } else {
                qFilter = new QFilter("entryentity.bomid", "in", pkIds);
            }
            listFilter.setFilter(qFilter);

            // Newest log first, then by plan and entry sequence within each log.
            listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");
            listShowParameter.setListFilterParameter(listFilter);
            this.getView().showForm(listShowParameter);
        }

    }

    /**
     * 公用页面， 获取不同操作的过滤条件
     *
     * @param replacePlanIdSet 替代方案ID集合
     * @param opKey 操作标识
     */
    private List<QFilter> getShowParams(Set<Long> replacePlanIdSet, String opKey) {
        // An empty id set gives the filter 1 != 1, which matches no plan instead of listing every
        // plan.
        List<QFilter> retQFilters = new ArrayList<>(16);
        if (!replacePlanIdSet.isEmpty()) {
            QFilter retQFilter = new QFilter("id", "in", replacePlanIdSet);
            retQFilters.add(retQFilter);
        } else {
            QFilter retQFilter = new QFilter("1", "!=", 1);
            retQFilters.add(retQFilter);
        }
        return retQFilters;
    }

    /**
     * 显示替代方案列表供选择
     * 
     * @param qFilters 过滤条件
     * @param key 回调标识
     **/
    public void showBomList(List<QFilter> qFilters, String key) {
        // The CloseCallBack carries the operation key as action id, so closedCallBack knows
        // whether the pick is for add or reset.
        ListShowParameter showParams = ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, false);
        // 设置过滤条件
        ListFilterParameter filterParam = showParams.getListFilterParameter();
        filterParam.setQFilters(qFilters);
        CloseCallBack callBack = new CloseCallBack(this, key);
        showParams.setCloseCallBack(callBack);
        this.getView().showForm(showParams);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 删除 重新替代 添加替代的处理
        if (REPLACE_DEL.equals(callBackId) || REPLACE_ADD.equals(callBackId) || REPLACE_RESET.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // Marks the re-invoked operation so that beforeDoOperation returns at once and the
                // operation goes on to afterDoOperation with the values cached in the first pass.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(callBackId, operateOption);
            }
        }
    }

    /***
     * 获取业务组织
     * 
     */
    private Long getBizOrgId() {
        // Reads the createOrg entry of the page cache service; it must hold a numeric id, or
        // Long.parseLong throws.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String createOrg = pageCache.get("createOrg");
        return Long.parseLong(createOrg);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the plan list was closed without a selection.
        ListSelectedRowCollection retCol = (ListSelectedRowCollection) e.getReturnData();
        if (retCol == null) {
            return;
        }
        String actID = e.getActionId();
        if (StringUtils.isEmpty(actID)) {
            return;
        }

        // 替代方案列表选择数据后的处理
        if (REPLACE_ADD.equalsIgnoreCase(actID) || REPLACE_RESET.equalsIgnoreCase(actID)) {

            Long replacePlanId = 0L;

            // When several rows come back, the primary key of the last one is used.
            for (int i = 0; i < retCol.size(); i++) {
                ListSelectedRow row = retCol.get(i);
                replacePlanId = Long.parseLong(row.getPrimaryKeyValue().toString());
            }

            if (replacePlanId == null || replacePlanId.equals(0L)) {
                return;
            }

            // 校验所选替代方案数据
            if (!checkReplacePlanData(replacePlanId)) {
                return;
            }

            // 从PageCache获取参数信息
            String bomKeys = this.getPageCacheValue(PC_BOMKEYS);
            // These cache values were written by the beforeDoOperation pass that opened the plan
            // list.
            String orgIds = this.getPageCacheValue(PC_ORGID);
            Long orgId = Long.parseLong(orgIds);
            String bomEntryIdSets = this.getPageCacheValue(PC_BOMENTRYIDSET);
            // execOp gets the chosen plan id and a null JSON. That works because execOp reads the
            // JSON only when the id is 0, which the check above rules out.
            Set<Long> bomEntryIdSet = BomReplaceUtils.ParseStringToLongSet(bomEntryIdSets);

            // key=BOM ID + 替代组，value=替代方案
            this.execOp(actID, orgId, bomKeys, bomEntryIdSet, replacePlanId, null);
        }
    }

    /**
     * 用于存储操作信息，防止再次确定时查询操作
     */
    public void setPageCacheValue(String key, String value) {
        // The page cache belongs to this view and survives between the separate requests of the
        // list, which is how beforeDoOperation hands values to the later callbacks.
        this.getPageCache().put(key, value);
    }

    /**
     * 用于获取操作信息，提升分析耗时
     */
    public String getPageCacheValue(String key) {
        return this.getPageCache().get(key);
    }

    /***
     * 操作执行后按缓存的信息执行替代处理
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String opKey = e.getOperateKey();
        // Runs only when the event was not cancelled, either on the first pass without errors or
        // on the re-invocation after a Yes.
        if (REPLACE_ADD.equalsIgnoreCase(opKey) || REPLACE_RESET.equalsIgnoreCase(opKey)
            || REPLACE_DEL.equalsIgnoreCase(opKey)) {

            // 从PageCache获取参数信息
            String bomKeys = this.getPageCacheValue(PC_BOMKEYS);
            String orgIds = this.getPageCacheValue(PC_ORGID);
            Long orgId = Long.parseLong(orgIds);
            String bomEntryIdSets = this.getPageCacheValue(PC_BOMENTRYIDSET);
            Set<Long> bomEntryIdSet = BomReplaceUtils.ParseStringToLongSet(bomEntryIdSets);
            // 存储的所有替代方案信息
            String bomKeyAndReplaceIds = getPageCacheValue(PC_BOMKEYSREPLACEPLANID);
            // Defaults to an empty JSON when nothing is cached under the plan key.
            JSONObject bomKeyAndReplaceIdJs = new JSONObject(16);
            if (!kd.bos.util.StringUtils.isEmpty(bomKeyAndReplaceIds)) {
                bomKeyAndReplaceIdJs = JSON.parseObject(bomKeyAndReplaceIds);
            }
            // key=BOM ID + 替代组，value=替代方案
            this.execOp(opKey, orgId, bomKeys, bomEntryIdSet, 0L, bomKeyAndReplaceIdJs);
        }

    }

    /**
     * 替代的执行替代方法，公用
     */
    public boolean execOp(String opKey, Long orgId, String bomKeys, Set<Long> bomEntryIdSet, Long replacePlanId,
        JSONObject bomKeyAndReplaceIdJs) {
        // Both maps are keyed by replace group number: one maps to the plan id, the other to the
        // entry ids to process.
        Map<String, Long> bomReplaceMap = new HashMap<>(64);
        Map<String, Set<Long>> bomentryIdMap = new HashMap<>(64);
        Set<String> bomKeySet = BomReplaceUtils.ParseStringToSet(bomKeys);
        // 查询各种的BOM对应的替代组--再次判断其他的分录是否也执行了，提升用户的效果。。
        Map<String, String> replaceGroupNoMap = new HashMap<>(16);
        // The helper returns the entry ids to process for each key, and fills replaceGroupNoMap
        // with each key's group number.
        Map<String, Set<Long>> keyGroupMap = BomReplaceUtils.queryBomKeyGroup(bomEntryIdSet, opKey, replaceGroupNoMap);
        for (String bomKey : bomKeySet) {
            // 获取需要执行的新的分录集合,防止出现先取消子项件不带出主物料提示的问题
            Set<Long> newBomEntryIdSet = keyGroupMap.get(bomKey);
            // A key without entries aborts the whole call before any log is written, so none of
            // the keys are processed.
            if (newBomEntryIdSet == null || newBomEntryIdSet.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "您所选择的BOM未找到符合替代条件的数据，可能已进行了替代处理，请刷新数据后重试。",
                        "MFTBOMBatchReplaceListPlugin_28", "mmc-fmm-formplugin"));
                return false;
            }

            // 满足条件才进行存入数据
            Long newReplacePlanId = replacePlanId.equals(0L) ? bomKeyAndReplaceIdJs.getLong(bomKey) : replacePlanId;
            // The plan is the explicit id when it is non-zero (plan list path), or else the key's
            // JSON entry (afterDoOperation path). Example: replacePlanId 0 and JSON {"7_G1":10}
            // give 10 for key 7_G1.
            String replaceGroupNo = replaceGroupNoMap.get(bomKey);

            // 确保添加或者重新替代时替代方案一定存在
            if ((REPLACE_ADD.equalsIgnoreCase(opKey) || REPLACE_RESET.equalsIgnoreCase(opKey))
                && (newReplacePlanId == null || newReplacePlanId.equals(0L))) {
                // Add and reset skip a key that has no plan; delete keeps the key whatever its
                // plan value.
                continue;
            }
            bomReplaceMap.put(replaceGroupNo, newReplacePlanId);
            bomentryIdMap.put(replaceGroupNo, newBomEntryIdSet);
        }

        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        // Writes one execution log covering all collected groups and returns its id; null or 0
        // means there is nothing to run.
        Long logId = impl.insertExecLogByBatch(bomReplaceMap, bomentryIdMap, orgId, opKey);

        if (logId == null || logId.equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("未生成运算日志信息。",
                "MFTBOMBatchReplaceListPlugin_18", "mmc-fmm-formplugin"));
            return false;
        }

        // 异步处理，用于更新替代
        ThreadPools.executeOnceIncludeRequestContext("MMC-ReplacePlanUpdateBom-logId-" + logId, new ReplacePlanUpdateBomRunner(
            RequestContext.get(), logId));

        // The update runs on a thread pool with the captured request context, under a task name
        // that carries the log id. The log form opens straight away, so the update may still be
        // running.
        this.showLogForm(logId);

        return true;
    }

    /***
     * 打开替代运算日志
     * 
     */
    private void showLogForm(Long id) {
        // Opens the log bill in view mode, passing its id both as the primary key and as the
        // custom parameter id.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mpdm_replaceplan_log");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递数据
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);
    }

    /***
     * 
     * 检查所选替代方案的数据，有错误信息时提示
     * 
     * @param id
     * @return
     */
    private boolean checkReplacePlanData(Long id) {

        // BomReplaceUtils returns an error message for the plan, and an empty message means the
        // plan can be used; otherwise the message is shown and closedCallBack stops.
        String msg = BomReplaceUtils.checkReplacePlanData(id);

        if (kd.bos.util.StringUtils.isEmpty(msg)) {
            return true;
        }

        this.getView().showTipNotification(msg);
        return false;
    }

}
