/*
 * Drives the production BOM list through its assign toolbar item: a valid selection opens the
 * assign dialog with the selected BOMs, and every failed check cancels the item with its own
 * message.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BomData.run;

import org.junit.jupiter.api.Test;

class BOMAssignPluginTest {
    @Test
    void assignOpensTheAssignDialogForTheSelectedBoms() {
        // Org 100 from BomData.run becomes the dialog's use org, and the numbers and ids follow
        // the selected rows 1000 and 1001.
        run("", "{ \"list\": \"pdm_mftbom\" }, { \"select\": [1000, 1001] }, { \"item\": \"tblassign\" }")
            .has("show fmm_bom_assign_new Modal {\"useOrgId\":100,\"query\":false,\"entityNumber\":\"pdm_mftbom\","
                + "\"numbers\":[\"BOM-P\",\"BOM-A\"],\"ids\":[1000,1001]}");
    }

    @Test
    void onlyEnabledBomsOfOneStrategyAssignableByAControlUnitWithTheRight() {
        String steps = "{ \"list\": \"pdm_mftbom\" }, { \"item\": \"tblassign\" }, { \"select\": [1000, 1001] }, { \"item\": \"tblassign\" },"
            + " { \"select\": [1000, 1002] }, { \"item\": \"tblassign\" }, { \"select\": [1000] }, { \"item\": \"tblassign\" }";
        // These rows replace the base BOMs and org structure: 1001 disabled, 1002 on strategy 1,
        // 1003 created by org 101, and org 100's structure row without the control-unit flag. Each
        // later selection therefore trips one check, and the first assign with nothing selected is
        // simply cancelled.
        run(", \"pdm_mftbom\": [ {\"id\": 1000, \"number\": \"BOM-P\", \"createorg\": 100, \"ctrlstrategy\": \"2\"}, {\"id\": 1001,"
            + " \"number\": \"BOM-A\", \"createorg\": 100, \"enable\": \"0\", \"ctrlstrategy\": \"2\"}, {\"id\": 1002, \"createorg\": 100,"
            + " \"ctrlstrategy\": \"1\"}, {\"id\": 1003, \"createorg\": 101, \"ctrlstrategy\": \"2\"} ],"
            + " \"bos_org_structure\": [ {\"id\": 60, \"org\": 100, \"view\": 50, \"name\": \"总厂\"} ]",
            steps + ", { \"select\": [1000, 1003] }, { \"item\": \"tblassign\" }, { \"select\": [1003] }, { \"item\": \"tblassign\" }")
            .has("item tblassign cancel", "error 编码为BOM-A的数据已经禁用，请先启用再分配。", "item tblassign cancel",
                "error 只有相同控制策略的数据才能进行批量分配。。", "error 组织总厂不是管控单元，无法分配基础数据的控制策略按管控单元自由分配。。",
                "error 创建组织相同的数据才能批量分配。", "error 当前组织不是数据的创建组织，不能分配。")
            .lacks("show");
        // The deny key withholds the assign right, and an empty sql list drops the control-view
        // row; each of these cancels the item with its own error.
        run("", "\"deny\": [\"80513208000000ac\"],", "{ \"list\": \"pdm_mftbom\" }, { \"select\": [1000] }, { \"item\": \"tblassign\" }")
            .has("error 该用户没有分配权限。", "item tblassign cancel");
        run("", "\"sql\": [],", "{ \"list\": \"pdm_mftbom\" }, { \"select\": [1000] }, { \"item\": \"tblassign\" }")
            .has("error 获取控制策略的管控视图失败，请检查基础数据控制策略配置。", "item tblassign cancel");
    }
}
