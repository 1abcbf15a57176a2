/*
 * Covers the dialog that takes assigned quantities and tiers back from process rows. The scenario
 * confirms ASSIGN first, so the dialog opens on the Resin copy at Mix and the Pigment tier copy at
 * Grind. It checks both the quantities restored to the original components and the refusals when
 * cancelled amounts are out of range.
 */
package kd.mmc.fmm.formplugin.programe;

import static kd.mmc.fmm.formplugin.programe.ProgramAssignEditPluginTest.ASSIGN;
import static kd.mmc.fmm.formplugin.programe.ProgramAssignEditPluginTest.groups;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.model;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProgramUnAssignEditPluginTest {
    /** After the assignment, the unassign dialog open on the Resin (row 0) and Pigment (row 1) process rows. */
    private static final String OPEN = ASSIGN + "{ \"op\": \"ok\" }, { \"op\": \"pro_unassign\" }, { \"child\": true }, ";

    @Test
    void cancelledQuantitiesAndTiersGoBackToBeAssigned() {
        // Cancels 1 of Resin's 1.5 and selects Pigment's assigned tier row.
        Scenario s = run(OPEN + """
            { "rowClick": "groupentity", "row": 1 }, { "rowClick": "stageentity", "row": 0 }, { "select": [0], "entry": "groupentity" },
            { "set": "cancernum", "value": 1, "row": 0 }, { "op": "ok" }, { "print": "model" }""");
        s.has("show fmm_programunassign Modal {\"data\":{\"groupArray\":[{\"proentryid\":", "op ok after ok",
            "return {\"dataArray\":[{\"qtynumerator\":1,", "close fmm_programunassign");
        // Resin's 0.5 plus the cancelled 1 makes 1.5 to assign, and all 0.05 of assigned scrap
        // goes back, making 0.10. Pigment's tier 10 is whole again and its copy is gone. The Resin
        // copy keeps 0.5 and no scrap.
        assertEquals("202,,1.5,0,0.10,0 | 203,,1,0,0,0 | 204,,1.5,0,0,0 [0:0.5/0] [10:1.0/0] | 205,,1,0,0,0 | 202,10,0,0.5,0,0.00",
            groups(model(s)));
    }

    @Test
    void okChecksTheCancelledQuantities() {
        // The steps check, in turn, ok with nothing selected, cancelling 2 of 1.5, cancelling all
        // 1.5 but no scrap, cancelling 0, a tier amount of 5 that is not below the assigned
        // amount, and the tier tab without and with a non-tiered row. Each refusal cancels the ok,
        // so no result is returned.
        run(OPEN + """
            { "op": "ok" }, { "select": [0], "entry": "groupentity" }, { "set": "cancernum", "value": 2, "row": 0 }, { "op": "ok" },
            { "set": "cancernum", "value": 1.5, "row": 0 }, { "set": "assignfixscrap", "value": 0, "row": 0 }, { "op": "ok" },
            { "set": "cancernum", "value": 0, "row": 0 }, { "op": "ok" }, { "select": [1], "entry": "groupentity" },
            { "rowClick": "stageentity", "row": 0 }, { "set": "unassignqty", "value": 5, "row": 0 }, { "op": "ok" },
            { "tab": "stagetabpageap", "on": "tabap" }, { "select": [0], "entry": "groupentity" }, { "tab": "stagetabpageap", "on": "tabap" }""")
            .has("tip 请选择要取消分配的数据。", "tip 第\"1\"行取消数量不能大于分配数量。", "op ok before cancel",
                "tip 第\"1\"行用量已全部取消， 已分配固定损耗率也需全部取消。", "op ok before cancel",
                "tip 第“1”行不存在需要取消分配的物料数据或阶梯数据，请修改。", "op ok before cancel",
                "tip 第“2”行物料对应第“1”阶梯信息，取消分配数量必须大于0且少于分配数量。", "op ok before cancel",
                "tip 第“1”行物料，用量类型不为“阶梯”，不能设置阶梯用量。").lacks("return {");
    }
}
