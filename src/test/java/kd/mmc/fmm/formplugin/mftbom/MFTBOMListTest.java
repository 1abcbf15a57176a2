/*
 * Drives the manufacturing BOM list through scripted steps and checks the lines it reports. Each
 * test gives BomData.run extra store data, or an empty string, plus a step list that opens the
 * list and then selects rows, clicks toolbar items or runs operations. The assertions cover tree
 * maintenance, opening the BOM tree, the change logs, the material repair action and the org
 * pickers of the filter panel.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BomData.run;

import org.junit.jupiter.api.Test;

class MFTBOMListTest {
    /**
     * Ends in a comma and a space so that further steps can be appended straight after it.
     */
    private static final String LIST = "{ \"list\": \"pdm_mftbom\" }, ";
    /**
     * Selects BOM 1000 alone and runs the tree operation, giving tests that expect the tree to
     * open or be refused the same final steps.
     */
    private static final String OPEN_TREE = "{ \"select\": [1000] }, { \"op\": \"tblbomassign\" }";

    @Test
    void treeMaintenanceOpensForOneSelectedBom() {
        // Three clicks of the same item: with nothing selected a tip appears, with two BOMs an
        // error refuses batch tree maintenance, and with exactly one BOM the tree form opens with
        // that bomId.
        run("", LIST + "{ \"item\": \"tbltreeassign\" }, { \"select\": [1000, 1001] }, { \"item\": \"tbltreeassign\" },"
            + " { \"select\": [1000] }, { \"item\": \"tbltreeassign\" }")
            .has("visible tbl_clearcache true", "tip 请选择要执行的数据。", "error 不支持批量树形维护，请重新选择数据。",
                "show pdm_treebom MainNewTabPage {\"bomId\":1000}");
    }

    @Test
    void bomTreeOpensForTheBusinessOrgsOwnProductionBom() {
        // BOM 1003 is created by org 101 and only used by 100, so it is refused as not the
        // creating org. BOM 1002 has type 901 and gets the configured BOM tip. Only 1000, of type
        // 900 and created by 100, reaches the tree with business org 100 and both the add and the
        // modify flag set.
        run(", \"pdm_mftbom\": [ {\"id\": 1000, \"number\": \"BOM-P\", \"material\": 11, \"type\": 900, \"createorg\": 100},"
            + " {\"id\": 1002, \"material\": 11, \"type\": 901, \"createorg\": 100}, {\"id\": 1003, \"material\": 21, \"type\": 900,"
            + " \"createorg\": 101, \"useorg\": 100} ]", LIST + "{ \"op\": \"tblbomassign\" }, { \"select\": [1003] }, { \"op\": \"tblbomassign\" },"
            + " { \"select\": [1002] }, { \"op\": \"tblbomassign\" }, " + OPEN_TREE)
            .has("tip 请选择要执行的数据。", "tip 当前组织不是BOM的创建组织，不允许树形维护。", "tip 配置BOM暂不支持树形维护。",
                "show pdm_bom_tree MainNewTabPage {\"hasNew\":\"1\",\"bomId\":1000,\"businessOrgId\":\"100\",\"hasModify\":\"1\"}",
                "tree treeview node 1000 P1[成品]");
    }

    @Test
    void bomTreeNeedsTheOrgAmongTheCreatingOrgsAndTheRightsToAddAndModify() {
        // A control strategy row naming org 101 is inserted through SQL, so org 100 is not among
        // the creating orgs and the operation is cancelled in its before step.
        run("", "\"sql\": [ \"" + BomData.VIEW + "\", \"insert into t_bd_ctrlstrategy values (7, 101, 1)\","
            + " \"insert into t_bd_ctrlstrategydetail values (8, 7, 101, '2')\" ],", LIST + OPEN_TREE)
            .has("tip 当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。", "op tblbomassign before cancel");
        // Each deny list withdraws a permission id: one id gives the modify tip, the other the add
        // tip, and both together give the combined tip with no form shown.
        run("", "\"deny\": [\"4715a0df000000ac\"],", LIST + OPEN_TREE).has("tip 无BOM的修改权限，不允许进行打开树形维护。");
        run("", "\"deny\": [\"47156aff000000ac\"],", LIST + OPEN_TREE).has("tip 无BOM的新增权限，不允许进行打开树形维护。");
        run("", "\"deny\": [\"47156aff000000ac\", \"4715a0df000000ac\"],", LIST + OPEN_TREE)
            .has("tip 无BOM的新增和修改权限，不允许进行打开树形维护。").lacks("show");
    }

    @Test
    void costAndBatchChangeLogsOpenAsLists() {
        // The batch log list is filtered by the selected BOMs. With nothing selected it opens with
        // an empty id list. Selecting 1000 keeps only log 601, since log 600 lists only 1001. The
        // cost log list shows only row 700.
        run(", \"pdm_batchmftbomlog\": [ {\"id\": 600, \"logdetailentry\": [ {\"bomid\": 1001} ]}, {\"id\": 601, \"logdetailentry\":"
            + " [ {\"bomid\": 1000}, {\"bomid\": 1001} ]} ], \"pdm_costbomsynclog\": [ {\"id\": 700, \"moduler\": \"pdm_eco\"},"
            + " {\"id\": 701, \"moduler\": \"pdm_route\"} ]", LIST + "{ \"item\": \"costbomlog\" }, { \"op\": \"batchbomlog\" },"
            + " { \"select\": [1000] }, { \"op\": \"batchbomlog\" }")
            .has("show bos_list:pdm_costbomsynclog MainNewTabPage {}", "list pdm_costbomsynclog rows [700]",
                "show bos_list:pdm_batchmftbomlog MainNewTabPage {\"batchbomlogs\":[]}",
                "show bos_list:pdm_batchmftbomlog MainNewTabPage {\"batchbomlogs\":[601]}");
        // When no log names the selected BOM, a tip replaces the list.
        run(", \"pdm_batchmftbomlog\": [ {\"id\": 600, \"logdetailentry\": [ {\"bomid\": 1001} ]} ]",
            LIST + "{ \"select\": [1000] }, { \"op\": \"batchbomlog\" }").has("tip 选择的BOM没有进行变更。").lacks("show");
    }

    @Test
    void materialRepairFillsTheMissingMasterMaterials() {
        // Missing material ids are filled and existing ones kept: BOM 1000 gets materialid 1 and
        // its entry row gets 2, BOM 1001 keeps materialid 2, and its row for material 14 gets 4.
        run(", \"pdm_mftbom\": [ {\"id\": 1000, \"material\": 11, \"type\": 900, \"entry\": [ {\"entrymaterial\": 12} ]},"
            + " {\"id\": 1001, \"material\": 12, \"materialid\": 2, \"type\": 900, \"entry\": [ {\"entrymaterial\": 14},"
            + " {\"entrymaterial\": 13, \"entrymaterialid\": 3} ]} ]", LIST + "{ \"item\": \"syncMat\" }, { \"print\": \"store pdm_mftbom\" }")
            .has("message 操作成功").contains("pdm_mftbom {\"id\":1000,", "\"type\":900,\"material\":11,\"materialid\":1", "\"entrymaterial\":12,\"entrymaterialid\":2",
                "pdm_mftbom {\"id\":1001,", "\"type\":900,\"material\":12,\"materialid\":2",
                "{\"id\":10000000004,\"seq\":1,\"entrymaterial\":14,\"entrymaterialid\":4");
    }

    @Test
    void filterPanelPicksSupplyAndOutOrgsAmongAuditedInventoryOrgs() {
        // The supply and out org pickers offer orgs 100 and 101 only, while the creating org
        // picker also offers 102.
        run("", LIST + "{ \"filterF7\": \"entry.entryoutorg\" }, { \"filterF7\": \"entry.entrysupplyorg\" }, { \"filterF7\": \"createorg\" }")
            .has("f7 entry.entryoutorg bos_org rows [100, 101]", "f7 entry.entrysupplyorg bos_org rows [100, 101]",
                "f7 createorg bos_org rows [100, 101, 102]");
    }
}
