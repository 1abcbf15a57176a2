/*
 * Tests the plugin run after a manufacturing BOM is assigned to other orgs. It covers the assign
 * record, the reload option that saves each target org's own copy, and the checks that refuse
 * assignment. Each test opens the assign dialog from the list for BOM 1000 of org 100 and ticks
 * target orgs. run, imported from BomData, combines the extra data and the steps into one
 * scenario.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BomData.run;

import org.junit.jupiter.api.Test;

class AfterDoAssignPluginTest {
    /**
     * BOM 1000 is for material 11, with entries 12 and 13. It starts with a comma and leaves the
     * list open, so tests can append records before closing it.
     */
    private static final String BOM = ", \"pdm_mftbom\": [ {\"id\": 1000, \"number\": \"BOM-P\", \"material\": 11, \"materialid\": 1,"
        + " \"type\": 900, \"createorg\": 100, \"useorg\": 100, \"status\": \"C\", \"ctrlstrategy\": \"2\", \"entry\": [ {\"entrymaterial\": 12},"
        + " {\"entrymaterial\": 13} ]}";
    /**
     * Opens the list, selects BOM 1000, presses assign and switches into the dialog.
     */
    private static final String DIALOG = "{ \"list\": \"pdm_mftbom\" }, { \"select\": [1000] }, { \"item\": \"tblassign\" }, { \"child\": true }, ";

    @Test
    void assignRecordsTheOrgAndReloadSavesTheOrgsOwnCopyOnce() {
        // Checks 100 and 101 and assigns; 100 is the BOM's own org, so only 101 is assigned.
        String assign = ", { \"check\": [100, 101] }, { \"click\": \"btn_assign\" }";
        // Two assignments with reload: the first saves copy 10000000005, and the second deletes it
        // and saves 10000000008. The source keeps org 100. The copy has createorg 101, org 100 and
        // masterid 1000, and its materials are 21, 22 and 23 in place of 11, 12 and 13.
        run(BOM + "]", DIALOG + "{ \"set\": \"isreload\", \"value\": true }" + assign + assign
            + ", { \"print\": \"sql select * from t_pdm_mftbom_r3\" }, { \"print\": \"store pdm_mftbom\" }")
            .has("assign pdm_mftbom [1000] to [101]", "save pdm_mftbom [10000000005]", "assign pdm_mftbom [1000] to [101]",
                "delete pdm_mftbom [10000000005]", "save pdm_mftbom [10000000008]", "row {\"fid\":1000,\"fuseorgid\":101}",
                "row {\"fid\":1000,\"fuseorgid\":101}")
            .contains("pdm_mftbom {\"id\":1000,", "\"status\":\"C\",\"enable\":\"1\",\"ctrlstrategy\":\"2\",\"createorg\":100,\"useorg\":100",
                "pdm_mftbom {\"id\":10000000008,", "\"number\":\"BOM-P\",\"status\":\"C\",\"enable\":\"1\",\"ctrlstrategy\":\"2\",\"createorg\":101,"
                + "\"useorg\":101,\"org\":100,\"masterid\":1000,\"type\":900,\"material\":21,\"materialid\":1",
                "{\"id\":10000000009,\"seq\":1,\"entrymaterial\":22,\"entrymaterialattr\":\"10020\",\"entryisjumplevel\":true,\"entryiskey\":false,"
                + "\"entryisbackflush\":false,\"entryisbulkmaterial\":false,\"entryisstockalloc\":false,\"entryissuemode\":\"\",\"entrywarehouse\":70",
                "{\"id\":10000000010,\"seq\":2,\"entrymaterial\":23,\"entrymaterialattr\":\"10040\",\"entryisjumplevel\":false,\"entryiskey\":true");
    }

    @Test
    void reloadSkipsOptionRowsWithoutMaterial() {
        // Entry 13 becomes an option row of type B with no material, and reload must still save
        // and raise no exception.
        run(BOM.replace("{\"entrymaterial\": 13}", "{\"entrytype\": \"B\"}") + "]", DIALOG + "{ \"set\": \"isreload\", \"value\": true },"
            + " { \"check\": [101] }, { \"click\": \"btn_assign\" }")
            .has("assign pdm_mftbom [1000] to [101]", "save pdm_mftbom").lacks("exception");
    }

    @Test
    void targetOrgsNeedManufacturingInfoOfEveryMaterialAndNoSameBom() {
        // Org 101 already has BOM-X of the same type for material 21, and the message also lists
        // materials lacking manufacturing info. Assignment is cancelled and nothing is assigned.
        run(BOM + ", {\"id\": 1010, \"number\": \"BOM-X\", \"material\": 21, \"type\": 900, \"createorg\": 101} ]",
            DIALOG + "{ \"check\": [101, 102] }, { \"click\": \"btn_assign\" }")
            .has("message 分配失败 BOM-P：已存在相同的BOM：BOM-X。BOM-P：组织“门店”下,物料“[P1]”不存在可用且审核的物料生产信息\n"
                + "组织[门店]下,物料[A1, R1]不存在可用且审核的物料生产信息", "click btn_assign cancel")
            .lacks("assign ");
    }

    @Test
    void reloadToTwoOrgsPointsEachCopyAtItsOwnOrgsInfos() {
        // Builds twelve approved infos with id org*10+10+mat, so org 100 gets 11 to 14, 101 gets
        // 21 to 24 and 102 gets 31 to 34, each with masterid mat.
        StringBuilder infos = new StringBuilder(", \"bd_materialmftinfo\": [");
        for (int org = 0; org < 3; org++) {
            for (int mat = 1; mat <= 4; mat++) {
                // A comma goes before every item except the first, where org 0 plus mat 1 sums to
                // 1.
                infos.append(org + mat == 1 ? "" : ",").append(" {\"id\": ").append(org * 10 + 10 + mat).append(", \"masterid\": ").append(mat)
                    .append(", \"createorg\": ").append(100 + org).append(", \"status\": \"C\", \"ismainproduct\": true, \"isjointproduct\": true}");
            }
        }
        // Adds a co-product row for material 14 inside the BOM's closing brackets.
        String bom = BOM.replace("} ]}", "} ], \"copentry\": [ {\"copentrymaterial\": 14, \"copentrymaterialid\": 4} ]}");
        // Each copy points at its own org's infos: 101's copy uses 21 to 24, and 102's uses 31 to
        // 34.
        run(bom + "]" + infos + "]", DIALOG + "{ \"set\": \"isreload\", \"value\": true }, { \"check\": [101, 102] },"
            + " { \"click\": \"btn_assign\" }, { \"print\": \"store pdm_mftbom\" }")
            .contains("\"createorg\":101,\"useorg\":101,\"org\":100,\"masterid\":1000,\"type\":900,\"material\":21,", "\"entrymaterial\":22,",
                "\"entrymaterial\":23,", "\"copentrymaterial\":24,", "\"createorg\":102,\"useorg\":102,\"org\":100,\"masterid\":1000,\"type\":900,"
                + "\"material\":31,", "\"entrymaterial\":32,", "\"entrymaterial\":33,", "\"copentrymaterial\":34,");
    }

    @Test
    void reloadKeepsTheBomsOwnInfosWhereTheNextOrgHasNone() {
        // Org 102 has info only for master 2 (id 32, attribute 10030). Its copy therefore keeps
        // header material 11, and for the first entry it takes 32 with attribute 10030.
        run(BOM + "], \"bd_materialmftinfo\": [ {\"id\": 11, \"masterid\": 1, \"status\": \"C\", \"ismainproduct\": true},"
            + " {\"id\": 12, \"masterid\": 2, \"status\": \"C\"}, {\"id\": 13, \"masterid\": 3, \"status\": \"C\"},"
            + " {\"id\": 21, \"masterid\": 1, \"createorg\": 101, \"status\": \"C\", \"ismainproduct\": true},"
            + " {\"id\": 22, \"masterid\": 2, \"createorg\": 101, \"status\": \"C\", \"materialattr\": \"10020\"},"
            + " {\"id\": 32, \"masterid\": 2, \"createorg\": 102, \"status\": \"C\", \"materialattr\": \"10030\"} ]",
            DIALOG + "{ \"set\": \"isreload\", \"value\": true }, { \"check\": [101, 102] }, { \"click\": \"btn_assign\" },"
            + " { \"print\": \"store pdm_mftbom\" }")
            .contains("\"createorg\":102,\"useorg\":102,\"org\":100,\"masterid\":1000,\"type\":900,\"material\":11,",
                "\"entrymaterial\":32,\"entrymaterialattr\":\"10030\",\"entryisjumplevel\":false,");
    }
}
