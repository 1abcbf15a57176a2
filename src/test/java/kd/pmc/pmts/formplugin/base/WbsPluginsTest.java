/*
 * Drives the WBS edit and insert pages on a shared data set. It covers the responsible-org picker,
 * and the locking of isbusiwbs with the sys fields filled from the WBS's sources. It also covers
 * date bounds, project parameter defaults, and which changed fields make closing check for unsaved
 * data. DATA ends in an open steps array that each test closes.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The WBS edit page: responsible org (WbsResPonsOrgPlugin), business-WBS lock and system fields (BusiWbsEditPlugin),
 * dates, project parameters, defaults and number (WbsEditPlugin). */
class WbsPluginsTest {
    /**
     * Orgs 100 to 103 form one chain and 200 stands apart. Project 1 is a business project with
     * parameter row 1, while parameter row 2 names no project. WBS 11 and 13 come from project 1
     * and WBS 12 from project 2, through a source entry or the bill tracker.
     */
    private static final String DATA = """
        { "data": { "bos_org": [ {"id": 100}, {"id": 101, "parent": 100}, {"id": 102, "parent": 101}, {"id": 103, "parent": 102},
                                 {"id": 200} ],
            "bd_timeunit": [ {"id": 7, "number": "day"} ],
            "pmpd_project": [ {"id": 1, "number": "P1", "timeunit": 7, "isbusiproj": true}, {"id": 2, "number": "P2"} ],
            "bd_project": [ {"id": 1, "number": "P1"} ], "bd_wbs": [ {"id": 11} ],
            "pmpd_projectparam": [ {"id": 1, "project": 1, "isplan": true, "ischeck": true, "isinvoice": false},
                                   {"id": 2, "isplan": false, "ischeck": false, "isinvoice": true} ],
            "bos_entityobject": [ {"id": "pmpd_project", "number": "pmpd_project"} ],
            "pmts_wbs": [ {"id": 11, "number": "W1&5", "projectnum": 1, "createorg": 101,
                           "src_entryentity": [ {"sourcebilltype": "pmpd_project", "sourcebillid": 1} ]},
                          {"id": 12, "number": "W2", "projectnum": 2, "parent": 11, "releasewbs": 11},
                          {"id": 13, "number": "W3", "projectnum": 1} ],
            "botp_billtracker": [ {"id": 1, "sbillentity": "pmpd_project", "sbillid": 2, "tbillentity": "pmts_wbs", "tbillid": 12},
                                  {"id": 2, "sbillentity": "pmpd_project", "sbillid": 1, "tbillentity": "pmts_wbs", "tbillid": 13} ] },
          "steps": [ """;

    @Test
    void responsibleOrgIsTheCreateOrgOrOneBelowIt() {
        // WBS 11 was created by org 101, so the picker offers 101 and its descendants 102 and 103,
        // but neither parent 100 nor the unrelated 200.
        Scenario.run(DATA + "{ \"open\": \"pmts_wbs\", \"pkId\": 11 }, { \"f7\": \"responsorg\" } ] }")
            .has("f7 responsorg bos_org rows [101, 102, 103]");
    }

    @Test
    void aBusinessWbsFromAProjectIsLockedAndItsSystemFieldsFollowTheirSources() {
        // WBS 11 and 13 trace back to business project 1, so isbusiwbs is locked, while WBS 12
        // from project 2 stays editable. sysproject follows projectnum on load and is absent from
        // the model after projectnum changes. sysreleasewbs and sysparentwbs copy releasewbs and
        // parent.
        Scenario.run(DATA + """
            { "open": "pmts_wbs", "pkId": 11 }, { "print": "model" }, { "set": "projectnum", "value": 2 }, { "print": "model" },
            { "open": "pmts_wbs", "pkId": 12 }, { "print": "model" }, { "open": "pmts_wbs", "pkId": 13 } ] }""")
            .has("enable isbusiwbs false", "model {\"id\":11,\"number\":\"W1\",\"name\":\"\",\"status\":\"A\",\"projectnum\":1,\"sysproject\":1,",
                "model {\"id\":11,\"number\":\"W1\",\"name\":\"\",\"status\":\"A\",\"projectnum\":2,\"checkproduct\"",
                "enable isbusiwbs true", "model {\"id\":12,\"number\":\"W2\",\"name\":\"\",\"status\":\"A\",\"projectnum\":2,\"releasewbs\":11,"
                + "\"sysreleasewbs\":11,\"parent\":11,\"sysparentwbs\":11,", "enable isbusiwbs false");
    }

    @Test
    void datesBoundEachOtherAndTheProjectBringsItsParameters() {
        // A copy gets id 0 and keeps W3. Its parameters come from project 1's row, with ischeck
        // giving costobj, and switching to project 2 takes the row that names no project. A new
        // page opened with project 1 also takes sysproject, isbusiwbs and the project's time unit
        // 7.
        Scenario.run(DATA + """
            { "open": "pmts_wbs", "pkId": 13 }, { "op": "copy" }, { "print": "model" }, { "set": "estimatedstartdate", "value": "2024-03-01" },
            { "set": "actualenddate", "value": "2024-03-09" }, { "set": "projectnum", "value": 2 }, { "print": "model" },
            { "open": "pmts_wbs", "params": { "project": 1 } }, { "print": "model" } ] }""")
            .has("mindate estimatedenddate 2024-03-01 00:00:00", "maxdate actualstartdate 2024-03-09 00:00:00")
            .contains("{\"id\":0,\"number\":\"W3\",\"projectnum\":1,\"isplan\":true,\"costobj\":true,\"isinvoice\":false",
                "{\"id\":0,\"number\":\"W3\",\"projectnum\":2,\"isplan\":false,\"costobj\":false,\"isinvoice\":true",
                "{\"id\":0,\"projectnum\":1,\"sysproject\":1,\"isbusiwbs\":true,\"isplan\":true,\"costobj\":true,\"isinvoice\":false,"
                + "\"durationunit\":7");
    }

    @Test
    void valuesTheWbsPagesMarkUnchangedAskNothingOnClose() {
        // Setting sysproject on the insert page, or fullname, longnumber and level on the edit
        // page, closes without a check, while a name change makes the close check for changes.
        List<String> closes = Scenario.run(DATA + """
            { "open": "pmts_wbs_insert" }, { "set": "sysproject", "value": 1 }, { "close": true },
            { "open": "pmts_wbs_insert" }, { "set": "name", "value": "W" }, { "close": true },
            { "open": "pmts_wbs" }, { "set": "fullname", "value": "W" }, { "set": "longnumber", "value": "W" },
            { "set": "level", "value": 2 }, { "close": true } ] }""").lines().stream().filter(l -> l.startsWith("close")).toList();
        // Exactly these three close lines, in this order, are expected.
        assertEquals(List.of("close pmts_wbs_insert", "close pmts_wbs_insert checkdatachange", "close pmts_wbs"), closes);
    }
}
