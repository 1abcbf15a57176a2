/*
 * Stateless helpers for the process recipe form, which holds process rows (entryentity), component
 * rows (groupentity) and each component's stage rows (stageentity). Component rows sharing a
 * groupid form one group. The row with an empty proentryid holds the amount still to be assigned,
 * and rows with a proentryid are the portions assigned to that process. The sync methods keep
 * these rows in step when quantities change. loadBom and loadCopEntry expand a material's BOM into
 * JSON rows, recursing into jump-level components with a visited set that stops cycles, and
 * getMaterial and getQtyEntry index those rows.
 */
package kd.mmc.fmm.business.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工艺配方业务：工序、组件用量分配、阶梯用量与BOM展开
 */
public class ProgramBusiness {

    private static final String GROUP = "groupentity";

    private static final String STAGE = "stageentity";

    private static final String BOM = "pdm_mftbom";

    private static final String PRODUCT_LINE_OPERA = "fmm_productline_opera";

    /**
     * 用量类型下拉项：跳层件不能为阶梯用量
     */
    public List<ComboItem> getComboItems(boolean isJumpLevel) {
        // The codes are A variable, B fixed and C stage. C is left out for jump-level components.
        List<ComboItem> items = new ArrayList<>(3);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("变动", "ProgramBusiness_0", "mmc-fmm-business", new Object[0])), "A"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("固定", "ProgramBusiness_1", "mmc-fmm-business", new Object[0])), "B"));
        if (!isJumpLevel) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("阶梯", "ProgramBusiness_2", "mmc-fmm-business", new Object[0])), "C"));
        }
        return items;
    }

    /**
     * 组件（领料类别D）的物料
     */
    public Set<Long> getEntryUnionMat(DynamicObjectCollection groupCol) {
        return getMaterialIds(groupCol, "D");
    }

    /**
     * 联副产品（领料类别A、B）的物料
     */
    public Set<Long> getEntryStuffMat(DynamicObjectCollection groupCol) {
        return getMaterialIds(groupCol, "A", "B");
    }

    private Set<Long> getMaterialIds(DynamicObjectCollection groupCol, String... prodTypes) {
        Set<Long> matIds = new HashSet<>(groupCol.size());
        for (DynamicObject groupObj : groupCol) {
            DynamicObject matObj = groupObj.getDynamicObject("entrymaterial");
            // Matches prodtype against the given codes and collects the referenced material's id.
            // Rows without a material are skipped.
            if (matObj != null && Arrays.asList(prodTypes).contains(groupObj.getString("prodtype"))) {
                matIds.add(matObj.getLong("id"));
            }
        }
        return matIds;
    }

    /**
     * 生产线工序：已审核的生产线工序资料中该生产线的工序序列
     */
    public DynamicObjectCollection getProRouteProcess(long routeId, DynamicObject org) {
        // Reads only audited (status C) entries for this production line. The org base-data filter
        // is added only when an org is given. Rows come ordered by entry sequence, with aliases
        // such as proNum and procNo that callers read.
        QFilter filter = new QFilter("product_line", "=", routeId).and("status", "=", "C");
        if (org != null) {
            filter.and(BaseDataServiceHelper.getBaseDataFilter(PRODUCT_LINE_OPERA, org.getLong("id")));
        }
        String fields = "proseq_entryentity.step_sequence_num proNum, proseq_entryentity.step_sequence_seq procNo, "
                + "proseq_entryentity.step_sequence_num.name proDesc, proseq_entryentity.parent_sequence_new parentProNo, "
                + "proseq_entryentity.step stage, proseq_entryentity.milestone milestone";
        return QueryServiceHelper.query(PRODUCT_LINE_OPERA, fields, new QFilter[]{filter}, "proseq_entryentity.seq");
    }

    /**
     * 生产线中该工序的工序序列行，没有时为空
     */
    public DynamicObject getProRouteProcess(DynamicObject org, DynamicObject route, DynamicObject workProcedure) {
        if (route == null || workProcedure == null) {
            return null;
        }
        for (DynamicObject process : getProRouteProcess(route.getLong("id"), org)) {
            // Matches the procedure ID held in proNum and returns the first hit. The query runs
            // again on every call.
            if (process.getLong("proNum") == workProcedure.getLong("id")) {
                return process;
            }
        }
        return null;
    }

    /**
     * 工序行的变化同步到分配到该工序的组件行
     */
    public void syncProStage(IFormView fv, IDataModel dm, String fieldKey, Object value, int proRow) {
        DynamicObject proObj = dm.getEntryRowEntity("entryentity", proRow);
        if (proObj == null) {
            return;
        }
        String proEntryId = proObj.getString("id");
        DynamicObjectCollection groupCol = dm.getEntryEntity(GROUP);
        for (int i = 0; i < groupCol.size(); i++) {
            // Writes the same field value into every component row assigned to the changed process
            // row, then refreshes the component grid once.
            if (proEntryId.equals(groupCol.get(i).getString("proentryid"))) {
                dm.setValue(fieldKey, value, i);
            }
        }
        fv.updateView(GROUP);
    }

    /**
     * 失效时间要晚于生效时间
     */
    public boolean validateVal(Date validate, Date invalidate) {
        // Missing dates pass. Equal dates fail because after is strict.
        return validate == null || invalidate == null || invalidate.after(validate);
    }

    /**
     * 组件行按物料生产信息带出物料属性、发料方式、仓库等
     */
    public void setMatInfo(IFormView fv, IDataModel dm, DynamicObject material, int row) {
        DynamicObject org = (DynamicObject) dm.getValue("createorg");
        DynamicObject info = null;
        // Looks up the material's manufacturing info for the form's create org, audited and
        // enabled only. With no material or no org, info stays null and every mapped field below
        // is cleared.
        if (material != null && org != null) {
            info = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{
                new QFilter("masterid", "=", material.getLong("id")), new QFilter("createorg", "=", org.getLong("id")),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        }
        // Pairs of component field and manufacturing info field, copied in order.
        String[][] fields = {{"entrymaterialattr", "materialattr"}, {"entryissuemode", "issuemode"}, {"entryisbackflush", "isbackflush"},
            {"entryisstockalloc", "isstockallot"}, {"entrysupplyorg", "supplyorgunitid"}, {"entrywarehouse", "warehouse"},
            {"entrylocation", "location"}, {"entryoutorg", "outstorageunit"}, {"entryoutwarehouse", "outwarehouse"},
            {"entryoutlocation", "outwarelocation"}};
        dm.beginInit();
        for (String[] field : fields) {
            dm.setValue(field[0], info == null ? null : info.get(field[1]), row);
        }
        String matAttr = info == null ? null : info.getString("materialattr");
        // For two specific material attribute codes, the jump-level flag is forced off and its
        // field is locked. Any other attribute, or none, enables it.
        boolean isJumpEnable = !"10020".equals(matAttr) && !"10040".equals(matAttr);
        if (!isJumpEnable) {
            dm.setValue("entryisjumplevel", false, row);
        }
        dm.endInit();
        fv.setEnable(isJumpEnable, row, "entryisjumplevel");
    }

    /**
     * 标准用量不能小于已分配到工序的用量之和
     */
    public boolean isQtyEnableChange(IFormView fv, IDataModel dm, int row) {
        DynamicObject groupObj = dm.getEntryRowEntity(GROUP, row);
        // Compares quantities as numerator/denominator ratios at 10 decimals. Example: a standard
        // of 3/2 = 1.5 against assigned rows 1/2 and 1/2, totalling 1.0, allows the change. An
        // assigned total above 1.5 refuses it.
        BigDecimal stdQty = ratio(groupObj.getBigDecimal("entryqtynumerator"), groupObj.getBigDecimal("entryqtydenominator"));
        BigDecimal assignedQty = BigDecimal.ZERO;
        for (DynamicObject assignedObj : getAssignedRows(dm.getEntryEntity(GROUP), groupObj)) {
            assignedQty = assignedQty.add(ratio(assignedObj.getBigDecimal("qtynumerator"), assignedObj.getBigDecimal("qtydenominator")));
        }
        return stdQty.compareTo(assignedQty) >= 0;
    }

    private static BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        // A zero denominator yields zero instead of throwing ArithmeticException.
        return denominator.signum() == 0 ? BigDecimal.ZERO : numerator.divide(denominator, 10, RoundingMode.HALF_UP);
    }

    /**
     * 同一分组中已分配到工序的组件行
     */
    private List<DynamicObject> getAssignedRows(DynamicObjectCollection groupCol, DynamicObject groupObj) {
        List<DynamicObject> rows = new ArrayList<>();
        String groupId = groupObj.getString("groupid");
        // An empty group ID means the row belongs to no group, so nothing is returned. The row
        // itself is excluded by identity.
        if (isEmptyId(groupId)) {
            return rows;
        }
        for (DynamicObject obj : groupCol) {
            if (obj != groupObj && groupId.equals(obj.getString("groupid")) && !isEmptyId(obj.getString("proentryid"))) {
                rows.add(obj);
            }
        }
        return rows;
    }

    /**
     * Null, empty and "0" all count as no ID. The package uses this for groupid, cgroupid and
     * proentryid.
     */
    static boolean isEmptyId(String id) {
        return id == null || "".equals(id) || "0".equals(id);
    }

    /**
     * 标准用量、损耗变化后，同步到已分配行，并重算待分配用量与待分配固定损耗
     */
    public void syncEntryQty(IFormView fv, IDataModel dm, String fieldKey, BigDecimal value, int row) {
        DynamicObject groupObj = dm.getEntryRowEntity(GROUP, row);
        // Only the to-be-assigned row of a group, the one with an empty proentryid, drives the
        // sync. Edits on assigned rows return at once.
        if (groupObj == null || !isEmptyId(groupObj.getString("proentryid"))) {
            return;
        }
        List<DynamicObject> assignedRows = getAssignedRows(dm.getEntryEntity(GROUP), groupObj);
        BigDecimal assignedQty = BigDecimal.ZERO;
        BigDecimal assignedRate = BigDecimal.ZERO;
        for (DynamicObject assignedObj : assignedRows) {
            // Each assigned row takes the new value in the same field. Their quantities and
            // assigned rates are summed for the remaining-amount update below.
            assignedObj.set(fieldKey, value);
            assignedQty = assignedQty.add(assignedObj.getBigDecimal("qtynumerator"));
            assignedRate = assignedRate.add(assignedObj.getBigDecimal("assignrate"));
            if ("entryqtydenominator".equals(fieldKey)) {
                assignedObj.set("qtydenominator", value);
            }
        }
        if ("entryqtynumerator".equals(fieldKey)) {
            // The remaining numerator is the new standard numerator minus what the assigned rows
            // hold. Example: a new numerator of 10 with assigned rows of 3 and 4 leaves 3.
            groupObj.set("assignnumerator", value.subtract(assignedQty));
        } else if ("entryqtydenominator".equals(fieldKey)) {
            groupObj.set("assigndenominator", value);
            groupObj.set("qtydenominator", value);
        } else if ("fixscrap".equals(fieldKey)) {
            // Remaining fixed scrap follows the same rule, using the summed assigned rates.
            groupObj.set("tobeassignrate", value.subtract(assignedRate));
        }
        // Values were set directly on the objects rather than through the model, so the grid is
        // refreshed explicitly.
        fv.updateView(GROUP);
    }

    /**
     * 阶梯标准用量变化后，按已分配的阶梯用量重算待分配用量（旧值不需要）
     */
    public void syncStageEntryQty(IFormView fv, IDataModel dm, int stageRow, BigDecimal oldQty) {
        // Works on the component row that currently has focus, since the stage rows shown belong
        // to it. Only a to-be-assigned component recalculates.
        DynamicObject groupObj = dm.getEntryRowEntity(GROUP, dm.getEntryCurrentRowIndex(GROUP));
        DynamicObject stageObj = dm.getEntryRowEntity(STAGE, stageRow);
        if (groupObj == null || stageObj == null || !isEmptyId(groupObj.getString("proentryid"))) {
            return;
        }
        BigDecimal assignedQty = BigDecimal.ZERO;
        BigDecimal assignedRate = BigDecimal.ZERO;
        for (DynamicObject assignedStage : getAssignedStages(dm, groupObj, stageObj)) {
            assignedQty = assignedQty.add(assignedStage.getBigDecimal("assignedstagenumerator"));
            assignedRate = assignedRate.add(assignedStage.getBigDecimal("assginedstagefixscrap"));
        }
        // Remaining stage amounts are the stage's standard numerator and fixed scrap minus what
        // the matching stages of assigned rows hold. The denominator is copied unchanged. Example:
        // a stage numerator of 8 with assigned stages of 2 and 5 leaves 1.
        stageObj.set("assignstagenumerator", stageObj.getBigDecimal("stagenumerator").subtract(assignedQty));
        stageObj.set("assginstagedenominator", stageObj.get("stagedenominator"));
        stageObj.set("assginstagefixscrap", stageObj.getBigDecimal("stagefixscrap").subtract(assignedRate));
        fv.updateView(STAGE);
    }

    /**
     * 阶梯行的批量范围、固定、损耗率与用量同步到已分配行的对应阶梯
     */
    public void syncAssinedStageEntryQty(IFormView fv, IDataModel dm, int stageRow) {
        DynamicObject groupObj = dm.getEntryRowEntity(GROUP, dm.getEntryCurrentRowIndex(GROUP));
        DynamicObject stageObj = dm.getEntryRowEntity(STAGE, stageRow);
        if (groupObj == null || stageObj == null) {
            return;
        }
        // Copies these fields onto each assigned row's stage that points back to this stage.
        // Unlike syncStageEntryQty, it also runs when the focused component is an assigned row.
        String[] fields = {"batchstartqty", "batchendqty", "isstagefix", "stagescraprate", "stagenumerator", "stagedenominator", "stagefixscrap"};
        for (DynamicObject assignedStage : getAssignedStages(dm, groupObj, stageObj)) {
            for (String field : fields) {
                assignedStage.set(field, stageObj.get(field));
            }
        }
        fv.updateView(GROUP);
    }

    private List<DynamicObject> getAssignedStages(IDataModel dm, DynamicObject groupObj, DynamicObject stageObj) {
        List<DynamicObject> stages = new ArrayList<>();
        for (DynamicObject assignedObj : getAssignedRows(dm.getEntryEntity(GROUP), groupObj)) {
            // Assigned stages link back through stagesourceid, which holds the source stage's id.
            // Assigned rows without such a stage are skipped.
            DynamicObject assignedStage = getStageEntryObj(assignedObj, stageObj.getString("id"), "stagesourceid");
            if (assignedStage != null) {
                stages.add(assignedStage);
            }
        }
        return stages;
    }

    /**
     * 跳层组件加载出的下级组件行（按来源、上级分组逐层查找）
     */
    public Set<Integer> getJumpChildGroupindex(DynamicObjectCollection groupCol, Set<String> groupEntryIds, Set<Integer> indexSet) {
        Set<String> parentIds = new HashSet<>();
        // Seeds the parent IDs: any row whose id or cgroupid is in groupEntryIds contributes both
        // values. The given IDs are then added and empty IDs removed.
        for (DynamicObject groupObj : groupCol) {
            String id = groupObj.getString("id");
            if (groupEntryIds.contains(id) || groupEntryIds.contains(groupObj.getString("cgroupid"))) {
                parentIds.add(id);
                parentIds.add(groupObj.getString("cgroupid"));
            }
        }
        parentIds.addAll(groupEntryIds);
        parentIds.removeIf(ProgramBusiness::isEmptyId);
        boolean found = true;
        // Repeats full passes while a pass adds a new cgroupid. A row joins when its sourceid or
        // pgroupid is a known parent, and its own cgroupid then lets its children match, so
        // children at any depth are reached. Rows already in indexSet are skipped, and the loop
        // ends once a pass adds no new ID.
        while (found) {
            found = false;
            for (int i = 0; i < groupCol.size(); i++) {
                DynamicObject groupObj = groupCol.get(i);
                if (!indexSet.contains(i) && (parentIds.contains(groupObj.getString("sourceid")) || parentIds.contains(groupObj.getString("pgroupid")))) {
                    indexSet.add(i);
                    String childId = groupObj.getString("cgroupid");
                    found |= !isEmptyId(childId) && parentIds.add(childId);
                }
            }
        }
        // indexSet is filled in place and returned, so rows the caller already put in it stay and
        // are not added twice.
        return indexSet;
    }

    /**
     * 删除阶梯行时，删除已分配行中由它分配出的阶梯
     */
    public void deleteRelationStage(IDataModel dm, DynamicObject stageObj) {
        String stageId = stageObj.getString("id");
        for (DynamicObject groupObj : dm.getEntryEntity(GROUP)) {
            DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection(STAGE);
            // Removes, from every component row, each stage whose stagesourceid is the deleted
            // stage's id. The passed stage object itself is never removed here.
            stageCol.removeIf(obj -> obj != stageObj && stageId.equals(obj.getString("stagesourceid")));
        }
    }

    /**
     * 阶梯用量校验：阶梯组件要有阶梯行，起始批量小于截止批量，批量范围不重叠
     */
    public String stageEntryVal(DynamicObject groupObj) {
        if (!"C".equals(groupObj.getString("entryqtytype"))) {
            return "";
        }
        int seq = groupObj.getInt("seq");
        // Sorts a copy, so the form's stage order is left as it is.
        List<DynamicObject> stages = new ArrayList<>(groupObj.getDynamicObjectCollection(STAGE));
        if (stages.isEmpty()) {
            return String.format(ResManager.loadKDString("第%1$s行组件用量类型为阶梯，请录入阶梯用量。", "ProgramBusiness_3", "mmc-fmm-business", new Object[0]), seq);
        }
        for (DynamicObject stageObj : stages) {
            // Each stage needs start < end, and equal values fail. All ranges are checked before
            // overlap, so a bad range is reported first.
            if (stageObj.getBigDecimal("batchstartqty").compareTo(stageObj.getBigDecimal("batchendqty")) >= 0) {
                return String.format(ResManager.loadKDString("第%1$s行组件第%2$s行阶梯用量，起始批量必须小于截止批量。", "ProgramBusiness_4", "mmc-fmm-business", new Object[0]),
                        seq, stageObj.getInt("seq"));
            }
        }
        stages.sort((a, b) -> a.getBigDecimal("batchstartqty").compareTo(b.getBigDecimal("batchstartqty")));
        for (int i = 1; i < stages.size(); i++) {
            // After sorting by start, two ranges overlap when a start is below the previous end,
            // and touching ranges pass. Example: 0–100 then 100–200 passes, but 0–100 then 50–200
            // fails.
            if (stages.get(i).getBigDecimal("batchstartqty").compareTo(stages.get(i - 1).getBigDecimal("batchendqty")) < 0) {
                return String.format(ResManager.loadKDString("第%1$s行组件的阶梯批量范围存在重叠，请修改。", "ProgramBusiness_5", "mmc-fmm-business", new Object[0]), seq);
            }
        }
        return "";
    }

    /**
     * 已被组件分配的工序行主键
     */
    public Set<Long> getAssignPro(IDataModel dm) {
        Set<Long> proIds = new HashSet<>(16);
        for (DynamicObject groupObj : dm.getEntryEntity(GROUP)) {
            String proEntryId = groupObj.getString("proentryid");
            if (!isEmptyId(proEntryId)) {
                // Parses the string ID. A non-numeric value throws NumberFormatException.
                proIds.add(Long.parseLong(proEntryId));
            }
        }
        return proIds;
    }

    /**
     * 同一分组已分配到同一工序的行序号（从1开始），没有时为0
     */
    public int getSameAssign(JSONObject item, String groupId, DynamicObjectCollection groupCol) {
        // The item's id is the process row id, and a null groupId never matches. The method
        // returns index + 1 so that 0 can mean not found.
        String proEntryId = item.getString("id");
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupObj = groupCol.get(i);
            if (groupId != null && groupId.equals(groupObj.getString("groupid")) && proEntryId.equals(groupObj.getString("proentryid"))) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * 阶梯行的用量是否都已分配完（没有阶梯行也算）
     */
    public boolean isAllStageEntryAssigned(DynamicObject groupObj, String qtyField) {
        for (DynamicObject stageObj : groupObj.getDynamicObjectCollection(STAGE)) {
            // Any stage with a positive remaining amount in qtyField means the stages are not
            // done. Zero or negative counts as assigned.
            if (stageObj.getBigDecimal(qtyField).compareTo(BigDecimal.ZERO) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 组件行中字段值为该值的阶梯行
     */
    public DynamicObject getStageEntryObj(DynamicObject groupObj, String value, String fieldKey) {
        if (groupObj == null || value == null) {
            return null;
        }
        for (DynamicObject stageObj : groupObj.getDynamicObjectCollection(STAGE)) {
            if (value.equals(stageObj.getString(fieldKey))) {
                return stageObj;
            }
        }
        return null;
    }

    /**
     * 分组的待分配行（未分配到工序）的行号，没有时为-1
     */
    public int getToBeAssignedGroup(DynamicObjectCollection groupCol, String groupId) {
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupObj = groupCol.get(i);
            // The first row of the group with an empty proentryid is the one holding the
            // unassigned quantity.
            if (groupId != null && groupId.equals(groupObj.getString("groupid")) && isEmptyId(groupObj.getString("proentryid"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0-based indexes, in row order, of rows whose createtype equals the given value.
     * createType must not be null.
     */
    public int[] getSeqByCreateType(DynamicObjectCollection groupCol, String createType) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < groupCol.size(); i++) {
            if (createType.equals(groupCol.get(i).getString("createtype"))) {
                rows.add(i);
            }
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    public int getMaxIndex(DynamicObjectCollection groupCol) {
        // Returns the last row index, or -1 for an empty collection.
        return groupCol.size() - 1;
    }

    /**
     * 展开物料的BOM：每个组件一行，跳层组件继续展开其BOM
     */
    public JSONArray loadBom(long orgId, long matId, long verId, long configId, long auxpId, BigDecimal qty) {
        JSONArray rows = new JSONArray();
        // A configId of 0, or a config that is not found, gives BOM type 0. That drops the type
        // condition in getBom.
        long bomTypeId = getBomTypeId(configId);
        DynamicObject bom = getBom(orgId, matId, verId, auxpId, bomTypeId);
        if (bom != null) {
            // Starts at the top BOM with no path prefix and an empty visited set. Quantities scale
            // from qty.
            expandBom(rows, bom, orgId, bomTypeId, qty, null, new HashSet<>());
        }
        return rows;
    }

    /**
     * 主件BOM的联副产品（携出料）
     */
    public JSONArray loadCopEntry(long orgId, long matId, long verId, long configId, long auxpId, BigDecimal qty) {
        JSONArray rows = new JSONArray();
        DynamicObject bom = getBom(orgId, matId, verId, auxpId, getBomTypeId(configId));
        if (bom == null) {
            return rows;
        }
        for (DynamicObject copObj : bom.getDynamicObjectCollection("copentry")) {
            DynamicObject copMat = copObj.getDynamicObject("copentrymaterialid");
            if (copMat == null) {
                continue;
            }
            // Non-positive denominators become 1, so the division cannot fail.
            BigDecimal denominator = positive(copObj.getBigDecimal("copentryqtydenominator"));
            JSONObject row = new JSONObject();
            row.put("prodtype", copObj.getString("copentrytype"));
            row.put("entrymaterialId", copMat.getLong("id"));
            row.put("materialId", matId);
            row.put("entryunit", pk(copObj, "copentryunit"));
            // Co-product and by-product rows are always variable quantity (A), with zero scrap,
            // and never jump-level.
            row.put("entryqtytype", "A");
            row.put("entryfixscrap", BigDecimal.ZERO);
            row.put("entryscraprate", BigDecimal.ZERO);
            // Quantity is numerator × parent quantity / denominator at 10 decimals, with trailing
            // zeros stripped. Example: 3/2 with qty 4 gives 6.
            row.put("commonused", copObj.getBigDecimal("copentryqtynumerator").multiply(qty).divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            row.put("pcommonused", qty);
            row.put("entryqtydenominator", denominator);
            row.put("entry_Id", copObj.getLong("id"));
            row.put("randomId", String.valueOf(ORM.create().genLongId(BOM + ".copentry")));
            row.put("entryisjumplevel", false);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 展开配置的BOM类型，无则为0
     */
    private static long getBomTypeId(long configId) {
        DynamicObject config = configId == 0 ? null : QueryServiceHelper.queryOne("pdm_expandconfig", "bomtype", new QFilter[]{new QFilter("id", "=", configId)});
        return config == null ? 0L : config.getLong("bomtype");
    }

    private DynamicObject getBom(long orgId, long matId, long verId, long auxpId, long bomTypeId) {
        if (matId == 0) {
            return null;
        }
        // Accepts only audited, enabled BOMs for the material that the org can see. Version,
        // auxiliary property and type are added as conditions only when non-zero.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("materialid", "=", matId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"), BaseDataServiceHelper.getBaseDataFilter(BOM, orgId)));
        if (verId != 0) {
            filters.add(new QFilter("version", "=", verId));
        }
        if (auxpId != 0) {
            filters.add(new QFilter("auxproperty", "=", auxpId));
        }
        if (bomTypeId != 0) {
            filters.add(new QFilter("type", "=", bomTypeId));
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load(BOM, "id,materialid,entry,copentry", filters.toArray(new QFilter[0]));
        // When several BOMs match, the first one loaded is used.
        return boms.length == 0 ? null : boms[0];
    }

    private void expandBom(JSONArray rows, DynamicObject bom, long orgId, long bomTypeId, BigDecimal pQty, String path, Set<Object> bomPath) {
        // bomPath holds the BOMs on the current expansion chain: added on entry, removed on exit.
        // A BOM may appear in separate branches, but a cycle is never followed.
        bomPath.add(bom.getPkValue());
        for (DynamicObject entryObj : bom.getDynamicObjectCollection("entry")) {
            DynamicObject entryMat = entryObj.getDynamicObject("entrymaterialid");
            if (entryMat == null) {
                continue;
            }
            BigDecimal denominator = positive(entryObj.getBigDecimal("entryqtydenominator"));
            // Component quantity is entry numerator × parent quantity / denominator, so a nested
            // BOM scales by its parent's computed usage. Example: parent usage 6 with entry 1/3
            // gives 2.
            BigDecimal used = entryObj.getBigDecimal("entryqtynumerator").multiply(pQty).divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            String randomId = String.valueOf(ORM.create().genLongId(BOM + ".entry"));
            // randomId chains parent IDs with "-", so a child row's ID starts with its parent's.
            // First-level rows have no prefix.
            randomId = path == null ? randomId : path + "-" + randomId;
            // The child BOM is looked up for every entry, using the entry's version and auxiliary
            // property, so its ID is reported even when the entry is not expanded.
            DynamicObject childBom = getBom(orgId, entryMat.getLong("id"), longPk(entryObj, "entryversion"), longPk(entryObj, "entryauxproperty"), bomTypeId);
            JSONObject row = new JSONObject();
            row.put("entrymaterialId", entryMat.getLong("id"));
            row.put("materialId", longPk(bom, "materialid"));
            row.put("id", childBom == null ? null : childBom.getPkValue());
            row.put("entry_Id", entryObj.getLong("id"));
            row.put("randomId", randomId);
            row.put("commonused", used);
            row.put("pcommonused", pQty);
            row.put("entryqtydenominator", denominator);
            for (String key : new String[]{"entryauxproperty", "entryversion", "entryunit", "entrysupplyorg", "entrywarehouse",
                "entrylocation", "entryoutorg", "entryoutwarehouse", "entryoutlocation"}) {
                row.put(key, pk(entryObj, key));
            }
            for (String key : new String[]{"entrymaterialattr", "entryqtytype", "entryfixscrap", "entryscraprate", "entryvaliddate",
                "entryinvaliddate", "entryisjumplevel", "entryownertype", "entryowner", "entryissuemode", "entryisbackflush", "entryisstockalloc"}) {
                row.put(key, entryObj.get(key));
            }
            JSONArray qtyArray = new JSONArray();
            for (DynamicObject qtyObj : entryObj.getDynamicObjectCollection("qtyentry")) {
                JSONObject qty = new JSONObject();
                for (String key : new String[]{"qtyentrybatchstartqty", "qtyentrybatchendqty", "qtyentryisstepfix", "qtyentryqtynumerator",
                    "qtyentryqtydenominator", "qtyentryfixscrap", "qtyentryscraprate"}) {
                    qty.put(key, qtyObj.get(key));
                }
                qtyArray.add(qty);
            }
            row.put("qtyentry", qtyArray);
            rows.add(row);
            // Expands only jump-level entries whose BOM is not already on the chain. Expansion is
            // depth-first, so children are placed right after their parent row.
            if (entryObj.getBoolean("entryisjumplevel") && childBom != null && !bomPath.contains(childBom.getPkValue())) {
                expandBom(rows, childBom, orgId, bomTypeId, used, randomId, bomPath);
            }
        }
        bomPath.remove(bom.getPkValue());
    }

    private static BigDecimal positive(BigDecimal value) {
        return value.signum() > 0 ? value : BigDecimal.ONE;
    }

    private static Object pk(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? null : ref.getPkValue();
    }

    /**
     * A missing reference gives 0, which getBom reads as no condition.
     */
    private static long longPk(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? 0 : ref.getLong("id");
    }

    /**
     * 展开行的物料：物料主键 -> 物料
     */
    public Map<Object, DynamicObject> getMaterial(JSONArray rows) {
        Set<Long> matIds = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            matIds.add(rows.getJSONObject(i).getLong("entrymaterialId"));
        }
        // The map is keyed by material primary key, and duplicate IDs collapse into one lookup.
        return BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[]{new QFilter("id", "in", matIds)});
    }

    /**
     * 展开行的阶梯用量：BOM分录主键 -> 阶梯行
     */
    public Map<Long, Set<JSONObject>> getQtyEntry(JSONArray rows) {
        Map<Long, Set<JSONObject>> qtyMap = new LinkedHashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray qtyArray = row.getJSONArray("qtyentry");
            if (qtyArray == null || qtyArray.isEmpty()) {
                continue;
            }
            // Rows from the same BOM entry, which can occur when a BOM is reached in separate
            // branches, merge into one set keyed by entry_Id. Rows without stages are left out.
            Set<JSONObject> stages = qtyMap.computeIfAbsent(row.getLong("entry_Id"), k -> new LinkedHashSet<>());
            for (int j = 0; j < qtyArray.size(); j++) {
                stages.add(qtyArray.getJSONObject(j));
            }
        }
        return qtyMap;
    }

    /**
     * 下一个工序号：最大工序号加10
     */
    public int getNextProNo(DynamicObjectCollection entryCol) {
        int maxNo = 0;
        for (DynamicObject entryObj : entryCol) {
            // Example: process numbers 10, 30 and 20 give 40. An empty collection gives 10.
            maxNo = Math.max(maxNo, entryObj.getInt("processno"));
        }
        return maxNo + 10;
    }

    public BigDecimal getMaxEndQty(DynamicObjectCollection stageCol) {
        BigDecimal maxQty = BigDecimal.ZERO;
        for (DynamicObject stageObj : stageCol) {
            // Starts at zero, so an empty stage list gives 0.
            maxQty = maxQty.max(stageObj.getBigDecimal("batchendqty"));
        }
        return maxQty;
    }

    /**
     * 同一分组各行阶梯的最大截止批量
     */
    public BigDecimal getAssignStageMaxEndQty(DynamicObjectCollection groupCol, String groupId) {
        BigDecimal maxQty = BigDecimal.ZERO;
        for (DynamicObject groupObj : groupCol) {
            // groupId must not be null. Rows in other groups are ignored.
            if (groupId.equals(groupObj.getString("groupid"))) {
                maxQty = maxQty.max(getMaxEndQty(groupObj.getDynamicObjectCollection(STAGE)));
            }
        }
        return maxQty;
    }
}
