/*
 * Tests the default-org form's call-in chain of callinorg, callinwarehouse and callinlocation.
 * Each picker is filtered by the field before it, and changing or clearing an earlier field drops
 * the fields after it.
 */
package kd.mmc.fmm.formplugin.factorymodel;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class DefaultOrgPluginTest {
    /**
     * Org 100 relates to 101 only. Warehouse 201 is set up for 101 in init status B with locations
     * 301 and 302, while 202's setup is in status A.
     */
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "fisinventory": true}, {"id": 101}, {"id": 102} ],
          "bos_org_biz": [ {"fromorg": 100, "toorg": 101, "fromviewtype": "04", "toviewtype": "05"} ],
          "bd_location": [ {"id": 301}, {"id": 302}, {"id": 303} ],
          "bd_warehouse": [ {"id": 201, "entryentity": [ {"location": 301}, {"location": 302} ]}, {"id": 202} ],
          "im_warehousesetup": [ {"org": 101, "warehouse": 201, "initstatus": "B", "startstatus": "B", "enable": "1"},
                                 {"org": 101, "warehouse": 202, "initstatus": "A", "startstatus": "B", "enable": "1"} ] },
        """;

    @Test
    void callInDefaultsAreFilteredAndClearedInTurn() {
        // The org picker offers 100 and its related 101. Choosing an org makes the warehouse
        // required, and the warehouse picker then offers only 201, while the location picker
        // offers 201's two locations. Switching to 202 drops location 302, and clearing the org
        // drops the warehouse and the required flag.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_defaultorg" }, { "set": "createorg", "value": 100 }, { "f7": "callinorg" },
              { "set": "callinorg", "value": 101 }, { "f7": "callinwarehouse" }, { "set": "callinwarehouse", "value": 201 },
              { "f7": "callinlocation" }, { "set": "callinlocation", "value": 302 }, { "set": "callinwarehouse", "value": 202 },
              { "print": "model" }, { "set": "callinorg", "value": null }, { "print": "model" } ] }""")
            .has("f7 callinorg bos_org rows [100, 101]", "mustinput callinwarehouse true",
                "f7 callinwarehouse bd_warehouse rows [201]", "f7 callinlocation bd_location rows [301, 302]",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"createorg\":100,\"callinorg\":101,\"callinwarehouse\":202}",
                "mustinput callinwarehouse false", "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"createorg\":100}");
    }

    @Test
    void eachPickerNeedsTheFieldBeforeIt() {
        // Each picker opened before its prerequisite is cancelled with a tip or an error. With
        // createorg 102, which has no relation, the org picker lists all three orgs.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_defaultorg" }, { "f7": "callinorg" }, { "f7": "callinwarehouse" },
              { "f7": "callinlocation" }, { "set": "createorg", "value": 102 }, { "f7": "callinorg" } ] }""")
            .has("tip 请录入调入库存组织。", "f7 callinorg cancel", "error 请先录入“调入库存组织”。", "f7 callinwarehouse cancel",
                "tip 请先录入调入仓库，再录入调出仓库。", "f7 callinlocation cancel", "f7 callinorg bos_org rows [100, 101, 102]");
    }
}
