/*
 * Exercises the dialog that assigns a programe's component quantities and tiers to its process
 * rows, starting from the loaded paint in ProgrameData. OPEN and ASSIGN are step prefixes ending
 * in ", ", so tests append at least one more step. groups flattens the model's component rows and
 * their tiers into one string, so a whole assignment result can be compared in a single assertion.
 */
package kd.mmc.fmm.formplugin.programe;

import static kd.mmc.fmm.formplugin.programe.ProgrameData.LOADED;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.model;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProgramAssignEditPluginTest {
    /** The loaded paint with the assign dialog open. */
    static final String OPEN = LOADED + "{ \"op\": \"pro_assign\" }, { \"child\": true }, ";

    /** Resin 1.5 (fix 0.05) to Mix, Pigment's second tier to Grind. */
    static final String ASSIGN = OPEN + """
        { "select": [0], "entry": "entryentity" }, { "select": [0], "entry": "groupentity" }, { "set": "qtynumerator", "value": 1.5, "row": 0 },
        { "set": "assignfixscrap", "value": 0.05, "row": 0 }, { "op": "input" }, { "select": [1], "entry": "entryentity" },
        { "rowClick": "groupentity", "row": 2 }, { "rowClick": "stageentity", "row": 1 }, { "select": [], "entry": "groupentity" },
        { "op": "input" }, """;

    /**
     * Each groupentity row is written as material, process number, assignnumerator, qtynumerator,
     * tobeassignrate and assignrate, and each of its tiers follows as [start:to-assign/assigned].
     * Rows are separated by " | ", and an absent key is printed as null by StringBuilder.append.
     */
    static String groups(JSONObject m) {
        StringBuilder sb = new StringBuilder();
        for (Object o : m.getJSONArray("groupentity")) {
            JSONObject g = (JSONObject) o;
            // A separator is written only when the builder already holds text, so it falls between
            // rows and never before the first.
            sb.append(sb.length() > 0 ? " | " : "").append(g.get("entrymaterial")).append(',').append(g.get("entryprono")).append(',')
                .append(g.get("assignnumerator")).append(',').append(g.get("qtynumerator")).append(',').append(g.get("tobeassignrate"))
                .append(',').append(g.get("assignrate"));
            for (Object st : g.getJSONArray("stageentity")) {
                JSONObject t = (JSONObject) st;
                sb.append(" [").append(t.get("batchstartqty")).append(':').append(t.get("assignstagenumerator")).append('/')
                    .append(t.get("assignedstagenumerator")).append(']');
            }
        }
        return sb.toString();
    }

    @Test
    void assignedQuantitiesAndTiersBecomeProcessRows() {
        // Confirming the dialog sends the process array in and returns the assigned rows, which
        // then appear as extra component copies bound to a process number.
        Scenario s = run(ASSIGN + "{ \"op\": \"ok\" }, { \"print\": \"model\" }");
        s.has("show fmm_programassign Modal {\"data\":{\"proArray\":[{\"isstage\":false,\"prostatge\":61,",
            "return [{\"isstage\":false,\"qtynumerator\":1.5,", "close fmm_programassign");
        // Resin had 2 with fixed scrap 0.1. After 1.5 and 0.05 go to Mix, 0.5 and 0.05 remain, and
        // the copy at process 10 holds 1.5 and 0.05. Pigment's 10-to-100 tier of 1.0 moves whole
        // to the copy at process 20, so the original keeps only the 0 tier.
        assertEquals("202,,0.5,0,0.05,0 | 203,,1,0,0,0 | 204,,1.5,0,0,0 [0:0.5/0] | 205,,1,0,0,0 | 202,10,0,1.5,0,0.05 | 204,20,0,0,0,0 [10:0/1.0]",
            groups(model(s)));
    }

    @Test
    void inputChecksTheProcessAndTheQuantities() {
        // The steps check, in turn, input with no process picked, with no component or tier, with
        // 3 against the 2 still open, with the full 2 but only 0.05 of the 0.1 scrap, with 0, and
        // ok with nothing entered. The dialog never returns.
        run(OPEN + """
            { "op": "input" }, { "select": [0], "entry": "groupentity" }, { "op": "input" }, { "select": [0], "entry": "entryentity" },
            { "select": [], "entry": "groupentity" }, { "op": "input" }, { "select": [0], "entry": "groupentity" },
            { "set": "qtynumerator", "value": 3, "row": 0 }, { "op": "input" }, { "set": "qtynumerator", "value": 2, "row": 0 },
            { "set": "assignfixscrap", "value": 0.05, "row": 0 }, { "op": "input" }, { "set": "qtynumerator", "value": 0, "row": 0 },
            { "op": "input" }, { "op": "ok" }""")
            .has("tip 请选择工序。", "tip 未选择物料信息和阶梯信息。", "tip 第“1”行物料，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。",
                "tip 第\"1\"行,“分配数量”=“待分配用量：分子”时要求“分配固定损耗”=“待分配固定损耗”。", "tip 第\"1\"行没有需要加入物料清单的数据。",
                "tip 物料清单为空，没有需要分配的数据。").lacks("return");
    }

    @Test
    void tierTabNeedsASelectedTieredRow() {
        // Checks the tier tab with no component selected, then with Resin, whose quantity type is
        // not tiered, and then the second tab with no BOM row selected.
        run(OPEN + """
            { "tab": "stagetabpageap", "on": "tabap" }, { "select": [0], "entry": "groupentity" }, { "tab": "stagetabpageap", "on": "tabap" },
            { "tab": "stagetabpage", "on": "tabap1" }""")
            .has("tip 请选择一行物料数据。", "tip 第“1”行物料，用量类型不为“阶梯”，不能设置阶梯用量。", "tip 请选择一行物料清单数据。");
    }

    @Test
    void outputMovesQuantitiesBack() {
        // Taking out 2 is refused because only 1.5 is assigned. Taking out 1 with no scrap
        // succeeds. Pigment's assigned tier is then moved back with no row of the assigned list
        // selected.
        Scenario s = run(ASSIGN + """
            { "select": [0], "entry": "assignentry" }, { "set": "outputqty", "value": 2, "row": 0 }, { "op": "output" },
            { "set": "outputqty", "value": 1, "row": 0 }, { "set": "outputfixscrap", "value": 0, "row": 0 }, { "op": "output" },
            { "select": [], "entry": "assignentry" }, { "rowClick": "assignentry", "row": 1 }, { "tab": "stagetabpage", "on": "tabap1" },
            { "rowClick": "prestageentity", "row": 0 }, { "select": [], "entry": "assignentry" }, { "op": "output" }, { "print": "model" }""");
        s.has("tip 第“1”行物料清单，移出数量不能大于分配数量。");
        JSONObject m = model(s);
        // This is the dialog's own model, so the process fields print null. Resin's 0.5 left plus
        // 1 returned gives 1.5 to assign, and its scrap stays 0.05 because none was taken out.
        assertEquals("202,null,1.5,1.5,0.05,null | 203,null,1,1,0,null | 204,null,1.5,1.5,0,null [0:0.5/null] [10:1.0/null] | 205,null,1,1,0,null",
            groups(m));
        JSONObject resin = m.getJSONArray("assignentry").getJSONObject(0);
        // After the output, the row shows the remaining 0.5 and 0.05, and its output fields reset
        // to those same remainders.
        assertEquals("0.5,0.05,0.5,0.05", resin.get("preassinqtynum") + "," + resin.get("preassignfixscrap") + "," + resin.get("outputqty")
            + "," + resin.get("outputfixscrap"));
        assertEquals(0.0, m.getJSONArray("assignentry").getJSONObject(1).getJSONArray("prestageentity").getJSONObject(0).getDoubleValue("preassignqtynum"));
    }

    @Test
    void aSecondOutputDoesNotMoveTheTiersOfTheFirstAgain() {
        // Only 0.4 of Pigment's 1.0 tier is moved back. The Resin row is then output in full with
        // its default quantities.
        JSONObject m = model(run(ASSIGN + """
            { "rowClick": "assignentry", "row": 1 }, { "tab": "stagetabpage", "on": "tabap1" }, { "rowClick": "prestageentity", "row": 0 },
            { "set": "unassignstageqty", "value": 0.4, "row": 0 }, { "select": [], "entry": "assignentry" }, { "op": "output" },
            { "select": [0], "entry": "assignentry" }, { "op": "output" }, { "print": "model" }"""));
        // Resin's full 1.5 and 0.05 return, giving 2.0 and 0.10. Pigment's tier 10 shows 0.4, not
        // 0.8, because the earlier move is not repeated when the second output runs.
        assertEquals("202,null,2.0,2.0,0.10,null | 203,null,1,1,0,null | 204,null,1.5,1.5,0,null [0:0.5/null] [10:0.4/null] | 205,null,1,1,0,null",
            groups(m));
        // The 1.0 assigned minus the 0.4 moved back leaves 0.6 on the assigned tier.
        assertEquals(0.6, m.getJSONArray("assignentry").getJSONObject(1).getJSONArray("prestageentity").getJSONObject(0).getDoubleValue("preassignqtynum"));
    }
}
