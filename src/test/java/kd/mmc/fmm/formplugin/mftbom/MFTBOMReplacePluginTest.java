/*
 * Exercises replacement plans on the manufacturing BOM edit form and, in the last test, on the
 * engineering change BOM form. A shared data set gives BOM 1001 three component rows and three
 * plans, and a flag written into it says whether the replacement config requires matching BOM
 * versions. Tests open the BOM, pick entry rows, run the add, reset or delete replacement
 * operations, return plans from the child picker and print the model. Assertions check the rows
 * the picker offers, the refusal tips, and the component rows written back, with their replace
 * groups and scaled quantities.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.Scenario;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;

class MFTBOMReplacePluginTest {
    /** BOM 1001: M1 (2 per 1), M2, and M1 with version 701 on a jump level; plans for M1 (501, 502 by version) and M1+M2 (503). */
    static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1"} ],
          "bd_material": [ {"id": 10, "number": "P1"}, {"id": 11, "number": "M1"}, {"id": 12, "number": "R1"}, {"id": 13, "number": "R2"},
                           {"id": 14, "number": "M2"} ],
          "bd_materialmftinfo": [ {"id": 21, "masterid": 11}, {"id": 22, "masterid": 12, "materialattr": "10030"},
                                  {"id": 23, "masterid": 13, "materialattr": "10040"}, {"id": 24, "masterid": 14} ],
          "bd_bomversion_new": [ {"id": 701, "number": "V1", "material": 11} ],
          "mpdm_bomtype": [ {"id": 1, "number": "T1", "purpose": "A"} ],
          "mpdm_bomrepconfig": [ {"id": 1, "entryver": %s, "numrate": true} ],
          "mpdm_replaceplan": [
            {"id": 501, "number": "RP1", "status": "C", "enable": "1", "createorg": 100,
             "mainmaterentry": [ {"material": 21, "isreplace": true} ],
             "repmaterentry": [ {"repmaterial": 22, "repmole": 2, "isrep": true, "reppriority": 1, "repscraprate": 0.1},
                                {"repmaterial": 23, "repmole": 1, "repdeno": 3, "reppriority": 1} ] },
            {"id": 502, "number": "RP2", "status": "C", "enable": "1", "createorg": 100,
             "mainmaterentry": [ {"material": 21, "bomversion": 701, "isreplace": true} ],
             "repmaterentry": [ {"repmaterial": 23, "isrep": true, "reppriority": 1}, {"repmaterial": 22, "isrep": true, "reppriority": 1} ] },
            {"id": 503, "number": "RP3", "status": "C", "enable": "1", "createorg": 100,
             "mainmaterentry": [ {"material": 21, "isreplace": true}, {"material": 24} ],
             "repmaterentry": [ {"repmaterial": 22, "isrep": true, "reppriority": 1} ] } ],
          "pdm_mftbom": [ {"id": 1001, "number": "BOM1", "createorg": 100, "type": 1, "materialid": 10,
              "entry": [ {"id": 2001, "entrymaterial": 21, "entrymaterialid": 11, "entryqtynumerator": 2, "entryinvaliddate": "2100-01-01"},
                         {"id": 2002, "entrymaterial": 24, "entrymaterialid": 14},
                         {"id": 2003, "entrymaterial": 21, "entrymaterialid": 11, "entryversion": 701, "entryisjumplevel": true} ] } ] },
        """;
    static final String BOM = "{ \"open\": \"pdm_mftbom\", \"pkId\": 1001 }, ";
    /**
     * Selects the first component row, runs add replacement, switches to the child picker and
     * returns plan 501 as the chosen rows. Like BOM, it ends with a comma and space for the next
     * step.
     */
    static final String ADD_501 = BOM + "{ \"select\": [0], \"entry\": \"entry\" }, { \"op\": \"btn_addreplace\" }, "
        + "{ \"child\": true }, { \"return\": [501], \"as\": \"rows\" }, ";

    /**
     * Registers OperationNumberExt by its class name as the extension parameter. The ECO test
     * splices it in just before the pdm_ecotype key of that test's data.
     */
    static final String EXT_PARAM = "\"mpdm_paramset\": [ {\"number\": \"ReplacePlanUpdateBomExtPlugin\", "
        + "\"value\": \"" + OperationNumberExt.class.getName() + "\"} ], ";

    static String data(boolean needVersion) {
        return DATA.formatted(needVersion);
    }

    /**
     * Row 2001 has numerator 2, so R1 with repmole 2 becomes 2×2 = 4 over 1, and R2 with 1 over 3
     * becomes 2 over 3. R1 also takes scrap rate 0.1, and both new rows copy the main row's
     * invalid date. The picker offers 501 and 502 but not 503, which needs M2 as well. The M2 row
     * 2002 moves down to seq 4.
     */
    @Test
    void chosenPlanMarksTheRowAndAddsReplacementRowsWithScaledQuantities() {
        Scenario.run("{" + data(false) + "\"steps\": [" + ADD_501 + "{ \"print\": \"model\" } ] }")
            .has("op btn_addreplace after ok", "show bos_list:mpdm_replaceplan", "list mpdm_replaceplan rows [501, 502]", "close bos_list")
            .contains("{\"id\":2001,\"seq\":1,", "\"entryreplaceplan\":501,\"entryisreplaceplanmm\":true,\"entryreplacegroup\":\"1000",
                "{\"id\":10000000011,\"seq\":2,\"entrytype\":\"A\",\"entrymaterial\":22,\"entryqtytype\":\"A\",\"entryqtynumerator\":4,"
                    + "\"entryqtydenominator\":1,\"entryfixscrap\":0,\"entryscraprate\":0.1",
                "\"entryownertype\":\"bos_org\",\"entrymaterialattr\":\"10030\",\"entryreplaceplan\":501,\"entryisreplaceplanmm\":true",
                "\"entryisreplace\":true,\"reppriority\":1", "\"entryinvaliddate\":\"2100-01-01 00:00:00\"",
                "\"entrymaterial\":23,\"entryqtytype\":\"A\",\"entryqtynumerator\":2,\"entryqtydenominator\":3", "{\"id\":2002,\"seq\":4,");
    }

    /**
     * With versions required, the first row, which has no version, is offered only 501, because
     * 502 needs version 701. Selecting rows 0 and 1 together offers nothing while their numerators
     * are 2 and 1. Once row 0's numerator is 1, plan 503, which lists both M1 and M2, is offered.
     */
    @Test
    void pickerKeepsThePlansMatchingVersionAndQuantityRatio() {
        Scenario.run("{" + data(true) + "\"steps\": [" + BOM + """
              { "select": [0], "entry": "entry" }, { "op": "btn_addreplace" }, { "child": true }, { "close": true },
              { "select": [0, 1], "entry": "entry" }, { "op": "btn_addreplace" }, { "child": true }, { "close": true },
              { "set": "entryqtynumerator", "value": 1, "row": 0 }, { "select": [0, 1], "entry": "entry" },
              { "op": "btn_addreplace" } ] }""")
            .has("list mpdm_replaceplan rows [501]", "list mpdm_replaceplan rows []", "list mpdm_replaceplan rows [503]");
    }

    /**
     * After ADD_501 the rows are the main row, R1, R2, the M2 row and the jump level row. Tips
     * count rows from 1, so selecting index 3 gives a tip about row 4. The replaced main row
     * refuses a second add, the unreplaced M2 row refuses both reset and delete, the jump level
     * row refuses add, and after the numerator on index 3 becomes -1 add is refused again.
     */
    @Test
    void checksRefuseRowsThatCannotTakeTheOperation() {
        // substring drops the open step from ADD_501, because the BOM is already open when the
        // first delete runs.
        Scenario.run("{" + data(false) + "\"steps\": [" + BOM + "{ \"op\": \"btn_delreplace\" }, " + ADD_501.substring(BOM.length()) + """
              { "select": [1], "entry": "entry" }, { "op": "deleteentry" }, { "op": "btn_resetreplace" },
              { "select": [0], "entry": "entry" }, { "op": "btn_addreplace" },
              { "select": [3], "entry": "entry" }, { "op": "btn_resetreplace" }, { "op": "btn_delreplace" },
              { "select": [4], "entry": "entry" }, { "op": "btn_addreplace" },
              { "set": "entryqtynumerator", "value": -1, "row": 3 }, { "select": [3], "entry": "entry" }, { "op": "btn_addreplace" } ] }""")
            .has("tip 请选择一条组件分录数据。", "op btn_delreplace before cancel",
                "tip 第“2”行是替代件，请通过“替代删除”实施删除。", "op deleteentry before cancel",
                "tip 组件分录：第“2”行物料编码为空，不能实施替代。",
                "tip 组件分录：第“1”行已经进行了替代设置，请通过“重新替代设置”或“替代删除”后重新实施。",
                "tip 组件分录：第“4”行没有进行替代(替代方案为空)，不能进行重新替代。",
                "tip 组件分录：第“4”行没有进行替代(替代方案为空)，不能进行替代删除。",
                "tip 组件分录：第“5”行已设置跳层，不允许进行替代。", "tip 组件分录：第“4”行分子或分母为0，不允许进行替代。");
    }

    /**
     * Reset rebuilds the replacements under a group id starting with 1000. Deleting replacements
     * from R1 clears the main row's flag and group. After another add, deleting the main row
     * removes its replacement rows too, so 2002 becomes seq 1.
     */
    @Test
    void resetRebuildsTheGroupDeleteClearsItAndDeletingTheMainRowTakesItsReplacements() {
        Scenario.run("{" + data(false) + "\"steps\": [" + ADD_501 + """
              { "select": [0], "entry": "entry" }, { "op": "btn_resetreplace" }, { "child": true }, { "return": [501], "as": "rows" }, { "print": "model" },
              { "select": [1], "entry": "entry" }, { "op": "btn_delreplace" }, { "print": "model" },
              { "select": [0], "entry": "entry" }, { "op": "btn_addreplace" }, { "child": true }, { "return": [501], "as": "rows" },
              { "select": [0], "entry": "entry" }, { "op": "deleteentry" }, { "print": "model" } ] }""")
            .has("op btn_resetreplace after ok", "close bos_list", "model", "op btn_delreplace after ok", "model",
                "op deleteentry after ok")
            .contains("\"entryreplacegroup\":\"1000", "\"entryreplacegroup\":\"1000", "\"entryreplacegroup\":\"1000",
                "{\"id\":2002,\"seq\":4,")
            .contains("op btn_delreplace", "{\"id\":2001,\"seq\":1,", "\"entryisreplaceplanmm\":false,\"entryreplacegroup\":\"\"",
                "{\"id\":2002,\"seq\":4,")
            .contains("op deleteentry", "\"entry\":[{\"id\":2002,\"seq\":1,");
    }

    /**
     * Before the copy, every row of the group shares 10000000010_1. The copy has id 0, and all of
     * its grouped rows share the new value 10000000013_1.
     */
    @Test
    void copyGivesEachReplaceGroupANewNumber() {
        Scenario.run("{" + data(false) + "\"steps\": [" + ADD_501 + """
              { "print": "model" }, { "op": "copy" }, { "print": "model" } ] }""")
            .contains("\"entryreplacegroup\":\"10000000010_1\"", "\"entryreplacegroup\":\"10000000010_1\"", "\"entryreplacegroup\":\"10000000010_1\"")
            .contains("op copy after ok", "\"id\":0,", "\"entryreplacegroup\":\"10000000013_1\"", "\"entryreplacegroup\":\"10000000013_1\"",
                "\"entryreplacegroup\":\"10000000013_1\"");
    }

    /**
     * Plan 502 has two replacement rows of priority 1 that are both marked isrep, so it is refused
     * after being chosen. The jump level flag on row 2 is cleared first so that the row gets past
     * the jump level check.
     */
    @Test
    void incompletePlanIsRefusedWhenChosen() {
        Scenario s = Scenario.run("{" + data(false) + "\"steps\": [" + BOM + """
              { "select": [2], "entry": "entry" }, { "set": "entryisjumplevel", "value": false, "row": 2 },
              { "op": "btn_addreplace" }, { "child": true }, { "return": [502], "as": "rows" }, { "print": "model" } ] }""")
            .has("list mpdm_replaceplan rows [501, 502]", "close bos_list", "tip 替代方案“RP2”中优先级为1的替代物料须有且只有一个替代主料。");
        // No printed line mentions entryreplaceplan, which shows the refused plan left the model
        // unchanged.
        assertTrue(s.lines().stream().noneMatch(l -> l.contains("entryreplaceplan")));
    }

    /**
     * The newedit item returns BOM entry 2002 as a before row of mode B and an after row of mode
     * C. The mode B row is refused. The mode C row, once given M1, takes plan 501, and the added
     * row has mode A. The extension then writes EXT-2 into the added row at index 2.
     */
    @Test
    void ecoBomRowsTakeAReplacementOnlyWhenNewOrChangedAndTheExtensionSeesEachRow() {
        Scenario.run("{" + ECOBOMEditTest.DATA.replace("\"pdm_ecotype\"", EXT_PARAM + "\"pdm_ecotype\"")
                + "\"steps\": [" + ECOBOMEditTest.ECO + """
              { "item": "acptbi_entry_newedit" }, { "child": true }, { "return": [2002], "as": "rows" },
              { "select": [0], "entry": "entry" }, { "op": "btn_addreplace" },
              { "select": [1], "entry": "entry" }, { "set": "entrymaterial", "value": 21, "row": 1 },
              { "set": "entrymaterialid", "value": 11, "row": 1 }, { "op": "btn_addreplace" }, { "child": true }, { "return": [501], "as": "rows" },
              { "print": "model" } ] }""")
            .has("tip 组件分录：第“1”行行标识不是“新增”或“变更后”，不能实施替代。", "list mpdm_replaceplan rows [501]")
            .contains("\"entrymode\":\"B\",\"entrybomentryid\":2002", "\"entrymode\":\"C\",\"entrybomentryid\":2002",
                "\"entryreplaceplan\":501,\"entryisreplaceplanmm\":true,\"entryreplacegroup\":\"10000000010_2\"",
                "\"entrymode\":\"A\",\"entrybomentryid\":10000000012,\"bomentry\":0,\"acttime\":\"2024-06-01 00:00:00\"",
                "\"entryqtynumerator\":2,\"entryqtydenominator\":1", "\"entryreplacegroup\":\"10000000010_2\"",
                "\"entryoperationnumber\":\"EXT-2\"", "\"entryvaliddate\":\"2024-06-01 00:00:00\"");
    }

    /** An extension named by the PDM parameter: marks each added replacement row. */
    public static class OperationNumberExt extends AbstractReplacePlanUpdateBomExtPlugin {
        /**
         * Writes "EXT-" plus the row index into that row's operation number, so the ECO test can
         * see which row the callback received.
         */
        @Override
        public void afterUpdateBom(IDataModel model, DynamicObject bomMainEntry, DynamicObject repPlanRow, int rowIndex) {
            model.setValue("entryoperationnumber", "EXT-" + rowIndex, rowIndex);
        }
    }
}
