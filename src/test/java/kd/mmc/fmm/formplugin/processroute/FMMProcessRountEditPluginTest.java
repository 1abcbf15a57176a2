package kd.mmc.fmm.formplugin.processroute;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class FMMProcessRountEditPluginTest {
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1", "name": "Org1"}, {"id": 101, "number": "P1", "name": "Buyer"}, {"id": 200} ],
          "bos_org_biz": [ {"fromorg": 100, "toorg": 101, "fromviewtype": "05", "toviewtype": "02", "isdefault": true} ],
          "bd_material": [ {"id": 10, "number": "M1", "masterid": 10}, {"id": 11, "number": "M2", "masterid": 11} ],
          "bd_measureunits": [ {"id": 20, "number": "PCS"}, {"id": 21, "number": "KG"} ],
          "bd_bomversion_new": [ {"id": 50, "material": 10, "status": "C", "enable": "1"}, {"id": 51, "material": 10, "status": "A"},
                                 {"id": 52, "material": 11, "status": "C", "enable": "1"} ],
          "mpdm_workprocedure": [ {"id": 30, "number": "OP1", "bottleprocedure": true, "collaborative": true} ],
          "mpdm_resource": [ {"id": 90, "sharingtype": "2"}, {"id": 91, "sharingtype": "1"}, {"id": 92, "sharingtype": "2"} ],
          "bd_supplier": [ {"id": 95, "bizfunction": "1,2"}, {"id": 96, "bizfunction": "3"} ],
          "bd_operatorgroup": [ {"id": 97, "createorg": 101, "operatorgrouptype": "CGZ"}, {"id": 98, "createorg": 101, "operatorgrouptype": "XSZ"} ],
          "bd_operator": [ {"id": 85, "operatorgrpid": 97}, {"id": 86, "operatorgrpid": 98} ],
          "bd_configuredcode": [ {"id": 87, "material": 10}, {"id": 88, "material": 11} ],
          "bd_configrule": [ {"id": 75}, {"id": 76} ],
          "mpdm_processversion": [ {"id": 70, "createorg": 100, "effectivedate": "2020-01-01", "expirationdate": "2100-01-01"},
                                   {"id": 71, "createorg": 100, "effectivedate": "2020-01-01", "expirationdate": "2021-01-01"},
                                   {"id": 72, "createorg": 200, "effectivedate": "2020-01-01", "expirationdate": "2100-01-01"} ],
          "mpdm_oprctrlstrategy": [ {"id": 40, "reportmethod": "1008", "checkmethod": "1013"}, {"id": 41, "reportmethod": "1001", "checkmethod": "1001"} ],
          "bd_taxrate": [ {"id": 45, "taxrate": 13} ],
          "bd_currency": [ {"id": 46, "priceprecision": 4} ],
          "pdm_eco": [ {"id": 600, "billno": "ECN1"} ],
          "pdm_bom_eco": [ {"id": 601, "billno": "ECN2"} ],
          "pdm_route": [ {"id": 1, "number": "R1", "status": "A", "createorg": 100, "material": 10,
              "entryentity": [ {"processseq": "1", "output": "3", "input": "4"}, {"processseq": "2", "processseqtype": "B", "reference": "1"} ],
              "processentry": [
                {"operationno": "10", "parent": "1", "operation": 30, "headunit": 20, "taxpricea": 11.3, "pricea": 10,
                 "subentryentity": [ {"resource": 90}, {"resource": 91} ], "confruleentryentity": [ {"configruleid": 75}, {} ]},
                {"operationno": "30", "parent": "1", "entryecnno": "ECN1", "subentryentity": [ {"resource": 92} ]},
                {"operationno": "10", "parent": "2", "entryecnno": "ECN2"},
                {"operationno": "20", "parent": "2", "entryecnno": "ECN3"} ] } ] },
        """;
    private static final String LOCK = "enable firstcheck3,operation3,entryecnno3,bottleprocedure1,storagepoint1,oprctrlstrategy3,"
        + "productionorg3,operationno3,ismilestoneprocess1,isconfigrule1,machiningtype3,row3,workstation1,checktype3,collaborative1,parent3 false row ";

    private static Scenario run(String steps) {
        return Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_route\", \"pkId\": 1 }, " + steps + " ] }");
    }

    @Test
    void pickersAreFilteredByTheRoute() {
        run("""
            { "f7": "bomversion" }, { "f7": "resource" }, { "f7": "supplier5" }, { "set": "purchaseorg5", "value": 101 },
            { "f7": "purchaser5" }, { "f7": "configcode" }, { "f7": "configruleid", "row": 1 }, { "f7": "version" },
            { "f7": "workstation1" }, { "open": "pdm_route" }, { "f7": "bomversion" }""")
            .has("f7 bomversion bd_bomversion_new rows [50]", "f7 resource mpdm_resource rows [91]", "f7 supplier5 bd_supplier rows [95]",
                "f7 purchaser5 bd_operator rows [85]", "f7 configcode bd_configuredcode rows [87]", "f7 configruleid bd_configrule rows [76]",
                "f7 version mpdm_processversion rows [70]", "f7 workstation1 mpdm_workstation rows []", "open pdm_route",
                "tip 请先录入物料信息。", "f7 bomversion cancel");
    }
}
