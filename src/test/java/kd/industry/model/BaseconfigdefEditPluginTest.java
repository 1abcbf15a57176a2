/*
 * Drives the fmm_baseconfigdef form through scripted steps and checks the lines it prints,
 * covering its entry of field settings for one configuration object. Choosing an object resets the
 * entry to a single row; for mpdm_workcentre that row is createorg, which is locked and cannot be
 * deleted. The field name and default value pickers open only once the step before them is filled.
 * The field picker is a tree of the object's fields, and the default value picker follows the
 * field type: a base data list, or a list of constant values.
 */
package kd.industry.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class BaseconfigdefEditPluginTest {
    /**
     * Holds the shared data and the opening step; each test appends its own steps and then closes
     * the steps array and the object.
     */
    private static final String DATA = """
        { "data": { "bos_entityobject": [ {"id": "mpdm_workcentre", "name": "工作中心"}, {"id": "pmts_task", "name": "项目任务"},
                                          {"id": "bd_warehouse", "name": "仓库"}, {"id": "mpdm_workprocedure", "name": "工序"} ],
                    "mpdm_workcentre": [ {"id": 501, "name": "Line 1"}, {"id": 502, "name": "Line 2"} ],
                    "bos_org": [ {"id": 100, "name": "Org A"}, {"id": 101, "name": "Org B"} ] },
          "steps": [ { "open": "fmm_baseconfigdef" }, """;

    /**
     * Expected fields of the createorg row; its visible and mustinputble flags are true, while
     * added rows show false.
     */
    private static final String CREATEORG_ROW = "\"seq\":1,\"fieldname\":\"单据头.createorg\",\"fieldtag\":\"createorg\","
        + "\"fieldtype\":\"基础资料\",\"visible\":true,\"mustinputble\":true,\"islock\":false";

    @Test
    void configObjectResetsTheEntryToAProtectedCreateOrgRow() {
        // Ids come in sequence: the first newentry row takes 10000000001, so the reset row for
        // mpdm_workcentre is 10000000002, and after the pmts_task reset the only row is
        // 10000000004 with an empty field name.
        Scenario.run(DATA + """
            { "op": "newentry" }, { "set": "configobj", "value": "mpdm_workcentre" }, { "print": "model" }, { "op": "deleteentry" },
            { "op": "newentry" }, { "op": "deleteentry" }, { "set": "configobj", "value": "pmts_task" }, { "print": "model" } ] }""")
            .has("enable fieldname,visible,mustinputble,islock false row 0",
                "model {\"id\":0,\"configobj\":\"mpdm_workcentre\",\"entryentity\":[{\"id\":10000000002," + CREATEORG_ROW,
                "tip 无法删除创建组织行配置", "op deleteentry before cancel", "op newentry after ok", "op deleteentry after ok",
                "model {\"id\":0,\"configobj\":\"pmts_task\",\"entryentity\":[{\"id\":10000000004,\"seq\":1,\"fieldname\":\"\",\"fieldtag\":\"\"");
    }

    @Test
    void pickersNeedTheObjectAndTheField() {
        // The field name click is cancelled while configobj is empty, and once it is set the
        // default value click is cancelled while the row has no field name.
        Scenario.run(DATA + """
            { "op": "newentry" }, { "click": "fieldname" }, { "set": "configobj", "value": "pmts_task" }, { "click": "defaultvalue" } ] }""")
            .has("tip 请先填写表头配置对象", "click fieldname cancel", "tip 请先填写字段名称", "click defaultvalue cancel");
    }

    @Test
    void fieldPickerOffersTheFieldsNotYetConfiguredAndWritesTheChoiceBack() {
        // Here configobj is set before newentry, so the reset createorg row is 10000000001 and the
        // added row is 10000000002 at seq 2.
        Scenario s = Scenario.run(DATA + """
            { "set": "configobj", "value": "bd_warehouse" }, { "op": "newentry" }, { "click": "fieldname" }, { "child": true },
            { "return": "entryentity.location" }, { "print": "model" }, { "set": "fieldname", "value": "", "row": 1 }, { "print": "model" } ] }""")
            .has("show fmm_billfieldselect Modal", "return entryentity.location",
                "model {\"id\":0,\"configobj\":\"bd_warehouse\",\"entryentity\":[{\"id\":10000000001," + CREATEORG_ROW,
                "model {\"id\":0,\"configobj\":\"bd_warehouse\",\"entryentity\":[{\"id\":10000000001," + CREATEORG_ROW);
        // The field tree is carried inside the show line as an escaped JSON string, hence the
        // backslashed quotes below.
        String tree = s.lines().stream().filter(l -> l.startsWith("show fmm_billfieldselect")).findFirst().orElseThrow();
        // The tree must hold the entry field and a header field under the 单据头 node, but not
        // createorg, which the first row already configures.
        assertTrue(tree.contains("\\\"id\\\":\\\"entryentity.location\\\",") && tree.contains("\\\"id\\\":\\\"status\\\",")
            && tree.contains("\\\"text\\\":\\\"单据头\\\"") && !tree.contains("\\\"id\\\":\\\"createorg\\\""), tree);
        // The second-to-last line is the first model print; an entry field keeps its plain path as
        // name and tag, without the 单据头. prefix that header fields get.
        assertTrue(s.lines().get(s.lines().size() - 2).contains("{\"id\":10000000002,\"seq\":2,\"fieldname\":\"entryentity.location\","
            + "\"fieldtag\":\"entryentity.location\",\"fieldtype\":\"基础资料\""), () -> String.join("\n", s.lines()));
        // Clearing the name in the last print also empties the tag and the type.
        assertTrue(s.lines().get(s.lines().size() - 1).contains("{\"id\":10000000002,\"seq\":2,\"fieldname\":\"\",\"fieldtag\":\"\",\"fieldtype\":\"\""),
            () -> String.join("\n", s.lines()));
    }

    @Test
    void defaultValuePickersFollowTheFieldType() {
        Scenario.run(DATA + """
            { "set": "configobj", "value": "mpdm_workcentre" }, { "click": "defaultvalue" }, { "child": true },
            { "return": [100, 101], "as": "rows" }, { "op": "newentry" },
            { "click": "fieldname" }, { "child": true }, { "return": "parentcenter" },
            { "click": "defaultvalue" }, { "child": true }, { "return": [502, 501], "as": "rows" }, { "click": "defaultvalue" }, { "child": true }, { "close": true },
            { "op": "newentry" }, { "click": "fieldname" }, { "child": true }, { "return": "product_type" },
            { "click": "defaultvalue" }, { "child": true }, { "return": "{\\"expression\\":\\"B\\",\\"exprTran\\":\\"B类\\",\\"exprDesc\\":\\"B类\\"}" },
            { "print": "model" }, { "set": "configobj", "value": "mpdm_workprocedure" }, { "op": "newentry" }, { "click": "fieldname" },
            { "child": true }, { "return": "ismilestoneprocess" }, { "click": "defaultvalue" } ] }""")
            .has("show bos_list:bos_org", "list bos_org rows [100, 101]", "show bos_list:mpdm_workcentre", "list mpdm_workcentre rows [501, 502]",
                "show bos_list:mpdm_workcentre MainNewTabPage {} selected=[501,502]",
                "show msplan_constantview Modal {\"comboProp\":[{\"Name\":{\"zh_CN\":\"A\"},\"Value\":\"A\"},{\"Name\":{\"zh_CN\":\"B\"},\"Value\":\"B\"}]}",
                "model {\"id\":0,\"configobj\":\"mpdm_workcentre\",\"entryentity\":[{\"id\":10000000001," + CREATEORG_ROW + ",\"defaultvalue\":\"Org A;Org B\","
                    + "\"defaultvaluetxt\":\"Org A;Org B\",\"defaultvaluetxt_tag\":\"100;101\",\"fielddesc\":\"\"},{\"id\":10000000002,\"seq\":2,\"fieldname\":\"单据头.parentcenter\",\"fieldtag\":\"parentcenter\","
                    + "\"fieldtype\":\"基础资料\",\"visible\":false,\"mustinputble\":false,\"islock\":false,\"defaultvalue\":\"Line 2;Line 1\","
                    + "\"defaultvaluetxt\":\"Line 2;Line 1\",\"defaultvaluetxt_tag\":\"502;501\",\"fielddesc\":\"\"},{\"id\":10000000003,\"seq\":3,"
                    + "\"fieldname\":\"单据头.product_type\",\"fieldtag\":\"product_type\",\"fieldtype\":\"下拉列表\",\"visible\":false,"
                    + "\"mustinputble\":false,\"islock\":false,\"defaultvalue\":\"B类\",\"defaultvaluetxt\":\"B类\",\"defaultvaluetxt_tag\":\"B\"",
                "show msplan_constantview Modal {\"comboProp\":[{\"Name\":{\"zh_CN\":\"否\"},\"Value\":\"0\"},{\"Name\":{\"zh_CN\":\"是\"},\"Value\":\"1\"}]}");
    }

    @Test
    void aNewFieldDropsTheOldDefaultAndBaseDataNamesBecomeTheDefaultText() {
        // After product_type gets default B, switching the field to parentcenter opens the
        // work-centre list with nothing preselected, and row 502 alone becomes the default;
        // contains matches the JSON pairs within one object in any order.
        Scenario.run(DATA + """
            { "set": "configobj", "value": "mpdm_workcentre" }, { "op": "newentry" }, { "click": "fieldname" }, { "child": true },
            { "return": "product_type" }, { "click": "defaultvalue" }, { "child": true }, { "return": "{\\"expression\\":\\"B\\",\\"exprDesc\\":\\"B类\\"}" },
            { "click": "fieldname" }, { "child": true }, { "return": "parentcenter" }, { "click": "defaultvalue" }, { "child": true },
            { "return": [502], "as": "rows" }, { "print": "model" } ] }""")
            .has("show bos_list:mpdm_workcentre MainNewTabPage {}", "list mpdm_workcentre rows [501, 502]")
            .contains("\"fieldtag\":\"parentcenter\",\"defaultvalue\":\"Line 2\",\"defaultvaluetxt\":\"Line 2\",\"defaultvaluetxt_tag\":\"502\"")
            .lacks("selected=");
    }
}
