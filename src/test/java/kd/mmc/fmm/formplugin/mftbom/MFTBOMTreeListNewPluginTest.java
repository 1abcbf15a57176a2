/*
 * Checks the BOM tree form that BomData.openTree opens for a business org: how nodes are built,
 * coloured and named, how saved user preferences change the tree, and how node clicks, search,
 * expand and collapse behave. Further tests run toolbar operations, submit all, audit all,
 * engineering change and assignment from the tree, each against the BOM of the selected node or of
 * the whole subtree. Node keys take the form id_n, for example 1001_2 and 13_1.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BomData.openTree;
import static kd.mmc.fmm.formplugin.mftbom.BomData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MFTBOMTreeListNewPluginTest {
    /**
     * For org 101, BOM 1000 is used but created by org 100, while BOM 1001 is created by 101. The
     * leading comma lets the text be appended to the base data.
     */
    private static final String TWO_BOMS_FOR_101 = """
        , "pdm_mftbom": [ {"id": 1000, "number": "BOM-P", "material": 11, "type": 900, "createorg": 100, "useorg": 101,
            "entry": [ {"entrymaterial": 12} ]}, {"id": 1001, "number": "BOM-A", "material": 12, "type": 900, "createorg": 101,
            "entry": [ {"entrymaterial": 14} ]} ]""";

    /**
     * Node colours follow the material's kind: the product, part and component each get a colour,
     * and raw material R1 gets null. The root BOM is shown in the container with allNodeId 1000.
     */
    @Test
    void opensTheBomTreeWithColoursAndShowsTheRootBom() {
        run("", openTree("100") + ", { \"print\": \"tree\" }")
            .has("save fmm_userbtnset", "tree treeview expand 1000", "tree treeview expand 1001_2", "tree treeview node 1000 P1[成品]",
                "show pdm_mftbom InContainer {\"newCreateOrg\":\"100\",\"allNodeId\":1000} pk=1000",
                "tree treeview /1000 P1[成品] #1BA854", "tree treeview 1000/1001_2 A1[部件] #FF991C",
                "tree treeview 1001_2/14_3 C1[零件] #FB2323", "tree treeview 1000/13_1 R1[原料] null");
    }

    /**
     * The saved preference record 5 is read, and unsetting iscontainlower1 rebuilds the tree and
     * saves record 5 with ismainpro false.
     */
    @Test
    void savedPreferencesAreReadAndChangesRebuildAndSaveThem() {
        var s = run(", \"fmm_userbtnset\": [ {\"id\": 5, \"userid\": 1, \"ismainpro\": true, \"iscontlow\": false} ]", openTree("100")
            + ", { \"print\": \"tree\" }, { \"set\": \"iscontainlower1\", \"value\": false }, { \"print\": \"tree\" },"
            + " { \"print\": \"store fmm_userbtnset\" }")
            .contains("tree treeview /1000 P1[成品]", " A1[部件] #FF991C", " C1[零件] #FB2323", "save fmm_userbtnset [5]",
                "tree treeview /1000 P1[成品]", " R1[原料] null", "fmm_userbtnset {\"id\":5,\"userid\":1,\"ismainpro\":false,\"iscontlow\":false}");
        // R1 occurs once over both prints, so the tree built from the saved preferences omits it
        // and only the rebuilt tree shows it.
        assertEquals(1, s.lines().stream().filter(l -> l.contains(" R1[原料] ")).count());
    }

    @Test
    void aBomThatContainsItselfIsReported() {
        // 1000 contains material 12, whose BOM 1001 contains material 11 of BOM 1000, which forms
        // a loop. An error names BOM-P, and the root node is still shown.
        run(", \"pdm_mftbom\": [ {\"id\": 1000, \"number\": \"BOM-P\", \"material\": 11, \"type\": 900, \"createorg\": 100,"
            + " \"entry\": [ {\"entrymaterial\": 12} ]}, {\"id\": 1001, \"number\": \"BOM-A\", \"material\": 12, \"type\": 900,"
            + " \"createorg\": 100, \"entry\": [ {\"entrymaterial\": 11} ]} ]", openTree("100"))
            .has("error BOM在“BOM-P”处出现死循环。", "tree treeview node 1000");
    }

    @Test
    void nodeClickShowsItsBomOrANewOneAndTellsOfDeletedBoms() {
        // Clicking 1001_2 shows BOM 1001 with parent 1000. Clicking R1 (13_1) gives a
        // not-main-product tip, disables the button and shows an empty new BOM with seq 2. After
        // 1001 is deleted in the child form, clicking its node again reports the deletion.
        run("", openTree("100") + ", { \"node\": \"1001_2\" }, { \"node\": \"13_1\" }, { \"child\": true }, { \"print\": \"model\" },"
            + " { \"parent\": true }, { \"node\": \"1001_2\" }, { \"child\": true }, { \"op\": \"delete\" }, { \"parent\": true },"
            + " { \"node\": \"1001_2\" }")
            .has("enable associate_operate1 true", "show pdm_mftbom InContainer {\"nowNodeParentId\":\"1000\",\"newCreateOrg\":\"100\","
                + "\"allNodeId\":1001} pk=1001", "tip 当前选中节点非“可主产品”物料，无需BOM。", "enable associate_operate1 false",
                "show pdm_mftbom InContainer {\"nowNodeParentId\":\"1000\",\"dynamicObject\":\"dynamicObjectNull\",\"newCreateOrg\":"
                + "\"100\",\"isMainProduct\":\"false\",\"allNodeId\":13,\"seq\":\"2\"}", "model {\"id\":0,\"number\":\"\"",
                "delete pdm_mftbom [1001]", "tip 当前BOM：A1[部件]已被删除。");
    }

    @Test
    void searchMovesThroughTheMatchesAndExpandCollapseTheFocusedNode() {
        // "1[" matches every node, and successive searches focus 1000, 1001_2, 14_3 and 13_1. The
        // next search reports completion and the one after wraps to 1000. "Z" finds nothing, and
        // collapse acts on the focused node 1000.
        run("", openTree("100") + ", { \"click\": \"btnopen\" }, { \"search\": \"1[\" }, { \"search\": \"1[\" }, { \"search\": \"1[\" },"
            + " { \"search\": \"1[\" }, { \"search\": \"1[\" }, { \"search\": \"1[\" }, { \"search\": \"Z\" }, { \"click\": \"btncollapse\" }")
            .has("tree treeview expand 1000", "tree treeview focus 1000", "tree treeview focus 1001_2", "tree treeview focus 14_3",
                "tree treeview focus 13_1", "tip 已完成搜索。", "tree treeview focus 1000", "tip 已完成搜索,没有找到搜索项。",
                "tree treeview collapse 1000");
    }

    @Test
    void displaySettingsRenameTheNodes() {
        // After show all, node texts gain bracketed attributes and node keys get new suffixes, for
        // example 1001_6 and 13_5.
        run("", openTree("100") + ", { \"click\": \"btnedit\" }, { \"child\": true }, { \"item\": \"btnallshow\" }, { \"click\": \"btnok\" },"
            + " { \"print\": \"tree\" }")
            .has("show pdm_tree_bomcontrol Modal {}", "close pdm_tree_bomcontrol", "tree treeview /1000 P1[成品][X9][自制] #1BA854",
                "tree treeview 1001_6/14_7 C1[零件][X7][自制][红][L]", "tree treeview 1000/13_5 R1[原料][][外购]");
    }

    @Test
    void toolbarOperationsRunOnTheShownBomOfTheOrg() {
        // With node 1001_2 shown, each toolbar item runs on BOM 1001, and the tree is rebuilt from
        // 1000.
        run("", openTree("100") + ", { \"node\": \"1001_2\" }, { \"item\": \"tblsubmit\" }, { \"item\": \"tblaudit\" },"
            + " { \"item\": \"tbldisable\" }, { \"item\": \"tblenable\" }, { \"item\": \"tblunaudit\" }, { \"item\": \"savebtn\" }")
            .has("show pdm_mftbom InContainer", "save pdm_mftbom [1001]", "op submit after ok", "op audit after ok", "op disable after ok",
                "op enable after ok", "op unaudit after ok", "op save after ok", "tree treeview node 1000");
        // In org 101 the root BOM was created by org 100, so submit is refused and nothing is
        // saved.
        run(TWO_BOMS_FOR_101, openTree("101") + ", { \"item\": \"tblsubmit\" }")
            .has("tip 当前组织不是基础数据的创建组织提交失败。").lacks("save pdm_mftbom");
        // The tree opened directly, with no node selected, refuses the operation.
        run("", "{ \"open\": \"pdm_bom_tree\", \"params\": { \"businessOrgId\": \"100\" } }, { \"item\": \"tblaudit\" }")
            .has("tip 请选择节点再进行操作。");
    }

    @Test
    void submitAllAndAuditAllRunOverTheTree() {
        // Both passes save BOMs 1000 and 1001 together, and both end in status C.
        run(TWO_BOMS_FOR_101, openTree("101") + ", { \"item\": \"tblsubmitall\" }, { \"item\": \"tblauditall\" }, { \"print\": \"store pdm_mftbom\" }")
            .has("save pdm_mftbom [1000, 1001]", "success 全部提交成功", "show pdm_mftbom InContainer", "tree treeview node 1000",
                "save pdm_mftbom [1000, 1001]", "success 全部审核成功", "pdm_mftbom {\"id\":1000,\"number\":\"BOM-P\",\"name\":\"\",\"status\":\"C\"",
                "pdm_mftbom {\"id\":1001,\"number\":\"BOM-A\",\"name\":\"\",\"status\":\"C\"");
    }

    @Test
    void engineeringChangeNeedsAnAuditedBomOfAnEcnType() {
        // The first click, with no node, gives a tip. Node 1000 opens the change form with its id,
        // and node 1001_2 is refused by the audit and ECN type check.
        run("", openTree("100") + ", { \"item\": \"tblprojectchange\" }, { \"node\": \"1000\" }, { \"item\": \"tblprojectchange\" },"
            + " { \"node\": \"1001_2\" }, { \"item\": \"tblprojectchange\" }")
            .has("tip 请在左侧树形界面选择一条BOM进行工程变更。", "show pdm_bom_eco MainNewTabPage {\"ids\":1000}",
                "tip 进行工程变更的BOM必须是已审核、未禁用、且其BOM类型已设置ECN修改。");
    }

    @Test
    void assignOperationsCheckTheSubtreeAndOpenTheirForms() {
        // The same four operations run first with no node selected and then again after node 1000
        // is selected.
        String ops = ", { \"op\": \"tblassign\" }, { \"op\": \"btn_bd_unassign\" }, { \"op\": \"tblassign_search\" }, { \"op\": \"tblassign_searchorg\" }";
        // With node 1000, assign is cancelled because the data is unaudited, while the unassign
        // picker and both query forms receive the subtree ids 1000 and 1001.
        run("", openTree("100") + ops + ", { \"node\": \"1000\" }" + ops)
            .has("tip 请在左侧树形界面选择一条BOM进行操作。", "op tblassign before cancel", "error 未审核的数据不能分配。", "op tblassign before cancel",
                "show bos_bd_orgtreelistf7:bos_org MainNewTabPage {\"cancel_data\":[1000,1001],\"useOrgId\":100,\"bd_ctrl_strategy\":\"2\","
                + "\"entityNumber\":\"pdm_mftbom\",\"orgFuncId\":\"10\",\"orgViewSchemeNumber\":\"VS01\"}",
                "show bd_assign_query_new Modal {\"useOrgId\":100,\"entityNumber\":\"pdm_mftbom\",\"ids\":[1000,1001]}",
                "show bd_assign_query_by_data Modal {\"useOrgId\":100,\"entityNumber\":\"pdm_mftbom\",\"ctrlstrategy\":\"2\",\"ids\":[1000,1001]}");
        // Once both BOMs are audited with control strategy 2, assign opens its form with the root
        // number BOM-P and the subtree ids.
        run(", \"pdm_mftbom\": [ {\"id\": 1000, \"number\": \"BOM-P\", \"material\": 11, \"type\": 900, \"createorg\": 100,"
            + " \"status\": \"C\", \"ctrlstrategy\": \"2\", \"entry\": [ {\"entrymaterial\": 12} ]}, {\"id\": 1001, \"number\": \"BOM-A\","
            + " \"material\": 12, \"type\": 900, \"createorg\": 100, \"status\": \"C\", \"ctrlstrategy\": \"2\","
            + " \"entry\": [ {\"entrymaterial\": 14} ]} ]", openTree("100") + ", { \"node\": \"1000\" }, { \"op\": \"tblassign\" }")
            .has("show fmm_bom_assign_new Modal {\"useOrgId\":100,\"query\":false,\"entityNumber\":\"pdm_mftbom\",\"numbers\":[\"BOM-P\"],"
                + "\"ids\":[1000,1001]}");
    }
}
