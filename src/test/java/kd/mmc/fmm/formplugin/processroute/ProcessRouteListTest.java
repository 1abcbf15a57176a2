/*
 * Drives the process route list through scenarios that share one data block of four orgs, two BOM
 * version rules, two existing process versions, one org already marked in pdm_rtversioninit and
 * four routes. Each scenario opens the pdm_route list before its own steps. The checks cover the
 * dialogs, confirms, progress messages and store rows that the cost-log item and the version-init
 * operation produce.
 */
package kd.mmc.fmm.formplugin.processroute;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProcessRouteListTest {
    /**
     * The block ends in a comma so that run can append the steps key after it. R2 and R4 point to
     * versions with orderseq 2 and 5, and rule DEF holds only sequences 1 and 2, so only R4 breaks
     * DEF. Org 102 starts with initstatus B.
     */
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "name": "Org1"}, {"id": 101, "name": "Org2"}, {"id": 102, "name": "Org3"}, {"id": 103, "name": "Org4"} ],
          "bd_bomversionrule": [ {"id": 60, "number": "DEF", "name": "Default", "type": "B", "isdefault": true, "status": "C",
                                  "entryentity": [ {"version": "V1", "seq": 1}, {"version": "V2", "seq": 2} ]},
                                 {"id": 61, "number": "RA", "type": "B", "status": "C", "entryentity": [ {"version": "A", "seq": 1} ]} ],
          "mpdm_processversion": [ {"id": 70, "name": "old2", "orderseq": 2, "createorg": 101},
                                   {"id": 71, "name": "old5", "orderseq": 5, "createorg": 103} ],
          "pdm_rtversioninit": [ {"org": 102, "initstatus": "B"} ],
          "pdm_route": [ {"id": 1, "number": "R1", "createorg": 100}, {"id": 2, "number": "R2", "createorg": 101, "version": 70},
                         {"id": 3, "number": "R3", "createorg": 102}, {"id": 4, "number": "R4", "createorg": 103, "version": 71} ] },
        """;

    private static Scenario run(String steps) {
        // The list step always comes first and is followed by ", ", so every steps string must
        // begin with a step element and not with a comma.
        return Scenario.run("{" + DATA + "\"steps\": [ { \"list\": \"pdm_route\" }, " + steps + " ] }");
    }

    @Test
    void costLogListsTheRouteAndChangeLogs() {
        run("""
            { "item": "costRoutelog" }""")
            .has("show bos_list:pdm_costbomsynclog MainNewTabPage {}", "list pdm_costbomsynclog rows []");
    }

    @Test
    void versionInitRunsTheJobForThePickedOrgUnderTheDefaultRule() {
        // The org dialog preselects org 100, and the rule dialog shows the default rule DEF, whose
        // second entry is V2. After the confirm, R1, the only route of org 100, is saved. It gets
        // a new version named V1, numbered DEF-1, with orderseq 1 under rule 60, and org 100's
        // init row ends with status B.
        run("""
            { "op": "versioninit" }, { "child": true }, { "print": "value entryorg 0" }, { "click": "btnok" }, { "child": true },
            { "print": "value defrulenumber" }, { "print": "value entryversionname 1" }, { "click": "btnok" }, { "confirm": "Yes" },
            { "print": "store pdm_rtversioninit" }, { "print": "store mpdm_processversion" }""")
            .has("show pdm_routeversionorgsel Modal {\"bizorgid\":\"100\"}", "value entryorg 0 100", "return {\"selectorgids\":\"100;\",\"isallorg\":\"false\"}",
                "show pdm_routeversionsel Modal {\"orgids\":\"[100]\"}", "value defrulenumber DEF", "value entryversionname 1 V2",
                "confirm surerule 您确定要按版本规则“DEF”执行初始化操作吗？", "return {\"orgids\":\"[100]\",\"ruleid\":\"0\"}",
                "save pdm_rtversioninit", "show sch_taskprogress Modal", "progress 10 ", "progress 80 正在处理组织：Org1。",
                "save pdm_route [1]", "progress 98 ", "close sch_taskprogress", "success 执行完毕",
                "pdm_rtversioninit {\"org\":100,\"initstatus\":\"B\"",
                "mpdm_processversion {\"id\":10000000006,\"number\":\"DEF-1\",\"name\":\"V1\",\"orderseq\":1,\"versionrule\":60,\"createorg\":100");
    }

    @Test
    void doneAndRunningOrgsAreLeftOutAndTheRuleMustHoldTheOldVersions() {
        // Adds a row for org 103 with status A next to org 102's status B, so all-org init names
        // both orgs, and after Yes only 100 and 101 go on. The replace target must match DATA
        // character for character, or the extra row is never added. Rule RA holds only sequence 1,
        // which R2's old version at orderseq 2 does not meet.
        Scenario.run("{" + DATA.replace("\"initstatus\": \"B\"} ]", "\"initstatus\": \"B\"}, {\"org\": 103, \"initstatus\": \"A\"} ]") + """
            "steps": [ { "list": "pdm_route" }, { "op": "versioninit" }, { "child": true }, { "set": "allorg", "value": true },
              { "click": "btnok" }, { "confirm": "Yes" }, { "child": true }, { "set": "isexistversionrule", "value": true },
              { "click": "btnok" }, { "set": "selversionrule", "value": 61 }, { "click": "btnok" } ] }""")
            .has("confirm sureorgdatas 组织“Org3”已完成初始化，不允许重复执行。组织“Org4”已在执行中，不允许进行操作。 继续对其他组织进行初始化操作吗？",
                "show pdm_routeversionsel Modal {\"orgids\":\"[100, 101]\"}", "tip 版本规则不能为空，请先录入。",
                "tip 以下工艺路线号的旧版本对应的顺序号不存在于版本规则“RA”的分录中：R2 old2 2 ");
    }

    @Test
    void aFailedInitShowsItsErrorAndLeavesTheOrgOpen() {
        // Org 103's only route, R4, has a version with orderseq 5, which is outside DEF's
        // sequences 1 and 2, so the job fails. Org 102's row stays as it was, and org 103's row is
        // stored with an empty initstatus.
        run("""
            { "op": "versioninit" }, { "child": true }, { "set": "entryorg", "value": 103, "row": 0 }, { "click": "btnok" },
            { "child": true }, { "click": "btnok" }, { "confirm": "Yes" }, { "print": "store pdm_rtversioninit" }""")
            .has("error 版本初始化发生失败或终止操作:工艺路线“R4”的版本顺序号5不在版本规则“DEF”中。", "pdm_rtversioninit {\"org\":102",
                "pdm_rtversioninit {\"org\":103,\"initstatus\":\"\",");
    }
}
