package kd.mmc.fmm.formplugin.mftbom;

import kd.bos.standin.Scenario;

/** The orgs, materials and two-level production BOMs the BOM tests run on. */
final class BomData {
    /**
     * This is a JSON fragment without braces: run wraps it in the "data" object, so extra rows
     * passed as "more" must start with a comma. BOM entries and "material" point at
     * bd_materialmftinfo ids (11 to 14), while "materialid" points at bd_material ids. BOM 1000
     * uses A1 as a component, and BOM 1001 makes A1 from C1. That gives two levels.
     */
    private static final String DATA = """
        "bos_org": [ {"id": 100, "name": "总厂", "status": "C", "fisinventory": true}, {"id": 101, "name": "分厂", "status": "C", "fisinventory": true},
          {"id": 102, "name": "门店", "status": "C", "fisinventory": false} ],
        "bd_material": [ {"id": 1, "number": "P1", "name": "成品", "modelnum": "X9"}, {"id": 2, "number": "A1", "name": "部件", "modelnum": "X8"},
          {"id": 3, "number": "R1", "name": "原料", "modelnum": ""},
          {"id": 4, "number": "C1", "name": "零件", "modelnum": "X7"} ],
        "bd_materialmftinfo": [ {"id": 11, "masterid": 1, "createorg": 100, "status": "C", "ismainproduct": true, "materialattr": "10030"},
          {"id": 12, "masterid": 2, "createorg": 100, "status": "C", "ismainproduct": true, "materialattr": "10030"},
          {"id": 13, "masterid": 3, "createorg": 100, "status": "C", "materialattr": "10040"},
          {"id": 14, "masterid": 4, "createorg": 100, "status": "C", "ismainproduct": true, "materialattr": "10030"},
          {"id": 21, "masterid": 1, "createorg": 101, "status": "C", "ismainproduct": true, "materialattr": "10030"},
          {"id": 22, "masterid": 2, "createorg": 101, "status": "C", "materialattr": "10020", "warehouse": 70},
          {"id": 23, "masterid": 3, "createorg": 101, "status": "C", "materialattr": "10040", "iskeypart": true} ],
        "bd_warehouse": [ {"id": 70, "number": "W1", "createorg": 101} ],
        "bd_auxproperty": [ {"id": 80, "entryentity": [ {"value": "红"}, {"value": "L"} ]} ],
        "mpdm_bomtype": [ {"id": 900, "purpose": "A", "isecnupdate": true}, {"id": 901, "purpose": "B"} ],
        "bos_org_viewschema": [ {"id": 50, "number": "VS01", "treetype": "10"} ],
        "bos_org_structure": [ {"id": 60, "org": 100, "view": 50, "isctrlunit": true, "name": "总厂"} ],
        "pdm_mftbom": [
          {"id": 1000, "number": "BOM-P", "material": 11, "materialid": 1, "type": 900, "createorg": 100, "useorg": 100, "status": "C",
           "ctrlstrategy": "2", "entry": [ {"entrymaterial": 12}, {"entrymaterial": 13} ]},
          {"id": 1001, "number": "BOM-A", "material": 12, "materialid": 2, "type": 900, "createorg": 100, "useorg": 100, "status": "A",
           "ctrlstrategy": "2", "entry": [ {"entrymaterial": 14, "entryauxproperty": 80} ]} ]""";

    /**
     * Holds only constants and static helpers.
     */
    private BomData() {
    }

    /** The control view of the BOMs: the org view scheme 50. */
    static final String VIEW = "insert into t_bd_basedataview values (1, 'pdm_mftbom', 50)";

    /** Runs the steps as user 1 in org 100 on the data, with more (or other) entities' rows. */
    static Scenario run(String more, String steps) {
        // No extra scenario keys, so the control view stays in place.
        return run(more, "", steps);
    }

    /** As run, with other scenario keys ("deny", or "sql" that replaces the control view). */
    static Scenario run(String more, String top, String steps) {
        // The org matches the createorg of both BOMs. "top" sits between "sql" and "steps", so it
        // must end with a comma. A "sql" key in it repeats the key and is what replaces VIEW.
        return Scenario.run("{ \"user\": 1, \"org\": 100, \"data\": {" + DATA + more + "}, \"sql\": [ \"" + VIEW + "\" ], "
            + top + " \"steps\": [" + steps + "] }");
    }

    /** Opens the tree form of BOM 1000 for org 100 (or the org given). */
    static String openTree(String org) {
        // The org is spliced into a JSON string, so it must not contain quotes.
        return "{ \"open\": \"pdm_bom_tree\", \"params\": { \"bomId\": 1000, \"businessOrgId\": \"" + org + "\" } }";
    }
}
