/*
 * Tests the manufacturing system-parameter page when the route-version switch isopenrouteversion
 * is turned on. The four orgs sit in different states. Org 100 needs a confirm followed by saving
 * and versioning, and 101 has an init record in status A. Org 102 has a route already carrying a
 * version but no init record, and 103 already has the parameter on. The default version rule DEF
 * supplies version V1, and variants of DATA change its status or version name to reach the failure
 * paths.
 */
package kd.mmc.fmm.formplugin.basedata;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class FmmSystemParamPluginTest {
    /**
     * Ends with a comma so that "steps" can follow inside the same root object.
     */
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "name": "Org1"}, {"id": 101, "name": "Org2"}, {"id": 102, "name": "Org3"}, {"id": 103, "name": "Org4"} ],
          "bos_devportal_bizapp": [ {"id": "fmmapp", "number": "fmm", "orgfunc": "01"} ],
          "bos_appparam": [ {"appid": "fmmapp", "org": 103, "isopenrouteversion": true} ],
          "bd_bomversionrule": [ {"id": 60, "number": "DEF", "type": "B", "isdefault": true, "status": "C", "entryentity": [ {"version": "V1"} ]} ],
          "mpdm_processversion": [ {"id": 70, "orderseq": 1} ],
          "pdm_rtversioninit": [ {"org": 101, "initstatus": "A"} ],
          "pdm_route": [ {"id": 1, "number": "R1", "createorg": 100}, {"id": 2, "number": "R2", "createorg": 101, "version": 70},
                         {"id": 3, "number": "R3", "createorg": 102, "version": 70}, {"id": 4, "number": "R4", "createorg": 103} ] },
        """;

    /**
     * Wraps DATA and the given step list into one scenario document.
     */
    private static Scenario run(String steps) {
        return Scenario.run("{" + DATA + "\"steps\": [ " + steps + " ] }");
    }

    @Test
    void turningOnSavesTheParameterAndVersionsTheOldRoutes() {
        // Answering Yes saves org 100's parameter beside 103's existing row, runs a progress
        // dialog and saves route R1 only, the single route of org 100.
        run("""
            { "open": "fmm_sysparam", "params": {"orgid": "100"} }, { "set": "isopenrouteversion", "value": true }, { "confirm": "Yes" },
            { "print": "store bos_appparam" }""")
            .has("confirm isopenrouteversion 您勾选了“工艺路线版本管理”，将对当前组织“Org1”对应的工艺路线按照默认版本规则“DEF”进行初始化操作，并且本参数设置将自动保存，确定执行吗？",
                "save bos_appparam", "show sch_taskprogress", "progress 80 正在处理组织：Org1。", "save pdm_route [1]", "close sch_taskprogress",
                "success 执行完毕", "bos_appparam {\"appid\":\"fmmapp\",\"org\":103", "bos_appparam {\"appid\":\"fmmapp\",\"org\":100,\"isopenrouteversion\":true");
        // Same flow with rule DEF in status A instead of C. The parameter is still saved, but
        // versioning fails with the rule-not-usable error and the progress dialog closes.
        Scenario.run("{" + DATA.replace("\"status\": \"C\", \"entryentity\"", "\"status\": \"A\", \"entryentity\"") + """
            "steps": [ { "open": "fmm_sysparam", "params": {"orgid": "100"} }, { "set": "isopenrouteversion", "value": true },
              { "confirm": "Yes" } ] }""")
            .has("save bos_appparam", "close sch_taskprogress", "error 版本初始化发生失败或终止操作:组织“Org1”：版本规则不存在、未审核或没有版本。");
    }

    @Test
    void turningOnWaitsForTheListInitAndAValidDefaultRule() {
        // Org 101 gets the wait-until-done tip and its switch reverts to false, and org 102 gets
        // the initialise-first tip. Org 100 asks for confirmation, and No reverts the switch. No
        // step saves anything.
        run("""
            { "open": "fmm_sysparam", "params": {"orgid": "101"} }, { "set": "isopenrouteversion", "value": true },
            { "print": "value isopenrouteversion" },
            { "open": "fmm_sysparam", "params": {"orgid": "102"} }, { "set": "isopenrouteversion", "value": true },
            { "open": "fmm_sysparam", "params": {"orgid": "103"} }, { "set": "isopenrouteversion", "value": true },
            { "open": "fmm_sysparam", "params": {"orgid": "100"} }, { "set": "isopenrouteversion", "value": true }, { "confirm": "No" },
            { "print": "value isopenrouteversion" }""")
            .has("tip 您勾选了“工艺路线版本管理”，但当前组织“Org2”正在初始化执行中，请等待完成后再设置。", "value isopenrouteversion false",
                "tip 您勾选了“工艺路线版本管理”，但当前组织“Org3”还未进行版本初始化，请先在工艺路线维护列表进行初始化操作。",
                "open fmm_sysparam", "open fmm_sysparam", "confirm isopenrouteversion", "value isopenrouteversion false")
            .lacks("save");
        // An empty version name in the default rule stops the flow with a tip before any
        // confirmation is asked.
        Scenario.run("{" + DATA.replace("\"version\": \"V1\"", "\"version\": \"\"") + """
            "steps": [ { "open": "fmm_sysparam", "params": {"orgid": "100"} }, { "set": "isopenrouteversion", "value": true } ] }""")
            .has("tip 默认版本规则没有可用的版本名称，无法为组织“Org1”的工艺路线初始化版本。").lacks("confirm");
    }
}
