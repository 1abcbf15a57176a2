/*
 * Tests the production-line definition built on the work-centre entity. It covers submit checks
 * from the list, the form title and the required field driven by the chosen group, and the licence
 * gate on the line-operation list.
 */
package kd.mmc.fmm.formplugin.formula;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProductLineDefTest {
    /**
     * Group 81 requires an activity standard and 82 does not. Centre 50 in group 81 has none, 51
     * has standard 91, and 52 is in group 82.
     */
    private static final String DATA = """
        "data": {
          "bos_billtype": [ {"id": 1, "name": "-产线"} ],
          "mpdm_workcentgroup": [ {"id": 81, "activitystamust": true}, {"id": 82, "activitystamust": false} ],
          "mpdm_activitystandard": [ {"id": 91} ],
          "mpdm_workcentre": [ {"id": 50, "groupid": 81}, {"id": 51, "groupid": 81, "activestandard": 91}, {"id": 52, "groupid": 82} ] },
        """;

    @Test
    void submitFromTheListNamesTheRowsLackingTheirStandard() {
        // The rows are selected as 51, 50, 52 but the list shows them by id, so only 50, on the
        // first row, is reported and submit is cancelled.
        Scenario.run("{" + DATA + """
            "steps": [ { "list": "mpdm_workcentre" }, { "select": [51, 50, 52] }, { "item": "tblsubmit" } ] }""")
            .has("list mpdm_workcentre rows [50, 51, 52]", "tip 第1行：“活动量标准值”必录，请检查表单数据。", "item tblsubmit cancel")
            .lacks("tip 第2行").lacks("tip 第3行");
    }

    @Test
    void theFormTitlesByBillTypeAndRequiresTheStandardByGroup() {
        // The title joins the page caption with the bill type name. Choosing group 81 and then 82
        // switches activestandard required on and then off.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "mpdm_workcentre" }, { "set": "productline_type", "value": 81 },
              { "set": "productline_type", "value": 82 }, { "f7": "parentcenter" }, { "print": "model" } ] }""")
            .has("title 生产线定义-产线", "mustinput activestandard true", "mustinput activestandard false",
                "f7 parentcenter mpdm_product_line_layout rows [50, 51, 52] caption 生产线定义", "model {\"id\":0,\"number\":\"\","
                + "\"name\":{\"zh_CN\":\"\"},\"status\":\"A\",\"billtypefield\":1,\"productline_type\":82,\"product_type\":\"B\",\"processactivetable\":[]}");
    }

    @Test
    void theProcessLineListDoesNotOpenWithoutItsLicence() {
        // is demands exactly this single cancel line and nothing else.
        Scenario.run("""
            { "steps": [ { "list": "fmm_productline_opera" } ] }""")
            .is(java.util.List.of("cancel bos_list 应用prop未获得许可，无法使用fmm_productline_opera。"));
    }
}
