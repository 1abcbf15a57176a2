/*
 * Tests how the manufacturing supply form fills and filters its supply stock org, warehouse and
 * location. Org 100 has business relations to inventory orgs 101 and 102, and the one to 102 is
 * flagged default. Warehouses 201 and 203 have setups under 102 and 202 has none; 203 was created
 * by 101.
 */
package kd.mmc.fmm.formplugin.basedata;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ManuSupplyNewFieldPluginTest {
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100}, {"id": 101, "fisinventory": true}, {"id": 102, "fisinventory": true}, {"id": 103} ],
          "bos_org_biz": [ {"fromorg": 100, "toorg": 101, "fromviewtype": "04", "toviewtype": "05"},
                           {"fromorg": 100, "toorg": 102, "fromviewtype": "04", "toviewtype": "05", "isdefault": true} ],
          "bd_location": [ {"id": 301}, {"id": 302} ],
          "bd_warehouse": [ {"id": 201, "status": "C", "createorg": 102, "entryentity": [ {"location": 301} ]},
                            {"id": 202, "status": "C", "createorg": 102}, {"id": 203, "status": "C", "createorg": 101} ],
          "im_warehousesetup": [ {"org": 102, "warehouse": 201, "initstatus": "B", "startstatus": "B", "enable": "1"},
                                 {"org": 102, "warehouse": 203, "initstatus": "B", "startstatus": "B", "enable": "1"} ] },
        """;

    @Test
    void useOrgGivesTheDefaultStockOrgAndTheWarehousePickersFollowIt() {
        // Setting useorg 100 fills supstockorgid with 102 from the default relation. The org
        // picker lists 101 and 102, the warehouse picker only 201, and the location picker only
        // 301 from 201's entry. Changing the stock org to 101 leaves no warehouse or location in
        // the last model.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_manusupply" }, { "set": "createorg", "value": 100 }, { "set": "useorg", "value": 100 },
              { "print": "model" }, { "f7": "supstockorgid" }, { "f7": "supwarehouseid" }, { "set": "supwarehouseid", "value": 201 },
              { "f7": "suplocationid" }, { "set": "suplocationid", "value": 301 }, { "set": "supstockorgid", "value": 101 },
              { "print": "model" } ] }""")
            .has("model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"createorg\":100,\"useorg\":100,\"supstockorgid\":102}",
                "f7 supstockorgid bos_org rows [101, 102]", "f7 supwarehouseid bd_warehouse rows [201]",
                "f7 suplocationid bd_location rows [301]",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"createorg\":100,\"useorg\":100,\"supstockorgid\":101}");
    }

    @Test
    void noDefaultOnceNumberedAndPickersWithoutTheirOrgs() {
        // Clearing useorg keeps the filled 102. With no production org or warehouse the pickers
        // tip, and the stock org picker lists all four orgs. Org 103 has no relation, so nothing
        // is filled, and once a number is set, useorg 100 fills nothing either.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_manusupply" }, { "set": "useorg", "value": 100 }, { "set": "useorg", "value": null }, { "print": "model" },
              { "f7": "supstockorgid" }, { "f7": "suplocationid" },
              { "set": "createorg", "value": 103 }, { "set": "useorg", "value": 103 }, { "print": "model" },
              { "set": "number", "value": "S1" }, { "set": "createorg", "value": 100 }, { "set": "useorg", "value": 100 },
              { "print": "model" } ] }""")
            .has("model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"supstockorgid\":102}",
                "tip 生产组织为空", "f7 supstockorgid bos_org rows [100, 101, 102, 103]", "tip 入库仓库为空",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"createorg\":103,\"useorg\":103}",
                "model {\"id\":0,\"number\":\"S1\",\"name\":\"\",\"status\":\"A\",\"createorg\":100,\"useorg\":100}");
    }
}
