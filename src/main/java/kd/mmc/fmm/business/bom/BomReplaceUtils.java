/*
 * Static helpers for BOM substitute handling: reading the substitute-rule switches, validating a
 * substitute plan, grouping selected BOM entries under a bomId_group key, and matching plans
 * against those groups. Entry rows come from one shared select list, queried either by entry ID or
 * by whole group and ordered by entry sequence. getBomReplacePlanMap builds the key groups first
 * and loads the candidate plans once. It then tests every plan against every group using the rule
 * switches from getRepConfigSet. The *FromCache helpers fill a map owned by the caller so that
 * repeated lookups query only once.
 */
package kd.mmc.fmm.business.bom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * BOM替代处理的公共方法：替代规则、替代方案检查与匹配、BOM分录的替代组
 */
public class BomReplaceUtils {
    private static final String MFTBOM = "pdm_mftbom";
    private static final String REPLACEPLAN = "mpdm_replaceplan";
    /**
     * Shared select list that aliases entry columns to flat names such as bomid, entryid and
     * entrymaterialid. The row readers below look fields up by these aliases, so renaming an alias
     * breaks those lookups.
     */
    private static final String ENTRY_FIELDS = "id bomid,entry.id entryid,entry.seq entryseq,entry.entryreplaceplan entryreplaceplan,"
            + "entry.entrytype entrytype,entry.entryreplacegroup entryreplacegroup,entry.entrymaterialid entrymaterialid,"
            + "entry.entryisjumplevel entryisjumplevel,entry.entryisreplace entryisreplace,entry.entryqtynumerator entryqtynumerator,"
            + "entry.entryqtydenominator entryqtydenominator,entry.entryversion entryversion,entry.entryauxproperty auxpropertyid";

    private BomReplaceUtils() {
    }

    /**
     * BOM中某替代方案、替代组的分录，按是否替代件分为"true"/"false"两组
     */
    public static Map<String, Set<Long>> queryReplaceEntry(long bomId, long replacePlanId, String replaceGroup) {
        QFilter filter = new QFilter("id", "=", bomId).and("entry.entryreplaceplan", "=", replacePlanId)
                .and("entry.entryreplacegroup", "=", replaceGroup);
        Map<String, Set<Long>> map = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(MFTBOM, "entry.id entryid,entry.entryisreplace isreplace", filter.toArray())) {
            // The key is String.valueOf of the boolean, so only "true" and "false" can appear. A
            // key is absent when no entry of that kind matches.
            map.computeIfAbsent(String.valueOf(row.getBoolean("isreplace")), k -> new HashSet<>(16)).add(row.getLong("entryid"));
        }
        return map;
    }

    /**
     * 替代规则：版本匹配、辅助属性匹配、用量比例匹配、约分处理、计算替代用量
     */
    public static Map<String, Boolean> getRepConfigSet() {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig",
                "entryver,auxproperties,numrate,isreduction,iscalculate",
                new QFilter("id", "=", ReplacePlanConsts.BOMREPCONFIGID).toArray());
        Map<String, Boolean> map = new HashMap<>(8);
        map.put("isNeedVer", config != null && config.getBoolean("entryver"));
        map.put("isNeedAuxp", config != null && config.getBoolean("auxproperties"));
        map.put("isNeedNum", config != null && config.getBoolean("numrate"));
        // The defaults differ: with no rule record, the three matching switches fall back to
        // false, but isReduction and isCalculate fall back to true.
        map.put("isReduction", config == null || config.getBoolean("isreduction"));
        map.put("isCalculate", config == null || config.getBoolean("iscalculate"));
        return map;
    }

    /**
     * 检查替代方案数据的完整性，无错误时返回空
     */
    public static String checkReplacePlanData(Long planId) {
        // Checks run in order and return the first failure's localized message. A plan with
        // several problems therefore reports only the earliest one.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, REPLACEPLAN);
        if (plan == null) {
            return ResManager.loadKDString("所选的替代方案不存在，请刷新后重新选择。", "BomReplaceUtils_0", "mmc-fmm-business");
        }
        String number = plan.getString("number");
        boolean hasMain = false;
        for (DynamicObject main : plan.getDynamicObjectCollection("mainmaterentry")) {
            // OR-accumulates the flag, so one main-material row flagged isreplace is enough. An
            // empty main-material collection fails this check.
            hasMain |= main.getBoolean("isreplace");
        }
        if (!hasMain) {
            return String.format(ResManager.loadKDString("替代方案“%s”的主物料没有替代主料。", "BomReplaceUtils_1", "mmc-fmm-business"), number);
        }
        Map<Integer, Integer> repMainCount = new LinkedHashMap<>(8);
        for (DynamicObject rep : plan.getDynamicObjectCollection("repmaterentry")) {
            // Counts, per priority, how many substitute rows are flagged isrep. Unflagged rows add
            // 0, so their priority still appears in the map. Example: priorities 1, 1, 2 with
            // isrep true, false, false give {1=1, 2=0}, and priority 2 then fails below.
            repMainCount.merge(rep.getInt("reppriority"), rep.getBoolean("isrep") ? 1 : 0, Integer::sum);
        }
        if (repMainCount.isEmpty()) {
            return String.format(ResManager.loadKDString("替代方案“%s”没有替代物料。", "BomReplaceUtils_2", "mmc-fmm-business"), number);
        }
        for (Map.Entry<Integer, Integer> e : repMainCount.entrySet()) {
            // Each priority needs exactly one flagged row. A count of 0, or of 2 or more, returns
            // the message for the first offending priority in insertion order.
            if (e.getValue() != 1) {
                return String.format(ResManager.loadKDString("替代方案“%1$s”中优先级为%2$s的替代物料须有且只有一个替代主料。", "BomReplaceUtils_3",
                        "mmc-fmm-business"), number, e.getKey());
            }
        }
        return null;
    }

    /**
     * Parses each non-null key through its string form. It keeps first-seen order and drops
     * duplicates. A non-numeric key throws NumberFormatException.
     */
    public static Set<Long> convertObjToSet(Object[] pks) {
        Set<Long> set = new LinkedHashSet<>(16);
        for (Object pk : pks) {
            if (pk != null) {
                set.add(Long.valueOf(pk.toString()));
            }
        }
        return set;
    }

    /**
     * 按分录ID查询BOM分录，每个分录一行
     */
    public static DynamicObjectCollection queryBomEntryById(Set<Long> entryIds) {
        // Returns one row per matching entry, sorted by entry sequence. An ID with no matching
        // entry simply produces no row.
        return QueryServiceHelper.query(MFTBOM, ENTRY_FIELDS, new QFilter("entry.id", "in", entryIds).toArray(), "entry.seq");
    }

    public static String getBomNumberFromCache(Long bomId, Map<Long, DynamicObject> cache) {
        return getBomFromCache(bomId, cache).getString("number");
    }

    public static boolean getBomIsEnableFromCache(Long bomId, Map<Long, DynamicObject> cache) {
        return getBomFromCache(bomId, cache).getBoolean("enable");
    }

    private static DynamicObject getBomFromCache(Long bomId, Map<Long, DynamicObject> cache) {
        // Caches the three-column row per BOM ID in the caller's map, so number and enable lookups
        // for the same BOM share one query.
        return cache.computeIfAbsent(bomId, id -> QueryServiceHelper.queryOne(MFTBOM, "id,number,enable", new QFilter("id", "=", id).toArray()));
    }

    public static String getMaterialNumberFromCache(Long materialId, Map<Long, String> cache) {
        return cache.computeIfAbsent(materialId, id -> {
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "number", new QFilter("id", "=", id).toArray());
            // A missing material is cached as an empty string, so later calls for that ID do not
            // query again.
            return material == null ? "" : material.getString("number");
        });
    }

    /**
     * BOM的替代键：BOM ID_替代组号（未替代时替代组号为空）
     */
    public static String getBomKeys(Long bomId, String replaceGroup) {
        // Example: bomId 1001 with group "G1" gives "1001_G1". A null group gives "1001_", which
        // is the key for entries that have no substitute.
        return bomId + "_" + (replaceGroup == null ? "" : replaceGroup);
    }

    public static boolean isNullLong(Long value) {
        // Zero counts as empty. queryBomKeyGroup relies on this when it tests entryreplaceplan.
        return value == null || value == 0L;
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /**
     * BOM类型为组件选配、产品为配置件且选项控制为单选的BOM
     */
    public static Set<Long> getOptBomIdSet(Set<Long> bomIds) {
        Set<Long> set = new HashSet<>(16);
        DynamicObjectCollection boms = QueryServiceHelper.query(MFTBOM,
                "id,type.configtype configtype,materialid.configproperties configproperties,optioncontrol",
                new QFilter("id", "in", bomIds).toArray());
        for (DynamicObject bom : boms) {
            // All three coded conditions must hold. BOMs whose type, material setting or option
            // control is missing fail the equals checks and are left out.
            if ("A".equals(bom.getString("configtype")) && "3".equals(bom.getString("configproperties"))
                    && "A".equals(bom.getString("optioncontrol"))) {
                set.add(bom.getLong("id"));
            }
        }
        return set;
    }

    /**
     * 按替代键匹配可用的替代方案：方案的主物料与替代键的主料行一一对应（物料，按规则再比版本、辅助属性、用量比例）
     */
    public static Map<String, Set<Long>> getBomReplacePlanMap(Long orgId, Set<Long> bomEntryIds, boolean isAdd) {
        // For each key, the rows a plan must match. For an add, these are just the selected
        // entries under that key. Otherwise they are all non-substitute rows of the existing
        // group, queried once when the key first appears.
        Map<String, List<DynamicObject>> keyRows = new LinkedHashMap<>(16);
        for (DynamicObject row : queryBomEntryById(bomEntryIds)) {
            String key = getBomKeys(row.getLong("bomid"), row.getString("entryreplacegroup"));
            if (!keyRows.containsKey(key)) {
                keyRows.put(key, isAdd ? new ArrayList<>() : queryGroupRows(row.getLong("bomid"), row.getString("entryreplacegroup"), false));
            }
            if (isAdd) {
                keyRows.get(key).add(row);
            }
        }
        // Candidate plans are those the org can see through the base-data filter, in status C and
        // enabled. They are loaded once and reused for every key.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(REPLACEPLAN, orgId);
        DynamicObject[] plans = BusinessDataServiceHelper.load(REPLACEPLAN, "mainmaterentry.material,mainmaterentry.bomversion,"
                + "mainmaterentry.auxpty,mainmaterentry.mole,mainmaterentry.deno",
                new QFilter[] {filter, new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        Map<String, Boolean> config = getRepConfigSet();
        Map<String, Set<Long>> map = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> e : keyRows.entrySet()) {
            Set<Long> planIds = new LinkedHashSet<>(8);
            for (DynamicObject plan : plans) {
                if (isPlanMatch(plan.getDynamicObjectCollection("mainmaterentry"), e.getValue(), config)) {
                    planIds.add((Long) plan.getPkValue());
                }
            }
            // The same plan ID may be listed under several keys. A key whose rows match no plan
            // still maps to an empty set.
            map.put(e.getKey(), planIds);
        }
        return map;
    }

    private static boolean isPlanMatch(List<DynamicObject> mainRows, List<DynamicObject> bomRows, Map<String, Boolean> config) {
        // Plan main rows and BOM rows must be equal in number, and each plan row must find a BOM
        // row. When isNeedNum is on, every row's quantity ratio must also equal the first row's
        // ratio.
        if (mainRows.size() != bomRows.size()) {
            return false;
        }
        BigDecimal percent = null;
        for (DynamicObject main : mainRows) {
            DynamicObject bomRow = findBomRow(main, bomRows, config);
            if (bomRow == null) {
                return false;
            }
            BigDecimal rowPercent = MMCUtils.multiplyAndDivide(main.getBigDecimal("mole"), bomRow.getBigDecimal("entryqtydenominator"),
                    MMCUtils.multiply(main.getBigDecimal("deno"), bomRow.getBigDecimal("entryqtynumerator")));
            if (percent == null) {
                percent = rowPercent;
            } else if (config.get("isNeedNum") && percent.compareTo(rowPercent) != 0) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject findBomRow(DynamicObject main, List<DynamicObject> bomRows, Map<String, Boolean> config) {
        DynamicObject material = main.getDynamicObject("material");
        // Compares the BOM entry material with the plan material's masterid rather than its id. A
        // plan row without a material uses 0.
        long materialId = material == null ? 0L : material.getLong("masterid");
        for (DynamicObject row : bomRows) {
            // Version and auxiliary property are compared only when their rule switches are on.
            // The first qualifying row wins.
            if (row.getLong("entrymaterialid") == materialId
                    && (!config.get("isNeedVer") || row.getLong("entryversion") == main.getLong("bomversion"))
                    && (!config.get("isNeedAuxp") || row.getLong("auxpropertyid") == main.getLong("auxpty"))) {
                return row;
            }
        }
        return null;
    }

    /** 替代组中的分录：全部或只取主料行 */
    private static List<DynamicObject> queryGroupRows(long bomId, String replaceGroup, boolean withReplace) {
        QFilter filter = new QFilter("id", "=", bomId).and("entry.entryreplacegroup", "=", replaceGroup);
        // With withReplace false, only rows flagged as not substitute are kept. With true, the
        // whole group is returned.
        if (!withReplace) {
            filter.and("entry.entryisreplace", "=", false);
        }
        return QueryServiceHelper.query(MFTBOM, ENTRY_FIELDS, filter.toArray(), "entry.seq");
    }

    /** "[a, b]" 形式的文本转为ID集合 */
    public static Set<Long> ParseStringToLongSet(String text) {
        return RouteOldVsersionInitUtils.ParseStringToLongSet(text);
    }

    /** "[a, b]" 形式的文本转为集合 */
    public static Set<String> ParseStringToSet(String text) {
        if (text == null || text.length() < 2) {
            return Collections.emptySet();
        }
        Set<String> set = new LinkedHashSet<>(16);
        // Drops the first and last characters, then splits on comma plus space. Example: "[a, b]"
        // gives {a, b}, and "[]" gives an empty set. Input shorter than 2 characters returns an
        // immutable empty set, while every other path returns a mutable LinkedHashSet.
        for (String item : text.substring(1, text.length() - 1).split(", ")) {
            if (!item.isEmpty()) {
                set.add(item);
            }
        }
        return set;
    }

    /**
     * 按替代键分组所选分录：添加替代为未替代的所选分录（并给出新的替代组号），
     * 重新替代和替代删除为所选分录所在替代组的全部分录（替代组号不变）
     */
    public static Map<String, Set<Long>> queryBomKeyGroup(Set<Long> bomEntryIds, String opKey, Map<String, String> outReplaceGroupNoMap) {
        // Only the add operation is told apart. Every other opKey takes the whole-group path.
        boolean isAdd = "btn_addreplace".equals(opKey);
        Map<String, Set<Long>> map = new LinkedHashMap<>(16);
        for (DynamicObject row : queryBomEntryById(bomEntryIds)) {
            String group = row.getString("entryreplacegroup");
            String key = getBomKeys(row.getLong("bomid"), group);
            // Skips rows that do not fit the operation. Adds keep only entries with no substitute
            // plan, and other operations keep only entries that already have one.
            if (isAdd != isNullLong(row.getLong("entryreplaceplan"))) {
                continue;
            }
            if (isAdd) {
                map.computeIfAbsent(key, k -> new LinkedHashSet<>(16)).add(row.getLong("entryid"));
                // Creates one new group number per key, from a generated ID plus the sequence of
                // the first selected entry seen under that key. Later entries under the same key
                // reuse it.
                outReplaceGroupNoMap.computeIfAbsent(key, k -> ORM.create().genLongId(REPLACEPLAN) + "_" + row.getInt("entryseq"));
            } else if (!map.containsKey(key)) {
                Set<Long> ids = new LinkedHashSet<>(16);
                // Expands to every row of the existing group, substitute rows included, querying
                // once per key. The group number is passed out unchanged in the caller's map.
                queryGroupRows(row.getLong("bomid"), group, true).forEach(r -> ids.add(r.getLong("entryid")));
                map.put(key, ids);
                outReplaceGroupNoMap.put(key, group);
            }
        }
        return map;
    }
}
