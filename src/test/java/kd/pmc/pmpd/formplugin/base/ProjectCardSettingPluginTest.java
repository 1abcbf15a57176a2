/*
 * Drives the project-monitor card dialog through one scripted scenario and checks its recorded
 * output. OK is refused while title or form is empty. The form picker lists metadata rows 1 and 3
 * but not the pmts_task form, and a picked row comes back to the caller together with the title.
 */
package kd.pmc.pmpd.formplugin.base;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The project-monitor card dialog (ProjectCardSettingPlugin). */
class ProjectCardSettingPluginTest {
    @Test
    void aCardFormIsPickedAndOkChecksTheTitleAndForm() {
        // Closing the picker the first time returns nothing, so only the second pick, row 3, fills
        // cardformnum and cardformname; the title is returned as a localized value.
        Scenario.run("""
            { "data": { "bos_formmeta": [ {"id": 1, "number": "fmm_projectlist_card", "name": "项目列表"}, {"id": 2, "number": "pmts_task"},
                                          {"id": 3, "number": "fmm_queryarea_card", "name": "查询区"} ] },
              "steps": [ { "open": "pmpd_cardsetting" }, { "click": "btn_ok" }, { "set": "cardtitle", "value": "项目概况" },
                         { "click": "btn_ok" }, { "click": "cardformname" }, { "child": true }, { "close": true }, { "click": "cardformname" },
                         { "child": true }, { "return": [3], "as": "rows" }, { "click": "btn_ok" } ] }""")
            .has("error 卡片标题不能空。", "error 卡片表单不能空。", "show bos_list:bos_formmeta MainNewTabPage {} caption 项目监控卡片",
                "list bos_formmeta rows [1, 3]", "close bos_list", "show bos_list:bos_formmeta", "close bos_list",
                "return {\"cardtitle\":\"[zh_CN=项目概况]\",\"cardformnum\":\"fmm_queryarea_card\",\"cardType\":\"bos_card_custom\","
                + "\"cardformname\":\"查询区\"}", "close pmpd_cardsetting");
    }
}
