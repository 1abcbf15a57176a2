/*
 * Imports production BOM rows through the pdm_mftbom form and checks which rows are saved, how
 * numbers and names in a row resolve to ids, and which message cancels a row. Each test joins the
 * shared DATA block with an import step. A row is reported by its zero-based position, so rowNum 1
 * shows as import 0.
 */
package kd.mmc.fmm.formplugin.mftbom;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class BomImportPlugInTest {
    /**
     * Org O1, units PCS and KG, materials P1 and M1 in PCS and R1 in KG, type T1 with install
     * locations and T2 without, version V1 of P1 under rule VR, and a material plan that gives M1
     * in org 100 a wastage rate of 0.05.
     */
    static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1", "status": "C", "enable": "1"} ],
          "bd_measureunits": [ {"id": 31, "number": "PCS"}, {"id": 32, "number": "KG"} ],
          "bd_material": [ {"id": 10, "number": "P1", "status": "C", "enable": "1", "baseunit": 31},
                           {"id": 11, "number": "M1", "status": "C", "enable": "1", "baseunit": 31},
                           {"id": 12, "number": "R1", "status": "C", "enable": "1", "baseunit": 32} ],
          "mpdm_bomtype": [ {"id": 1, "number": "T1", "isinsloc": true, "status": "C", "enable": "1"},
                            {"id": 2, "number": "T2", "isinsloc": false, "status": "C", "enable": "1"} ],
          "bd_bomversionrule": [ {"id": 801, "number": "VR"} ],
          "bd_bomversion_new": [ {"id": 701, "number": "V1-001", "name": "V1", "material": 10, "bomversionrule": 801, "type": "A",
                                  "enable": "1", "status": "C"} ],
          "mpdm_materialplan": [ {"id": 901, "masterid": 11, "createorg": 100, "wastagerate": 0.05} ] },
        """;
    /**
     * Head fields that most rows reuse: create org, type and product. Two rows with this head and
     * no differing key field, such as version or WBS, are duplicates.
     */
    static final String HEAD = "\"createorg\": {\"number\": \"O1\"}, \"type\": {\"number\": \"T1\"}, \"materialid\": {\"number\": \"P1\"}, ";
    /**
     * A stock-type (A) entry with component M1, the base for the entry cases.
     */
    static final String M1 = "\"entrytype\": \"A\", \"entrymaterialid\": {\"number\": \"M1\"}";

    @Test
    void importConvertsVersionNamesFillsScrapRatesAndFindsDuplicatesPastRowsWithoutOrg() {
        // Row 1 resolves version name V1 under rule VR to version 701. Its first entry has no
        // scrap rate and gets M1's plan rate 0.05, while the second keeps 0.2. Row 2 has no create
        // org and still imports. Row 3 repeats row 1's head and version and is cancelled as a
        // duplicate.
        Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_mftbom\" }, { \"import\": ["
            + "{\"rowNum\": 1, " + HEAD + "\"version\": {\"name\": \"V1\"}, \"bomversionrule\": {\"number\": \"VR\"}, \"entry\": [ {" + M1
            + ", \"entryversion\": {}}, {" + M1 + ", \"entryscraprate\": 0.2} ]},"
            + "{\"rowNum\": 2, \"type\": {\"number\": \"T1\"}, \"materialid\": {\"number\": \"P1\"}},"
            + "{\"rowNum\": 3, " + HEAD + "\"version\": {\"name\": \"V1\"}, \"bomversionrule\": {\"number\": \"VR\"}} ] },"
            + "{ \"print\": \"store pdm_mftbom\" } ] }")
            .has("save pdm_mftbom", "import 0 ok", "save pdm_mftbom", "import 1 ok",
                "import 2 cancel 存在“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”、“配置号”、“WBS”相同的BOM数据，请至少修改一项。")
            .contains("\"createorg\":100", "\"type\":1,\"materialid\":10,\"version\":701", "\"entrymaterialid\":11", "\"entryscraprate\":0.05",
                "\"entrymaterialid\":11", "\"entryscraprate\":0.2");
    }

    @Test
    void coProductRowsAreCheckedWithoutACreateOrg() {
        // The co-product row is checked even without a create org: a valid date with no invalid
        // date cancels it.
        Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_mftbom\" }, { \"import\": [ {\"rowNum\": 1, \"type\": {\"number\": \"T1\"}, "
            + "\"materialid\": {\"number\": \"P1\"}, \"copentry\": [ {\"copentrymaterialid\": {\"number\": \"R1\"}, "
            + "\"copentryvaliddate\": \"2100-01-01 00:00:00\"} ]} ] } ] }")
            .has("import 0 cancel 联副产品分录第“1”行“失效时间”不能为空。");
    }

    @Test
    void rowChecksRefuseBadHeadsEntriesTiersSetupRowsCoProductsAndVersions() {
        // Each case breaks one rule, and the case at index i is expected as import i with the
        // matching message in the assertion below.
        String[] rows = {
            "\"status\": \"B\"",
            "\"type\": null",
            "\"materialid\": null",
            "\"entry\": [ {\"entrymaterialid\": {\"number\": \"M1\"}} ]",
            "\"entry\": [ {\"entrytype\": \"A\"} ]",
            "\"entry\": [ {\"entrytype\": \"B\"} ]",
            "\"entry\": [ {" + M1 + ", \"entryvaliddate\": \"2024-02-01 00:00:00\", \"entryinvaliddate\": \"2024-01-01 00:00:00\"} ]",
            "\"entry\": [ {" + M1 + ", \"entryisjumplevel\": true, \"entryqtytype\": \"C\"} ]",
            "\"entry\": [ {" + M1 + ", \"entryunit\": {\"number\": \"KG\"}} ]",
            "\"entry\": [ {" + M1 + ", \"qtyentry\": [ {\"rowNum\": 1, \"qtyentrybatchstartqty\": 0, \"qtyentrybatchendqty\": 5} ]} ]",
            "\"entry\": [ {" + M1 + ", \"entryqtytype\": \"C\", \"qtyentry\": [ {\"rowNum\": 1, \"qtyentrybatchstartqty\": 0, "
                + "\"qtyentrybatchendqty\": 10}, {\"rowNum\": 2, \"qtyentrybatchstartqty\": 5, \"qtyentrybatchendqty\": 20}, "
                + "{\"rowNum\": 3, \"qtyentrybatchstartqty\": 30, \"qtyentrybatchendqty\": 30} ]} ]",
            "\"type\": {\"number\": \"T2\"}, \"entry\": [ {" + M1 + ", \"setupentry\": [ {\"rowNum\": 1} ]} ]",
            "\"copentry\": [ {\"copentrymaterialid\": {\"number\": \"NOPE\"}} ]",
            "\"copentry\": [ {\"copentrymaterialid\": {\"number\": \"R1\"}, \"copentryinvaliddate\": \"2100-01-01 00:00:00\"} ]",
            "\"copentry\": [ {\"copentrymaterialid\": {\"number\": \"R1\"}, \"copentryvaliddate\": \"2100-01-01 00:00:00\", "
                + "\"copentryinvaliddate\": \"2024-01-01 00:00:00\"} ]",
            "\"version\": {\"name\": \"V1\"}",
            "\"version\": {\"name\": \"V9\"}, \"bomversionrule\": {\"number\": \"VR\"}" };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // Each row gets the shared head plus its own WBS number W0, W1 and so on. No two rows
            // are then duplicates of each other, and only the appended field decides the outcome.
            sb.append(i == 0 ? "" : ",").append("{\"rowNum\": ").append(i + 1).append(", ").append(HEAD)
                .append("\"wbs\": {\"number\": \"W").append(i).append("\"}, ").append(rows[i]).append("}");
        }
        // Case 10 fails in two ways at once: 0–10 overlaps 5–20, and 30–30 does not start below
        // its end. Both messages appear in one cancel.
        Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_mftbom\" }, { \"import\": [" + sb + "] } ] }")
            .has("import 0 cancel 只能导入“暂存”状态的数据。", "import 1 cancel 请填写bom类型。", "import 2 cancel 请填写产品编码。",
                "import 3 cancel 请填写组件类型。", "import 4 cancel 组件类型为库存时，组件编码不能为空。",
                "import 5 cancel 组件类型为选项类时，特征类不能为空。", "import 6 cancel 组件生效时间应小于失效时间。",
                "import 7 cancel 组件为跳层件，“用量类型”不能为“阶梯”。", "import 8 cancel 组件计量单位和组件编码对应物料基本单位不匹配。",
                "import 9 cancel 用量类型为\"阶梯\"才能导入阶梯用量。", "import 10 cancel 阶梯用量批量数据重叠。 阶梯用量批量开始应小于批量结束。",
                "import 11 cancel BOM类型不支持安装位置，不能导入安装位置信息。", "import 12 cancel 不存在已审核的物料“NOPE”。",
                "import 13 cancel 联副产品分录第1行“生效时间”不能为空。", "import 14 cancel 联副产品生效时间必须小于失效时间。",
                "import 15 cancel BOM版本规则为空，无法按BOM版本名称导入。",
                "import 16 cancel 不存在\"产品编码+版本号+版本规则\"对应的版本号。");
    }
}
