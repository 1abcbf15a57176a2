/*
 * Imports process route rows into the pdm_route form as new records and checks which rows are
 * accepted, what is filled in from linked base data, and the cancel message of each refused row.
 * The data holds one org, a material, a control group, three versions (one tied to the material,
 * one to the group, one to neither), a work centre with a strategy and an activity table, and two
 * existing routes. Rows use an ORG token that run replaces with the creating-org reference.
 */
package kd.mmc.fmm.formplugin.processroute;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class RouteImportPlugInTest {
    /**
     * R0 already exists with status C. R9 has a process entry that points to change bill E1, whose
     * bill status is A, so an import under either number is refused. The block ends in a comma so
     * that run can append the steps key.
     */
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1", "name": "Org1"} ],
          "bd_material": [ {"id": 10, "number": "IM1", "name": "Mat1", "status": "C", "enable": "1", "baseunit": 20} ],
          "bd_materialcontrolgroup": [ {"id": 12, "number": "IG1", "status": "C", "enable": "1"} ],
          "bd_measureunits": [ {"id": 20, "number": "PCS", "name": "Pcs"} ],
          "bd_bomversionrule": [ {"id": 60, "number": "VR", "name": "Rule"} ],
          "bd_bomversion_new": [ {"id": 50, "name": "V1", "type": "B", "status": "C", "enable": "1", "material": 10, "bomversionrule": 60},
                                 {"id": 51, "name": "G1", "type": "B", "status": "C", "enable": "1", "materialgroup": 12, "bomversionrule": 60},
                                 {"id": 52, "name": "C1", "type": "B", "status": "C", "enable": "1", "bomversionrule": 60} ],
          "mpdm_workprocedure": [ {"id": 30, "number": "OP1", "name": "Cut"} ],
          "mpdm_oprctrlstrategy": [ {"id": 40, "number": "S1", "name": "Strategy1", "machiningtype": "1002"} ],
          "mpdm_activity": [ {"id": 41, "number": "ACT1", "processstage": "prep"} ],
          "mpdm_formula": [ {"id": 42, "number": "F1"}, {"id": 43, "number": "F2"} ],
          "mpdm_workcentre": [ {"id": 44, "number": "WC1", "processstrategy": 40,
              "processactivetable": [ {"processnumber": 41, "processqty": 2, "activeformula": 42, "reportformula": 43} ]} ],
          "pdm_eco": [ {"id": 3, "billno": "E1", "billstatus": "A"}, {"id": 4, "billno": "E2", "billstatus": "C"} ],
          "pdm_route": [ {"id": 1, "number": "R0", "status": "C", "createorg": 100},
                         {"id": 2, "number": "R9", "status": "A", "createorg": 100, "processentry": [ {"id": 5, "entryecnno": "E1"} ]} ] },
        """;
    /**
     * Every ORG token in the rows is replaced by this text, so a row written without the token is
     * imported with no creating org.
     */
    private static final String ORG = "\"createorg\": {\"number\": \"O1\", \"name\": \"Org1\"}";

    private static Scenario run(String rows, String steps) {
        // The steps text is appended directly after the import element, so a non-empty steps
        // string must start with a comma.
        return Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_route\" }, { \"import\": [" + rows.replace("ORG", ORG)
            + "], \"option\": {\"importtype\": \"new\"} }" + steps + " ] }");
    }

    @Test
    void rowsTakeVersionUnitDescriptionStrategyAndActivities() {
        // Version name V1 resolves to version 50 through material IM1 and rule VR, and the unit is
        // the material's base unit 20. The empty description takes Cut, the name of OP1. Strategy
        // 40 and its machining type 1002 come from work centre WC1. Activity 41 and formulas 42
        // and 43 come from WC1's activity table. The second sequence row repeats sequence 1 and
        // reads null. The second process row keeps its own baseqty 5 but still takes the work
        // centre's formulas and the activity's process stage.
        run("""
            { "number": "R1", ORG, "processtype": "A", "material": {"number": "IM1"}, "routeversion": {"name": "V1"},
              "routeversionrule": {"number": "VR"}, "entryentity": [ {"processseq": "1"}, {"processseq": "1"} ],
              "processentry": [ {"operation": {"number": "OP1"}, "workcenter": {"number": "WC1"}, "parent": "1"},
                                {"operationdesc": "hand", "workcenter": {"number": "WC1"}, "parent": "1", "actentryentity": [ {"baseqty": 5} ]} ] }
            """, """
            , { "open": "pdm_route", "pkId": 10000000002 }, { "print": "value routeversion" }, { "print": "value unit" },
            { "print": "value headunit 0" }, { "print": "value operationunit 0" }, { "print": "value operationdesc 0" },
            { "print": "value oprctrlstrategy 0" }, { "print": "value machiningtype 0" }, { "print": "value activity 0" },
            { "print": "value standardformula 0" }, { "print": "value standardformula1 0" }, { "print": "value processseq 1" },
            { "rowClick": "processentry1", "row": 1 }, { "print": "value baseqty 0" },
            { "print": "value standardformula 0" }, { "print": "value standardformula1 0" }, { "print": "value activtyprocessstage 0" }""")
            .has("import 0 ok", "value routeversion 50", "value unit 20", "value headunit 0 20", "value operationunit 0 20",
                "value operationdesc 0 Cut", "value oprctrlstrategy 0 40", "value machiningtype 0 1002", "value activity 0 41",
                "value standardformula 0 42", "value standardformula1 0 43", "value processseq 1 null", "value baseqty 0 5",
                "value standardformula 0 42", "value standardformula1 0 43", "value activtyprocessstage 0 prep");
    }

    @Test
    void activityRowsWithEmptyOrMissingCellsTakeTheWorkCentresValues() {
        // The empty activity and formula numbers in the first row, and the bare activity in the
        // second row, both fall back to WC1's activity table. The second row also takes baseqty 2
        // from that table's processqty.
        run("""
            { "number": "R1", ORG, "processentry": [
                {"operation": {"number": "OP1"}, "workcenter": {"number": "WC1"}, "parent": "1", "actentryentity": [
                    {"activity": {"number": ""}, "standardformula": {"number": ""}, "standardformula1": {"number": ""}} ]},
                {"operation": {"number": "OP1"}, "workcenter": {"number": "WC1"}, "parent": "1",
                 "actentryentity": [ {"activity": {"number": "ACT1"}} ]} ] }
            """, ", { \"print\": \"store pdm_route\" }")
            .contains("\"id\":10000000004,\"activity\":41,\"standardformula\":42,\"standardformula1\":43",
                "\"id\":10000000006,\"activity\":41,\"baseqty\":2,\"standardformula\":42,\"standardformula1\":43");
    }

    @Test
    void rowsAreRefusedForTakenNumbersMainReplacementsMissingOperationsBadSequencesAndVersions() {
        // The import results are indexed 0 to 8 in row order, from R0 to R9 with no R1. The R4 row
        // shows that all sequence errors of one row are joined into a single cancel message. R8
        // names version C1, which is tied to neither a material nor a group, and is accepted.
        run("""
            { "number": "R0", ORG },
            { "number": "R2", "ismainprocess": true, "routereplace": {"number": "X"} },
            { "number": "R3", "processentry": [ {"parent": "1"} ] },
            { "number": "R4", "entryentity": [ {"processseq": "1", "reference": "1"}, {"processseq": "2", "processseqtype": "C"},
                                               {"processseq": "3"}, {"processseq": "x", "processseqtype": "B", "output": "12345"} ] },
            { "number": "R5", "routeversion": {"name": "V1"} },
            { "number": "R6", "material": {"number": "IM1"}, "routeversion": {"name": "V9"}, "routeversionrule": {"number": "VR"} },
            { "number": "R7", "materialgroup": {"number": "IG1"}, "routeversion": {"name": "V9"}, "routeversionrule": {"number": "VR"} },
            { "number": "R8", "routeversion": {"name": "C1"}, "routeversionrule": {"number": "VR"} },
            { "number": "R9", ORG }
            """, "")
            .has("import 0 cancel Org1下存在已提交或已审核的工艺路线“编码：R0”。", "import 1 cancel 主工艺路线不允许录入替代号。",
                "import 2 cancel 请录入“工序说明”或“工序编码”。",
                "import 3 cancel 主序列“参照序列”、“并行关系”、“转入工序”、“转出工序”必须为空，请修改。“序列类型”为替代序列，其“参照序列”必须是主序列“1”，请修改。"
                    + "工序序列分录序列“3”，序列类型不能为空，请修改。工序序列“x”下转出工序“12345”不合法，请输入4位或4位以内的正整数。"
                    + "工序序列的序列号“x”不合法，请输入正整数。",
                "import 4 cancel 工艺路线版本规则为空，无法按工艺路线版本名称导入。", "import 5 cancel 不存在“物料+版本号+版本规则”对应的版本号。",
                "import 6 cancel 不存在“物料控制组+版本号+版本规则”对应的版本号。", "import 7 ok",
                "import 8 cancel 请先完成工艺路线“编码：R9”的工程变更，再进行操作。");
    }
}
