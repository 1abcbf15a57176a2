/*
 * Runs the batch replace operations of the production BOM list and checks the tips, confirmations,
 * saved logs and saved BOM rows. The operations are add, reset and delete of a replace plan on
 * selected entry rows, plus opening the replace log. A selection is a pair of BOM id and entry id.
 * A successful run saves a replace log row and the BOM, and the scenario generates the replace
 * group and the new row ids.
 */
package kd.mmc.fmm.formplugin.mftbom;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class MFTBOMBatchReplaceListPluginTest {
    /** BOM 1001 (M1 row 2001, M2 row 2002), BOM 1002 (option row 2101, M2 row 2102), BOM 1003 of org 101; plans 501 for M1, 502/503 for M2. */
    static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1"}, {"id": 101, "number": "O2"} ],
          "bd_material": [ {"id": 10, "number": "P1"}, {"id": 11, "number": "M1"}, {"id": 12, "number": "R1"}, {"id": 14, "number": "M2"} ],
          "bd_materialmftinfo": [ {"id": 21, "masterid": 11}, {"id": 22, "masterid": 12}, {"id": 24, "masterid": 14} ],
          "mpdm_bomrepconfig": [ {"id": 1} ],
          "mpdm_replaceplan": [
            {"id": 501, "number": "RP1", "status": "C", "enable": "1", "createorg": 100, "mainmaterentry": [ {"material": 21, "isreplace": true} ],
             "repmaterentry": [ {"repmaterial": 22, "repmole": 3, "isrep": true, "reppriority": 1} ] },
            {"id": 502, "number": "RP2", "status": "C", "enable": "1", "createorg": 100, "mainmaterentry": [ {"material": 24, "isreplace": true} ],
             "repmaterentry": [ {"repmaterial": 22, "isrep": true, "reppriority": 1} ] },
            {"id": 503, "number": "RP3", "status": "C", "enable": "1", "createorg": 100, "mainmaterentry": [ {"material": 24, "isreplace": true} ],
             "repmaterentry": [ {"repmaterial": 21, "repdeno": 2, "isrep": true, "reppriority": 1} ] } ],
          "pdm_mftbom": [
            {"id": 1001, "number": "BOM1", "createorg": 100, "materialid": 10,
             "entry": [ {"id": 2001, "entrymaterial": 21, "entrymaterialid": 11, "entryqtynumerator": 2}, {"id": 2002, "entrymaterial": 24, "entrymaterialid": 14} ] },
            {"id": 1002, "number": "BOM2", "createorg": 100, "materialid": 10,
             "entry": [ {"id": 2101, "entrytype": "B"}, {"id": 2102, "entrymaterial": 24, "entrymaterialid": 14, "entryisjumplevel": true} ] },
            {"id": 1003, "number": "BOM3", "createorg": 101, "materialid": 10, "entry": [ {"id": 2201, "entrymaterial": 21, "entrymaterialid": 11} ] } ] },
        """;
    static final String LIST = "{ \"list\": \"pdm_mftbom\" }, ";

    @Test
    void addWritesTheLogRunsThePlanOnTheBomAndOpensTheLog() {
        // Plan 501 adds R1 as the replacement of M1 row 2001. The main row's numerator 2 times
        // repmole 3 gives 6 over denominator 1. The new row takes seq 2 and row 2002 moves to seq
        // 3. The log is saved before and after the BOM and is then opened.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "select": [[1001, 2001]] }, { "op": "btn_addreplace" },
              { "print": "store mpdm_replaceplan_log" }, { "print": "store pdm_mftbom" } ] }""")
            .has("list pdm_mftbom rows [1001, 1002, 1003]", "op btn_addreplace after ok", "save mpdm_replaceplan_log [10000000008]",
                "save pdm_mftbom [1001]", "save mpdm_replaceplan_log [10000000008]",
                "show mpdm_replaceplan_log MainNewTabPage {\"id\":10000000008} pk=10000000008")
            .contains("\"optype\":\"btn_addreplace\",\"status\":\"C\"", "\"bomid\":1001,\"replaceplan\":501,\"replacegroup\":\"10000000007_1\","
                + "\"entryids\":\"2001\",\"execstatus\":\"B\"")
            .contains("pdm_mftbom {\"id\":1001", "{\"id\":2001,\"seq\":1,", "\"entryreplaceplan\":501,\"entryisreplaceplanmm\":true,"
                + "\"entryreplacegroup\":\"10000000007_1\"", "\"seq\":2,\"entrytype\":\"A\",\"entrymaterial\":22,\"entrymaterialid\":12,"
                + "\"entryqtytype\":\"A\",\"entryqtynumerator\":6,\"entryqtydenominator\":1", "\"entryisreplace\":true", "{\"id\":2002,\"seq\":3,");
    }

    @Test
    void severalPlansForOneRowOpenThePickerAndThePickedOneRuns() {
        // Row 2002 (M2) matches both 502 and 503, so the first operation is cancelled and a plan
        // picker opens. Returning 503 runs that plan.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "select": [[1001, 2002]] }, { "op": "btn_addreplace" }, { "child": true }, { "return": [503], "as": "rows" },
              { "print": "store mpdm_replaceplan_log" } ] }""")
            .has("show bos_list:mpdm_replaceplan", "list mpdm_replaceplan rows [502, 503]", "op btn_addreplace before cancel",
                "close bos_list", "save mpdm_replaceplan_log", "save pdm_mftbom [1001]", "show mpdm_replaceplan_log")
            .contains("\"replaceplan\":503", "\"entryids\":\"2002\",\"execstatus\":\"B\"");
    }

    @Test
    void resetAndDeleteAskFirstThenRunOnTheWholeGroup() {
        // A second add on row 2001 is refused because the row already has a plan, and reset saves
        // the BOM. Delete on the generated replacement row asks first: No cancels. Yes removes the
        // whole group, logs both row ids and clears 2001's group, so 2002 returns to seq 2.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "select": [[1001, 2001]] }, { "op": "btn_addreplace" }, { "op": "btn_addreplace" }, { "op": "btn_resetreplace" },
              { "select": [[1001, 10000000013]] }, { "op": "btn_delreplace" }, { "confirm": "No" }, { "op": "btn_delreplace" },
              { "confirm": "Yes" }, { "print": "store mpdm_replaceplan_log" }, { "print": "store pdm_mftbom" } ] }""")
            .has("op btn_addreplace after ok", "tip BOM“BOM1”对应的第“1”行组件“M1”，已存在替代方案，不允许进行“替代设置”。",
                "op btn_addreplace before cancel", "op btn_resetreplace after ok", "save pdm_mftbom [1001]",
                "confirm btn_delreplace 您确定要执行替代删除操作吗？", "op btn_delreplace before cancel",
                "confirm btn_delreplace", "op btn_delreplace before cancel", "op btn_delreplace after ok", "save pdm_mftbom [1001]")
            .contains("\"optype\":\"btn_delreplace\"", "\"replacegroup\":\"10000000007_1\",\"entryids\":\"2001,10000000013\",\"execstatus\":\"B\"")
            .contains("pdm_mftbom {\"id\":1001", "{\"id\":2001,\"seq\":1,", "\"entryisreplaceplanmm\":false,\"entryreplacegroup\":\"\"",
                "{\"id\":2002,\"seq\":2,");
    }

    @Test
    void selectionChecksStopTheOperation() {
        // Each selection trips one check: nothing selected, rows from two create orgs, BOM 1003 of
        // org 101 against list org 100, a head row with no entry, and a list with merged rows.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "op": "btn_addreplace" }, { "select": [[1001, 2001], [1003, 2201]] }, { "op": "btn_addreplace" },
              { "select": [[1003, 2201]] }, { "op": "btn_delreplace" }, { "select": [1001] }, { "op": "btn_addreplace" },
              { "list": "pdm_mftbom", "mergeRow": true }, { "select": [[1001, 2001]] }, { "op": "btn_addreplace" } ] }""")
            .has("tip 请选择需要进行操作的BOM数据。", "op btn_addreplace before cancel",
                "tip 所选择的BOM的创建组织不一致，不允许同时进行操作。", "tip 当前列表的业务组织与BOM的创建组织不一致，不允许进行相关操作。",
                "tip 您没有选择BOM分录数据，请在列表的右上角的工具栏点击“显示全部”后再重试。",
                "tip BOM维护列表没有勾选“分录行支持被选择”");
    }

    @Test
    void rowErrorsAreListedAndTheOtherBomsRunOnYes() {
        // The option row and the jump-level row of BOM2 are collected into one confirmation. Yes
        // then runs the remaining BOM 1001 with plan 501.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "select": [[1001, 2001], [1002, 2101], [1002, 2102]] }, { "op": "btn_addreplace" }, { "confirm": "Yes" },
              { "print": "store mpdm_replaceplan_log" } ] }""")
            .has("confirm btn_addreplace 检测到如下BOM数据无法自动匹配替代方案并执行替代，是否继续执行其他BOM数据(共1条)的替代？",
                "op btn_addreplace before cancel", "op btn_addreplace after ok", "save pdm_mftbom [1001]")
            .contains("BOM“BOM2”对应的第“1”行分录为选项类，不允许进行替代设置。BOM“BOM2”中第“2”行组件“M2”为跳层件，无法进行替代设置。",
                "\"bomid\":1001,\"replaceplan\":501");
    }

    @Test
    void aRowErrorStopsItsWholeGroupAndSeveralGroupsWithSeveralPlansAreRefused() {
        // Row 2001 becomes jump-level, and plan 504, inserted ahead of 501, covers both M1 and M2.
        String data = DATA.replace("\"entryqtynumerator\": 2}", "\"entryqtynumerator\": 2, \"entryisjumplevel\": true}").replace("{\"id\": 501,",
            "{\"id\": 504, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 100, \"mainmaterentry\": [ {\"material\": 21}, {\"material\": 24} ],"
            + " \"repmaterentry\": [ {\"repmaterial\": 22, \"isrep\": true} ] }, {\"id\": 501,");
        // The jump-level row stops the operation with a tip and no confirmation, because plan 504
        // puts row 2002 in the same group.
        Scenario.run("{" + data + "\"steps\": [" + LIST + "{ \"select\": [[1001, 2001], [1001, 2002]] }, { \"op\": \"btn_addreplace\" } ] }")
            .has("tip BOM“BOM1”中第“1”行组件“M1”为跳层件，无法进行替代设置。", "op btn_addreplace before cancel").lacks("confirm");
        // Row 2002 and the new row 2003, both M2, sit in groups G1 and G2 under plans 502 and 503.
        data = DATA.replace("\"entrymaterial\": 24, \"entrymaterialid\": 14} ]", "\"entrymaterial\": 24, \"entrymaterialid\": 14, \"entryreplaceplan\": 502,"
            + " \"entryreplacegroup\": \"G1\"}, {\"id\": 2003, \"entrymaterial\": 24, \"entrymaterialid\": 14, \"entryreplaceplan\": 503,"
            + " \"entryreplacegroup\": \"G2\"} ]");
        // Reset on rows that each match more than one plan is refused before anything is saved.
        Scenario.run("{" + data + "\"steps\": [" + LIST + "{ \"select\": [[1001, 2002], [1001, 2003]] }, { \"op\": \"btn_resetreplace\" } ] }")
            .has("tip BOM“BOM1”的第“", "op btn_resetreplace before cancel").lacks("save")
            .contains("匹配到了2个替代方案，只允许选择一张BOM并选择对应的替代方案后才允许执行。BOM“BOM1”的第“");
    }

    @Test
    void logListShowsTheSelectedBomsOrTheListOrg() {
        // The log list opened for selected BOM 1002 is empty, since only BOM 1001 ran. With
        // nothing selected, it lists by the list org and shows log 10000000008.
        Scenario.run("{" + DATA + "\"steps\": [" + LIST + """
              { "select": [[1001, 2001]] }, { "op": "btn_addreplace" }, { "select": [[1002, 2101]] }, { "op": "replaceupdatelog" },
              { "select": [] }, { "op": "replaceupdatelog" } ] }""")
            .has("show mpdm_replaceplan_log", "show bos_list:mpdm_replaceplan_log MainNewTabPage {}", "list mpdm_replaceplan_log rows []",
                "show bos_list:mpdm_replaceplan_log MainNewTabPage {}", "list mpdm_replaceplan_log rows [10000000008]");
    }
}
