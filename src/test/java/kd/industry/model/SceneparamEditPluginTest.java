/*
 * Drives the fmm_sceneparam form through scripted steps and checks printed lines, store contents
 * and SQL rows; the form's rows belong to scene groups shown in a tree. The tree root carries the
 * bill's id, so a new bill gets its id at once. Groups are added, renamed, removed along with
 * their rows, searched, and copied with the bill. A row is filled in a fixed order: config type,
 * object, field, then default value. Each picker is refused until the step before is set, and
 * changing a step clears the steps after it.
 */
package kd.industry.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class SceneparamEditPluginTest {
    /**
     * Groups 11 and 12 belong to parameter 900, with 12 as its default, and 13 belongs to 901;
     * rows 9001 and 9003 sit in group 11 and 9002 in group 12. The SQL puts the same rows in the
     * entry table, plus console rows pairing fmm with fmm_sysparam and sfc with mpdm_workcentre.
     */
    private static final String DATA = """
        { "data": { "bos_user": [ {"id": 1} ], "bos_org": [ {"id": 100, "name": "Org A"} ],
            "bos_entityobject": [ {"id": "mpdm_workcentre", "name": "工作中心", "modeltype": "BaseFormModel"},
                                  {"id": "pmts_wbs", "name": "WBS", "modeltype": "BillFormModel"},
                                  {"id": "mpdm_workprocedure", "name": "工序", "modeltype": "BaseFormModel"} ],
            "bos_devportal_bizcloud": [ {"id": "mmc", "name": "制造云"} ],
            "bos_devportal_bizapp": [ {"id": "fmm", "name": "制造基础", "bizcloud": "mmc", "deploystatus": "2"},
                                      {"id": "sfc", "name": "车间管理", "bizcloud": "mmc", "deploystatus": "2"} ],
            "fmm_scenegroup": [ {"id": 11, "number": "G1", "name": "常规组", "sceneparamid": 900, "createdate": "2024-01-02"},
                                {"id": 12, "number": "G2", "name": "默认组", "isdefault": true, "sceneparamid": 900, "createdate": "2024-01-03"},
                                {"id": 13, "number": "G3", "name": "他组", "sceneparamid": 901} ],
            "fmm_sceneparam": [ {"id": 900, "number": "S1", "entryentity": [
                {"id": 9001, "scenegroup": 11, "configtype": "A", "configobjname": "工序", "configobjstr": "mpdm_workprocedure",
                 "fieldname": "单据头.ismilestoneprocess", "fieldtag": "ismilestoneprocess", "defaultvalue": "是", "defaultvaluetxt": "是",
                 "defaultvaluetxt_tag": "1"},
                {"id": 9002, "scenegroup": 12, "configtype": "B"}, {"id": 9003, "scenegroup": 11} ] } ] },
          "sql": [ "insert into t_fmm_sceneparamentry values (9001, 900), (9002, 900), (9003, 900)",
                   "insert into t_bas_sysparaconsole values ('mmc', 'fmm', 'fmm_sysparam', '1'), ('mmc', 'sfc', 'mpdm_workcentre', '1')" ],
          "steps": [ """;

    @Test
    void aNewBillHasItsIdAtOnceAndItsGroupsGoWhenItIsClosedUnsaved() {
        // The new bill takes 10000000001 for the tree root, and the added group takes 10000000002,
        // which is deleted when the bill closes unsaved; closing the saved bill 900 deletes none
        // of its groups.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam" }, { "click": "btnaddnode" }, { "child": true }, { "set": "name", "value": "新组" },
            { "op": "save" }, { "return": null, "as": "model" }, { "close": true },
            { "open": "fmm_sceneparam", "pkId": 900 }, { "close": true }, { "print": "store fmm_scenegroup" } ] }""")
            .has("tree treeview node 10000000001 全部", "show fmm_scenegroup Modal {\"senceparamid\":10000000001}", "save fmm_scenegroup [10000000002]",
                "tree treeview node 10000000002 新组", "delete fmm_scenegroup [10000000002]", "close fmm_sceneparam", "tree treeview node 900 全部",
                "close fmm_sceneparam", "fmm_scenegroup {\"id\":11", "fmm_scenegroup {\"id\":12", "fmm_scenegroup {\"id\":13")
            .lacks("delete fmm_scenegroup [11");
    }

    @Test
    void groupTreeFiltersTheRowsAndIsSearchedDefaultGroupFirst() {
        // Group 11 filters to rows 0 and 2, and the root shows all three. Searching 组 focuses
        // default group 12 first, then 11, then reports completion and starts again at 12. Group
        // 13 of another parameter is never focused, and an unknown name reports no match.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "node": "11" }, { "node": "900" }, { "search": "组" }, { "search": "组" },
            { "search": "组" }, { "search": "组" }, { "search": "无此组" } ] }""")
            .has("filter entryentity rows [0, 2]", "filter entryentity rows [0, 1, 2]", "tree treeview focus 12", "tree treeview focus 11",
                "tip 已完成搜索。", "tree treeview focus 12", "tip 搜索已完成，未找到匹配项。")
            .lacks("tree treeview focus 13");
    }

    @Test
    void newRowsGoIntoTheFocusedGroup() {
        // Under the root node a new row is refused with a tip to pick a group first; under group
        // 12 it is added.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "node": "900" }, { "op": "newentry" }, { "node": "12" }, { "op": "newentry" },
            { "print": "model" } ] }""")
            .has("tip 请先选择左侧对应分组", "op newentry before cancel", "op newentry after ok",
                "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9001");
    }

    @Test
    void groupsAreAddedRenamedAndRemovedWithTheirRows() {
        // The added group gets 10000000001 and is still under root 900 after reopening, and
        // renaming 12 updates its tree node. Removing 11 deletes the group and its rows 9001 and
        // 9003 from the table, leaving 9002 at seq 1, and the search then focuses 12, the new
        // group, and completion.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "node": "900" }, { "click": "btneditnode" }, { "click": "btnremovenode" },
            { "click": "btnaddnode" }, { "child": true }, { "set": "name", "value": "新组" }, { "op": "save" }, { "return": null, "as": "model" },
            { "node": "12" }, { "click": "btneditnode" }, { "child": true }, { "set": "name", "value": "默认组2" }, { "op": "save" },
            { "return": null, "as": "model" }, { "node": "11" }, { "click": "btnremovenode" },
            { "print": "sql select fentryid from t_fmm_sceneparamentry" }, { "print": "model" }, { "search": "组" }, { "search": "组" },
            { "search": "组" }, { "open": "fmm_sceneparam", "pkId": 900 }, { "print": "tree" } ] }""")
            .has("show fmm_scenegroup Modal {\"senceparamid\":900}", "tree treeview node 10000000001 新组",
                "show fmm_scenegroup Modal {\"senceparamid\":900} pk=12", "tree treeview update 12 默认组2", "delete fmm_scenegroup [11]",
                "row {\"fentryid\":9002}", "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9002,\"seq\":1",
                "tree treeview focus 12", "tree treeview focus 10000000001", "tip 已完成搜索。",
                "tree treeview 900/10000000001 新组")
            .lacks("row {\"fentryid\":9001}").lacks("row {\"fentryid\":9003}");
    }

    @Test
    void aFailedGroupDeleteRollsTheRowDeletesBack() {
        // Group 11 is first deleted through its own embedded form, so removing it from the tree
        // fails with an error; all three rows stay in the table, and saving bill 900 keeps them.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "open": "fmm_scenegroup", "pkId": 11, "embed": true }, { "op": "delete" },
            { "close": true }, { "node": "11" }, { "click": "btnremovenode" }, { "print": "sql select fentryid from t_fmm_sceneparamentry" },
            { "op": "save" }, { "print": "store fmm_sceneparam" } ] }""")
            .has("delete fmm_scenegroup [11]", "error no fmm_scenegroup row 11", "row {\"fentryid\":9001}", "row {\"fentryid\":9002}",
                "row {\"fentryid\":9003}", "save fmm_sceneparam [900]")
            .contains("{\"id\":9001,", "{\"id\":9002,", "{\"id\":9003,");
    }

    @Test
    void aCopyGetsItsOwnGroups() {
        // The copy takes 10000000001. Groups 11 and 12, but not 13, are saved under it as
        // 10000000002 and 10000000003 with their numbers and names kept. The first row points at
        // the copy of group 11 and has id 0, and searching 默认 focuses the copied default group.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "op": "copy" }, { "print": "model" }, { "search": "默认" },
            { "print": "store fmm_scenegroup" } ] }""")
            .has("save fmm_scenegroup [10000000002, 10000000003]", "tree treeview node 10000000001 全部", "op copy after ok",
                "model {\"id\":10000000001,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":0,\"seq\":1,\"scenegroup\":10000000002,",
                "tree treeview focus 10000000003", "fmm_scenegroup {\"id\":10000000002,\"number\":\"G1\",\"name\":{\"zh_CN\":\"常规组\"},\"isdefault\":false,\"sceneparamid\":10000000001,",
                "fmm_scenegroup {\"id\":10000000003,\"number\":\"G2\"");
    }

    @Test
    void eachStepOfARowNeedsTheOneBeforeAndClearsTheOnesAfter() {
        // Row 2 has no config type, so the object, field and default value clicks are cancelled
        // with a tip naming the missing step, and its org F7 is cancelled while row 1's lists org
        // 100. On row 0, a new default drops its text and tag, a new field name drops the tag and
        // default, and a new config type drops the object and everything after it.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "rowClick": "entryentity", "row": 2 }, { "click": "configobjname" },
            { "click": "fieldname" }, { "click": "defaultvalue" }, { "f7": "paramorg", "row": 2 }, { "rowClick": "entryentity", "row": 1 },
            { "f7": "paramorg", "row": 1 }, { "set": "defaultvalue", "value": "否", "row": 0 }, { "print": "model" },
            { "set": "fieldname", "value": "x", "row": 0 }, { "print": "model" }, { "set": "configobjname", "value": "y", "row": 0 },
            { "set": "configobjstr", "value": "z", "row": 0 }, { "set": "configtype", "value": "B", "row": 0 }, { "print": "model" } ] }""")
            .has("tip 请先填写配置类型", "click configobjname cancel", "tip 请先填写配置对象", "click fieldname cancel",
                "tip 请先填写字段名称", "click defaultvalue cancel", "f7 paramorg cancel", "f7 paramorg bos_org rows [100]",
                "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9001,\"seq\":1,\"scenegroup\":11,"
                    + "\"configtype\":\"A\",\"configobjname\":\"工序\",\"configobjstr\":\"mpdm_workprocedure\",\"fieldname\":\"单据头.ismilestoneprocess\","
                    + "\"fieldtag\":\"ismilestoneprocess\",\"defaultvalue\":\"否\"}",
                "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9001,\"seq\":1,\"scenegroup\":11,"
                    + "\"configtype\":\"A\",\"configobjname\":\"工序\",\"configobjstr\":\"mpdm_workprocedure\",\"fieldname\":\"x\"}",
                "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9001,\"seq\":1,\"scenegroup\":11,"
                    + "\"configtype\":\"B\"}");
    }

    @Test
    void anEntityIsConfiguredFieldByField() {
        // With config type A, the object list offers only mpdm_workcentre and mpdm_workprocedure,
        // both BaseFormModel, and not pmts_wbs; reopening preselects the earlier choice.
        List<String> lines = Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "set": "configtype", "value": "A", "row": 2 }, { "click": "configobjname" },
            { "child": true }, { "return": ["mpdm_workcentre"], "as": "rows" }, { "click": "configobjname" }, { "child": true },
            { "return": ["mpdm_workprocedure"], "as": "rows" }, { "click": "fieldname" }, { "child": true }, { "return": "createorg" },
            { "click": "defaultvalue" }, { "child": true }, { "return": [100], "as": "rows" }, { "print": "model" } ] }""")
            .has("show bos_list:bos_entityobject MainNewTabPage {}", "list bos_entityobject rows [mpdm_workcentre, mpdm_workprocedure]",
                "show bos_list:bos_entityobject MainNewTabPage {} selected=[\"mpdm_workcentre\"]",
                "show fmm_billfieldselect Modal {\"treenodes\"",
                "show bos_list:bos_org", "list bos_org rows [100]").lines();
        // The last line is the model print: row 9003 holds the 工序 object, createorg with the 单据头.
        // prefix in its name, and Org A with tag 100 as default.
        assertTrue(lines.get(lines.size() - 1).contains("{\"id\":9003,\"seq\":3,\"scenegroup\":11,\"configtype\":\"A\",\"configobjname\":\"工序\",\"configobjstr\":\"mpdm_workprocedure\","
                    + "\"fieldname\":\"单据头.createorg\",\"fieldtag\":\"createorg\",\"defaultvalue\":\"Org A\",\"defaultvaluetxt\":\"Org A\",\"defaultvaluetxt_tag\":\"100\""), lines::toString);
    }

    @Test
    void aSystemParameterIsPickedFromItsAppsParameterForm() {
        // Row 1 has type B, so the object click opens the system parameter picker, empty at first
        // and positioned on the chosen app fmm afterwards. That parameter's default picker lists
        // constants starting with 否 as 0, and the field click then shows the field tree.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "rowClick": "entryentity", "row": 1 }, { "click": "configobjname" }, { "child": true },
            { "select": [0], "entry": "entryentity" }, { "click": "btnok" }, { "click": "configobjname" }, { "child": true }, { "close": true },
            { "click": "defaultvalue" }, { "child": true }, { "return": "{\\"expression\\":\\"0\\",\\"exprTran\\":\\"否\\"}" },
            { "click": "fieldname" }, { "print": "model" } ] }""")
            .has("show fmm_sysparamselect Modal {\"param\":\"\",\"appid\":\"\"}",
                "return {\"paramname\":\"启用工艺路线版本\",\"appname\":\"制造基础\",\"param\":\"isopenrouteversion\",\"appid\":\"fmm\"}",
                "show fmm_sysparamselect Modal {\"param\":\"isopenrouteversion\",\"appid\":\"fmm\"}", "tree apptreeview focus fmm",
                "show msplan_constantview Modal {\"comboProp\":[{\"Name\":{\"zh_CN\":\"否\"},\"Value\":\"0\"},",
                "show fmm_billfieldselect Modal {\"treenodes\"",
                "model {\"id\":900,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"entryentity\":[{\"id\":9001");
    }

    @Test
    void anotherParameterDropsTheOldDefault() {
        // Choosing row 9 under sfc replaces isopenrouteversion with parentcenter. Its default
        // picker is the work-centre list with nothing preselected, and row 9002 ends at its
        // fieldtag, so the earlier default 1 was dropped.
        Scenario.run(DATA + """
            { "open": "fmm_sceneparam", "pkId": 900 }, { "rowClick": "entryentity", "row": 1 }, { "click": "configobjname" }, { "child": true },
            { "select": [0], "entry": "entryentity" }, { "click": "btnok" }, { "click": "defaultvalue" }, { "child": true },
            { "return": "{\\"expression\\":\\"1\\",\\"exprDesc\\":\\"是\\"}" }, { "click": "configobjname" }, { "child": true }, { "node": "sfc" },
            { "select": [9], "entry": "entryentity" }, { "click": "btnok" }, { "click": "defaultvalue" }, { "print": "model" } ] }""")
            .has("return {\"paramname\":\"parentcenter\"", "show bos_list:mpdm_workcentre MainNewTabPage {}")
            .contains("{\"id\":9002,", "\"fieldtag\":\"parentcenter\"}")
            .lacks("selected=");
    }
}
