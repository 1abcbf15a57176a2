/*
 * Runs the fixdata operation of the sys-field repair page and checks which records end up pointing
 * at their system counterparts. The first test relies on the page's own rows. The second fills two
 * rows by hand, one for a header field and one for an entry field, both multi-select, and checks
 * that the stored values survive the save.
 */
package kd.mmc.fmm.formplugin;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProjectAndWbsFixSysFieldUtilEditTest {
    @Test
    void fixDataPointsTheSysFieldsAtTheSystemTwins() {
        // pmpd_project 1 and pmts_wbs 11 have same-id records in bd_project and bd_wbs, so they
        // gain sysproject 1 and sysreleasewbs 11. Wbs 12 under project 3 gains neither. Demand row
        // 21 gains syswbs 11 from its wbs 11.
        Scenario.run("""
            { "data": {
                "bd_project": [ {"id": 1}, {"id": 2} ], "bd_wbs": [ {"id": 11} ],
                "pmpd_project": [ {"id": 1}, {"id": 3, "sysproject": 2} ],
                "pmts_wbs": [ {"id": 11, "projectnum": 1, "releasewbs": 11}, {"id": 12, "projectnum": 3, "releasewbs": 12} ],
                "pmts_demand_list": [ {"id": 21, "project": 3, "wbs": 11} ] },
              "steps": [ { "open": "fmm_fixsysfield" }, { "set": "entryname", "value": "x", "row": 4 }, { "op": "fixdata" },
                { "print": "store pmpd_project" }, { "print": "store pmts_wbs" }, { "print": "store pmts_demand_list" } ] }""")
            .has("pmpd_project {\"id\":1,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"sysproject\":1",
                "pmpd_project {\"id\":3,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"isrelease\"",
                "pmts_wbs {\"id\":11,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"projectnum\":1,\"sysproject\":1,"
                + "\"releasewbs\":11,\"sysreleasewbs\":11",
                "pmts_wbs {\"id\":12,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"projectnum\":3,\"releasewbs\":12",
                "pmts_demand_list {\"id\":21,\"number\":\"\",\"name\":\"\",\"project\":3,\"wbs\":11,\"syswbs\":11}");
    }

    @Test
    void fixDataKeepsMultiBasedataFieldsOfTheHeaderAndOfAnEntry() {
        // Row 0 maps the header field scenegroup to itself, and row 1 maps the entry field
        // sceneparam of entryentity. After fixdata, record 1 is saved with both id lists intact,
        // [31,32] and [32].
        Scenario.run("""
            { "data": { "fmm_sceneparam": [ {"id": 31}, {"id": 32} ],
                "fmm_processplanlib": [ {"id": 1, "scenegroup": [31, 32], "entryentity": [ {"id": 2, "sceneparam": [32]} ]} ] },
              "steps": [ { "open": "fmm_fixsysfield" }, { "set": "entitynumber", "value": "fmm_processplanlib", "row": 0 },
                { "set": "mmcfield", "value": "scenegroup", "row": 0 }, { "set": "sysfield", "value": "scenegroup", "row": 0 },
                { "set": "entitynumber", "value": "fmm_processplanlib", "row": 1 }, { "set": "isentry", "value": true, "row": 1 },
                { "set": "entryname", "value": "entryentity", "row": 1 }, { "set": "mmcfield", "value": "sceneparam", "row": 1 },
                { "set": "sysfield", "value": "sceneparam", "row": 1 }, { "op": "fixdata" }, { "print": "store fmm_processplanlib" } ] }""")
            .has("save fmm_processplanlib [1]")
            .contains("\"scenegroup\":[31,32]", "\"sceneparam\":[32]");
    }
}
