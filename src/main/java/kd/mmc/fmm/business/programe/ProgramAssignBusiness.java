/*
 * Supports the assign and unassign dialog over the component grid (groupentity) and its stage grid
 * (stageentity). setChildGroupChecked extends a row selection to jump-level children and stage
 * rows. getSelectEntry gathers the selected component rows and the stage selections kept in the
 * page cache, then returns them to the parent form. The page cache stores, per component row ID,
 * the selected stage indexes as comma-separated text, which the string and array helpers convert.
 * getAssignStageEntry packs stages with preassigned amounts into the same JSON shape that
 * stageData builds.
 */
package kd.mmc.fmm.business.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 工序分配、取消分配业务
 */
public class ProgramAssignBusiness {

    /**
     * 选中组件行时，一并选中其跳层下级组件；阶梯用量的组件选中其全部阶梯行
     */
    public void setChildGroupChecked(EntryGrid grid, long userId, int row, IFormView fv, IDataModel dm) {
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        DynamicObject groupObj = dm.getEntryRowEntity("groupentity", row);
        if (groupObj == null) {
            return;
        }
        Set<Integer> rows = new LinkedHashSet<>();
        Arrays.stream(grid.getSelectRows()).forEach(rows::add);
        // Acts only when the clicked row is part of the current selection, so unselecting a row
        // does not reselect its children.
        if (!rows.contains(row)) {
            return;
        }
        String cgroupId = groupObj.getString("cgroupid");
        // Children are rows whose pgroupid equals this row's cgroupid, so only one level is added.
        // The union is then written back as the grid's selection.
        if (groupObj.getBoolean("entryisjumplevel") && !ProgramBusiness.isEmptyId(cgroupId)) {
            for (int i = 0; i < groupCol.size(); i++) {
                if (cgroupId.equals(groupCol.get(i).getString("pgroupid"))) {
                    rows.add(i);
                }
            }
            grid.selectRows(rows.stream().mapToInt(Integer::intValue).toArray(), row);
        }
        // For stage-quantity components (type C), every stage row is selected. With no stage rows,
        // -1 is passed instead of 0.
        if ("C".equals(groupObj.getString("entryqtytype"))) {
            int[] stageRows = new int[groupObj.getDynamicObjectCollection("stageentity").size()];
            Arrays.setAll(stageRows, i -> i);
            EntryGrid stageGrid = fv.getControl("stageentity");
            stageGrid.selectRows(stageRows, stageRows.length > 0 ? 0 : -1);
        }
    }

    public String intArrayToString(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int index : array) {
            // Joins indexes with commas and no spaces, the format stringToArray reads back.
            // Example: {0, 3} gives "0,3".
            sb.append(sb.length() > 0 ? "," : "").append(index);
        }
        return sb.toString();
    }

    public int[] stringToArray(String str) {
        if (str == null || str.trim().isEmpty()) {
            return new int[0];
        }
        // Trims each piece, so "0, 3" also parses. A non-numeric piece throws
        // NumberFormatException.
        return Arrays.stream(str.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    public Set<String> arrayToSet(int[] array) {
        Set<String> set = new LinkedHashSet<>(array.length);
        for (int index : array) {
            set.add(String.valueOf(index));
        }
        return set;
    }

    /**
     * 物料清单阶梯行中有分配用量或固定损耗的行
     */
    public JSONArray getAssignStageEntry(DynamicObjectCollection stageCol) {
        JSONArray stageArray = new JSONArray();
        for (DynamicObject stageObj : stageCol) {
            BigDecimal assignQty = stageObj.getBigDecimal("preassignqtynum");
            BigDecimal assignFixRate = stageObj.getBigDecimal("preassginstagefixscrap");
            // Keeps a stage when either its preassigned quantity or its fixed scrap is positive.
            // Both fields must be non-null for signum to work.
            if (assignQty.signum() <= 0 && assignFixRate.signum() <= 0) {
                continue;
            }
            stageArray.add(stageData(stageObj.getString("id"), assignQty, assignFixRate));
        }
        return stageArray;
    }

    private static JSONObject stageData(String stageEntryId, BigDecimal assignQty, BigDecimal assignFixRate) {
        JSONObject stageData = new JSONObject();
        stageData.put("stageEntryId", stageEntryId);
        stageData.put("assignQty", assignQty);
        stageData.put("assignFixRate", assignFixRate);
        return stageData;
    }

    /**
     * 取消分配：选中的组件行与缓存中选中的阶梯行返回给配方界面
     *
     * @return 有选中数据时为true
     */
    public boolean getSelectEntry(IFormView fv, IDataModel dm, String opType) {
        EntryGrid groupGrid = fv.getControl("groupentity");
        Set<Integer> rows = new LinkedHashSet<>();
        Arrays.stream(groupGrid.getSelectRows()).forEach(rows::add);
        Map<String, String> stageSelected = fv.getPageCache().getAll();
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        JSONArray dataArray = new JSONArray();
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupObj = groupCol.get(i);
            // Looks up the stage indexes cached under this component row's ID. Rows with neither a
            // grid selection nor cached stages are skipped.
            int[] stageRows = stringToArray(stageSelected.get(groupObj.getString("id")));
            if (!rows.contains(i) && stageRows.length == 0) {
                continue;
            }
            JSONObject data = new JSONObject();
            data.put("groupseq", groupObj.getInt("groupseq"));
            // A row chosen only through its stages sends zero quantity and zero fixed scrap, so
            // only the stage amounts are unassigned.
            data.put("qtynumerator", rows.contains(i) ? groupObj.getBigDecimal("cancernum") : BigDecimal.ZERO);
            data.put("assignfixscrap", rows.contains(i) ? groupObj.getBigDecimal("assignfixscrap") : BigDecimal.ZERO);
            data.put("groupId", groupObj.getString("groupid"));
            JSONArray stageArray = new JSONArray();
            DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection("stageentity");
            for (int stageRow : stageRows) {
                // Cached indexes are positions in this row's own stage collection. An index past
                // its size throws.
                DynamicObject stageObj = stageCol.get(stageRow);
                stageArray.add(stageData(stageObj.getString("id"), stageObj.getBigDecimal("unassignqty"), stageObj.getBigDecimal("unassginfixscrap")));
            }
            data.put("stageEntry", stageArray);
            dataArray.add(data);
        }
        // When nothing is selected, it shows a tip and returns false without calling
        // returnDataToParent.
        if (dataArray.isEmpty()) {
            fv.showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "ProgramAssignBusiness_0", "mmc-fmm-business", new Object[0]));
            return false;
        }
        JSONObject returnData = new JSONObject();
        returnData.put("opType", opType);
        returnData.put("dataArray", dataArray);
        fv.returnDataToParent(returnData);
        return true;
    }
}
