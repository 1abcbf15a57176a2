/*
 * Checks the process route edit form on route 1, whose two sequences each hold operations linked
 * back to them by parent. Each test appends UI steps to the open step and asserts on picker rows,
 * values shown and stored, enable states, tips and the forms that open. Covered are picker
 * filters, display fields copied to stored fields, tax-exclusive prices, control strategy locks,
 * outsourcing fields, sequence transfers, the config rule tab, operation numbering, change bill
 * links and operations locked by a change.
 */
package kd.mmc.fmm.formplugin.processroute;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class FMMProcessRountEditPluginTest {
    /**
     * Operation row 1 holds ECN1, found in pdm_eco, row 2 holds ECN2, found in pdm_bom_eco, and
     * row 3 holds ECN3, which neither store contains. Org 100 links to purchase org 101 through
     * the default bos_org_biz row.
     */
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
                {"operationno": "10", "parent": "1", "operation": 30, "headunit": 20, "taxpricea": 11.31,
                 "subentryentity": [ {"resource": 90}, {"resource": 91} ], "confruleentryentity": [ {"configruleid": 75}, {} ]},
                {"operationno": "30", "parent": "1", "entryecnno": "ECN1", "subentryentity": [ {"resource": 92} ], "taxrate": 45,
                 "taxpricea": 22.6, "pricea": 19, "taxpriceb": 11.3, "priceb": 9},
                {"operationno": "10", "parent": "2", "entryecnno": "ECN2"},
                {"operationno": "20", "parent": "2", "entryecnno": "ECN3"} ] } ] },
        """;
    /**
     * The expected enable line for the fields disabled on one operation row; callers append the
     * row index.
     */
    private static final String LOCK = "enable firstcheck3,operation3,entryecnno3,bottleprocedure1,storagepoint1,oprctrlstrategy3,"
        + "productionorg3,operationno3,ismilestoneprocess1,isconfigrule1,machiningtype3,row3,workstation1,checktype3,collaborative1,parent3 false row ";

    /**
     * Every run first opens route 1 and then applies the given steps.
     */
    private static Scenario run(String steps) {
        return Scenario.run("{" + DATA + "\"steps\": [ { \"open\": \"pdm_route\", \"pkId\": 1 }, " + steps + " ] }");
    }

    @Test
    void pickersAreFilteredByTheRoute() {
        // Offered rows: BOM version 50 (material 10, status C, enabled), resource 91 (sharing type
        // 1) and supplier 95. The purchaser is 85 from group 97 of org 101, the config code is 87
        // for material 10, and row 1's rule picker is left with 76 because row 0 already holds 75.
        // Process version 70 is the only one of org 100 not expired. A new route without material
        // cancels the BOM version picker.
        run("""
            { "f7": "bomversion" }, { "f7": "resource" }, { "f7": "supplier5" }, { "set": "purchaseorg5", "value": 101 },
            { "f7": "purchaser5" }, { "f7": "configcode" }, { "f7": "configruleid", "row": 1 }, { "f7": "version" },
            { "f7": "workstation1" }, { "open": "pdm_route" }, { "f7": "bomversion" }""")
            .has("f7 bomversion bd_bomversion_new rows [50]", "f7 resource mpdm_resource rows [91]", "f7 supplier5 bd_supplier rows [95]",
                "f7 purchaser5 bd_operator rows [85]", "f7 configcode bd_configuredcode rows [87]", "f7 configruleid bd_configrule rows [76]",
                "f7 version mpdm_processversion rows [70]", "f7 workstation1 mpdm_workstation rows []", "open pdm_route",
                "tip 请先录入物料信息。", "f7 bomversion cancel");
    }

    @Test
    void displayEditsReachTheStoredOperation() {
        // Choosing operation 30 on row 1 copies its bottleneck and collaborative flags. Number 10
        // repeats row 0's number under parent 1 and is refused, while 40 is stored. The unit set
        // after clicking sequence row 1 lands in headunit of row 2.
        run("""
            { "set": "operation3", "value": 30, "row": 1 },
            { "set": "operationno3", "value": "10", "row": 1 }, { "set": "operationno3", "value": "40", "row": 1 },
            { "set": "storagepoint1", "value": true, "row": 1 },
            { "print": "value operation 1" }, { "print": "value bottleprocedure1 1" }, { "print": "value collaborative 1" },
            { "print": "value operationno 1" }, { "print": "value storagepoint 1" }, { "rowClick": "entryentity", "row": 1 },
            { "set": "unit", "value": 21 }, { "print": "value headunit 2" }, { "print": "value operationunit1" }""")
            .has("tip 当前工序信息：工序分录工序号输入重复，请修改。", "value operation 1 30", "value bottleprocedure1 1 true",
                "value collaborative 1 true", "value operationno 1 40", "value storagepoint 1 true", "value headunit 2 21",
                "value operationunit1 21");
    }

    @Test
    void pricesWithoutTaxFollowTheTaxRateAndTheCurrencyPrecision() {
        // Tax price 11.31 at rate 13 gives 11.31 / 1.13 = 10.00885, shown as 10.01 and as 10.0088
        // once the currency's precision 4 applies. 5.65 / 1.13 gives 5.0000. Row 1 shows its
        // stored price 19 unchanged, and a price of 4.5 survives switching rows away and back.
        run("""
            { "print": "value taxprice6" }, { "set": "taxprice5", "value": 1 }, { "set": "taxrate5", "value": 45 },
            { "print": "value price6" }, { "set": "currencyfield5", "value": 46 }, { "print": "value price6" },
            { "set": "taxprice7", "value": 5.65 }, { "print": "value taxrate 0" }, { "print": "value currencyfield 0" },
            { "print": "value pricea 0" }, { "print": "value taxpriceb 0" }, { "print": "value priceb 0" },
            { "rowClick": "processentry1", "row": 1 }, { "print": "value price6" }, { "set": "price7", "value": 4.5 },
            { "rowClick": "processentry1", "row": 0 }, { "rowClick": "processentry1", "row": 1 }, { "print": "value price7" },
            { "print": "value pricea 1" }""")
            .has("value taxprice6 11.31", "value price6 10.01", "value price6 10.0088", "value taxrate 0 45", "value currencyfield 0 46",
                "value pricea 0 10.0088", "value taxpriceb 0 5.65", "value priceb 0 5.0000", "value price6 19", "value price7 4.5",
                "value pricea 1 19");
    }

    @Test
    void controlStrategyDecidesWhichChecksMayBeEdited() {
        // Strategy 40 enables the milestone and first check fields, and strategy 41 or no strategy
        // disables them. Clearing the strategy leaves check type 1001.
        run("""
            { "set": "oprctrlstrategy3", "value": 40, "row": 0 }, { "set": "oprctrlstrategy3", "value": 41, "row": 0 },
            { "set": "oprctrlstrategy3", "value": null, "row": 0 }, { "print": "value checktype 0" }""")
            .has("enable ismilestoneprocess1 true row 0", "enable firstcheck3 true row 0",
                "enable ismilestoneprocess1 false row 0", "enable firstcheck3 false row 0",
                "enable ismilestoneprocess1 false row 0", "enable firstcheck3 false row 0", "value checktype 0 1001");
    }

    @Test
    void outsourcingTakesThePurchaseOrgOfTheProductionOrg() {
        // Setting the production org clears the strategy. Machining type 1002 takes purchase org
        // 101 through the org link, and purchaser 85 brings group 97. Setting the purchase org
        // clears a chosen supplier, and switching back to 1001 clears purchase org, purchaser and
        // supplier.
        run("""
            { "set": "oprctrlstrategy3", "value": 40, "row": 0 }, { "set": "productionorg3", "value": 100, "row": 0 },
            { "print": "value oprctrlstrategy 0" }, { "set": "machiningtype3", "value": "1002", "row": 0 },
            { "print": "value purchaseorg 0" }, { "set": "purchaser5", "value": 85 }, { "print": "value purchasegroup 0" },
            { "set": "supplier5", "value": 95 }, { "set": "purchaseorg5", "value": 101 }, { "print": "value supplier 0" },
            { "set": "supplier5", "value": 95 }, { "set": "machiningtype3", "value": "1001", "row": 0 },
            { "print": "value purchaseorg 0" }, { "print": "value purchaser 0" }, { "print": "value supplier 0" }""")
            .has("value oprctrlstrategy 0 null", "value purchaseorg 0 101", "value purchasegroup 0 97", "value supplier 0 null",
                "value purchaseorg 0 null", "value purchaser 0 null", "value supplier 0 null");
    }

    @Test
    void sequenceTypeAndReferenceSetTheTransfers() {
        // Type B with reference 1 leaves reference 1 and blanks output and input.
        run("""
            { "set": "processseqtype", "value": "B", "row": 0 }, { "print": "value reference 0" }, { "print": "value output 0" },
            { "print": "value input 0" }""")
            .has("value reference 0 1", "value output 0 ", "value input 0 ");
    }

    @Test
    void configRuleTabShowsTheOperationAndFlagsItsRules() {
        // The tab shows operation row 0, which is number 10 under parent 1. A rule on row 1 flags
        // the operation, and deleting both rule rows clears both flags. Next and previous move
        // row10 between 1 and 0. On a new route the tab gives a tip and row10 is -1.
        run("""
            { "tab": "configrulepage" }, { "print": "value operationno6" }, { "print": "value parent6" }, { "print": "value operation6" },
            { "set": "configruleid", "value": 76, "row": 1 }, { "print": "value isconfigrule1 0" },
            { "select": [0, 1], "entry": "confruleentryentity" }, { "op": "delete_act1" }, { "print": "value isconfigrule 0" },
            { "print": "value isconfigrule1 0" }, { "op": "nextentry" }, { "print": "value row10" }, { "op": "previousentry" },
            { "print": "value row10" }, { "rowClick": "entryentity", "row": 1 }, { "print": "value operationno6" },
            { "open": "pdm_route" }, { "tab": "configrulepage" }, { "print": "value row10" }""")
            .has("value operationno6 10", "value parent6 1", "value operation6 30", "value isconfigrule1 0 true",
                "value isconfigrule 0 false", "value isconfigrule1 0 false", "value row10 1", "value row10 0",
                "value operationno6 10", "tip 请录入工序信息。", "value row10 -1");
    }

    @Test
    void newOperationsAreNumberedByTensSkippingATakenNumber() {
        // Under sequence 1, which holds 10 and 30, the new operation gets 31. Under sequence 2,
        // which holds 10 and 20, it gets 30.
        run("""
            { "op": "donothing_addnew" }, { "print": "value operationno3 2" }, { "print": "value parent 4" },
            { "rowClick": "entryentity", "row": 1 }, { "op": "donothing_addnew" }, { "print": "value operationno3 2" }""")
            .has("value operationno3 2 31", "value parent 4 1", "value operationno3 2 30");
    }

    @Test
    void changeNumbersLinkToTheirChangeBills() {
        // Row 1 links to ECN1 in pdm_eco. After sequence row 1 is clicked, the first row opens
        // ECN2 from pdm_bom_eco, and the second reports that ECN3 does not exist.
        run("""
            { "link": "entryecnno3", "row": 1 }, { "rowClick": "entryentity", "row": 1 },
            { "link": "entryecnno3", "row": 0 }, { "link": "entryecnno3", "row": 1 }""")
            .has("show pdm_eco MainNewTabPage {} pk=600", "show pdm_bom_eco MainNewTabPage {} pk=601",
                "error 工序信息分录第“2”行，工程变更单“ECN3”不存在。");
    }

    @Test
    void operationsUnderChangeAreLockedAndKept() {
        // Row 1 with ECN1 is locked and cannot be deleted, while row 0 can, after which the
        // remaining row 30 is locked at index 0. Opened as an ECO route, a row with a change
        // number may be deleted.
        run("""
            { "select": [1], "entry": "processentry1" }, { "op": "donothing_delete" }, { "tab": "detailpage" },
            { "select": [0], "entry": "processentry1" }, { "op": "donothing_delete" }, { "print": "value operationno 0" },
            { "open": "pdm_route", "pkId": 1, "params": {"isecoroute": true} }, { "select": [1], "entry": "processentry1" },
            { "op": "donothing_delete" }, { "print": "value operationno 1" }""")
            .has(LOCK + "1", "tip 您所选择的工序号为“30”的工序分录已经存在工程变更单号，不允许删除。", "op donothing_delete before cancel",
                "enable upperratio1 false", "op donothing_delete after ok", LOCK + "0", "value operationno 0 30", "open pdm_route",
                "op donothing_delete after ok", "value operationno 1 10");
    }
}
