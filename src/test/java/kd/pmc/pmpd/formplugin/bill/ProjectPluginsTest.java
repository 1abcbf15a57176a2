/*
 * Exercises the project page plugins on one shared data set. It covers what a saved or new project
 * page embeds and counts, and the date dialog that writes the real dates and period back and
 * deletes the project's NRC bills. It also covers the business-project number drawn from and
 * recycled to its own code rule, and the confirmed switch to a formal project. DATA ends in an
 * open steps array that each test closes.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The project page: business-opportunity numbers (BusinessProjectFormPlugin), dates (ProjectTimePlugin), embedded
 * pages and the work-order count (FixProjectEditPlugin). */
class ProjectPluginsTest {
    /**
     * Rule PRJ (prefix XM) gives formal numbers and the other rule (prefix SJ) gives
     * business-project numbers. Project 1 is a business project with work orders 61 and 62, open
     * NRC 71 and audited NRC 72.
     */
    private static final String DATA = """
        { "data": { "bos_coderule": [ {"id": "PRJ", "bizobject": "pmpd_project", "prefix": "XM", "length": 3},
                                      {"id": "3YVA=Q9RUZXL", "bizobject": "pmpd_project", "prefix": "SJ", "length": 3} ],
            "bd_timeunit": [ {"id": 7, "number": "day"} ],
            "bos_entityobject": [ {"id": "pmpd_resourceplan", "number": "pmpd_resourceplan"} ],
            "pmpd_project": [ {"id": 1, "number": "P1", "timeunit": 7, "isbusiproj": true, "busiprojnumb": "SJ009",
                               "entryentity1": [ {"sourcebilltype": "pmpd_resourceplan", "sourcebillid": "41"},
                                                 {"sourcebilltype": "pmpd_resourceplan", "sourcebillid": "42"}, {"sourcebillid": "43"} ]},
                              {"id": 2, "number": "P2"} ],
            "pmpd_exec_workpack": [ {"id": 5, "project": 1, "manageid": 55} ],
            "pom_mroorder": [ {"id": 61, "project": 1}, {"id": 62, "project": 1}, {"id": 63, "project": 2} ],
            "pom_mronrc": [ {"id": 71, "billno": "NRC1", "project": 1}, {"id": 72, "billno": "NRC2", "project": 1, "billstatus": "C"} ] },
          "steps": [ """;

    @Test
    void aSavedProjectShowsItsWorkPackagePrinterAndOrderCount() {
        // Saved business project 1 has isbusiproj locked and embeds work package 55; orderqty
        // counts only its orders 61 and 62. Project 2 keeps isbusiproj editable, and a new project
        // passes projectPk 0 to the printer page.
        Scenario s = Scenario.run(DATA + """
            { "open": "pmpd_project", "pkId": 1 }, { "print": "value orderqty" }, { "open": "pmpd_project", "pkId": 2 },
            { "open": "pmpd_project" } ] }""")
            .has("enable isbusiproj false", "mindate expfinshdate 1970-01-01", "maxdate realstartdate 2099-12-31",
                "show pmpd_exeworkpkg_pkgview InContainer {\"showJobCardList\":true} pk=55",
                "show pmpd_planroomprinter InContainer {\"resourcePlanPks\":\"42\",\"projectPk\":\"1\"}", "value orderqty 2",
                "open pmpd_project", "enable isbusiproj true", "show pmpd_planroomprinter InContainer {\"projectPk\":\"2\"}",
                "open pmpd_project", "show pmpd_planroomprinter InContainer {\"projectPk\":\"0\"}");
        // Only project 1 has an executing work package, so its view appears once across the three
        // opens.
        assertEquals(1, s.lines().stream().filter(l -> l.startsWith("show pmpd_exeworkpkg_pkgview")).count());
    }

    @Test
    void theDateDialogSavesTheRealDatesAndPeriodAndDropsTheOpenNrcs() {
        // The project is saved, open NRC 71 is deleted, and audited NRC2 is kept and named in the
        // message; the new dates then bound each other. A second run repeats the message because
        // NRC2 remains.
        Scenario.run(DATA + """
            { "open": "pmpd_project", "pkId": 1 }, { "set": "planstartdate", "value": "2024-02-01" }, { "op": "edittime" }, { "child": true },
            { "set": "begindate", "value": "2024-03-01" }, { "set": "enddate", "value": "2024-03-05" }, { "return": true, "as": "map" },
            { "print": "store pom_mronrc" }, { "op": "edittime" }, { "child": true }, { "return": true, "as": "map" } ] }""")
            .has("mindate planfinshdate 2024-02-01", "show fmm_projecttime_edit Modal {\"project\":[1]}", "close fmm_projecttime_edit",
                "save pmpd_project [1]", "delete pom_mronrc [71]", "message 日期调整成功。 NRC单NRC2已审核，未删除。",
                "mindate realfinshdate 2024-03-01", "maxdate realstartdate 2024-03-05", "op refresh after ok",
                "pom_mronrc {\"id\":72", "save pmpd_project [1]", "message 日期调整成功。 NRC单NRC2已审核，未删除。");
        // With NRC2 unaudited, both NRC bills go and a plain success shows; an end four days after
        // the begin gives realperiod 5, counting both days.
        Scenario.run(DATA.replace("\"billstatus\": \"C\"", "\"billstatus\": \"B\"") + """
            { "open": "pmpd_project", "pkId": 1 }, { "op": "edittime" }, { "child": true }, { "set": "begindate", "value": "2024-03-01" },
            { "set": "enddate", "value": "2024-03-05" }, { "return": true, "as": "map" }, { "print": "store pmpd_project" } ] }""")
            .has("delete pom_mronrc [71, 72]", "success 日期调整成功。")
            .contains("{\"id\":1,\"number\":\"P1\",\"realstartdate\":\"2024-03-01 00:00:00\",\"realfinshdate\":\"2024-03-05 00:00:00\","
                + "\"realperiod\":5");
        // Within one day the times are kept and the period is 1, not 0.
        Scenario.run(DATA + """
            { "open": "pmpd_project", "pkId": 1 }, { "op": "edittime" }, { "child": true }, { "set": "begindate", "value": "2024-03-01 08:00:00" },
            { "set": "enddate", "value": "2024-03-01 17:00:00" }, { "return": true, "as": "map" }, { "print": "store pmpd_project" } ] }""")
            .contains("\"realfinshdate\":\"2024-03-01 17:00:00\",\"realperiod\":1");
    }

    @Test
    void aBusinessProjectTakesItsNumberFromTheRuleAndGivesItBackWhenLeft() {
        // Ticking isbusiproj replaces the typed P9 with SJ001 from the business rule, and
        // unticking restores P9. Ticking again puts SJ001 in both number and busiprojnumb. Closing
        // the unsaved page recycles SJ001, so the next new project gets SJ001 again.
        Scenario.run(DATA + """
            { "open": "pmpd_project" }, { "set": "number", "value": "P9" }, { "set": "isbusiproj", "value": true },
            { "print": "value number" }, { "set": "isbusiproj", "value": false }, { "print": "value number" },
            { "set": "isbusiproj", "value": true }, { "print": "model" }, { "close": true },
            { "open": "pmpd_project" }, { "set": "isbusiproj", "value": true }, { "print": "value busiprojnumb" } ] }""")
            .has("value number SJ001", "value number P9",
                "model {\"id\":0,\"number\":\"SJ001\",\"name\":\"\",\"status\":\"A\",\"isrelease\":false,\"isbusiproj\":true,\"busiprojnumb\":\"SJ001\"",
                "recycle 3YVA=Q9RUZXL SJ001", "close pmpd_project", "value busiprojnumb SJ001");
        // On saved project 2, ticking then unticking before a save recycles the drawn SJ001.
        Scenario.run(DATA + """
            { "open": "pmpd_project", "pkId": 2 }, { "set": "isbusiproj", "value": true }, { "set": "isbusiproj", "value": false },
            { "op": "save" }, { "close": true } ] }""")
            .has("save pmpd_project [2]", "enable isbusiproj true", "recycle 3YVA=Q9RUZXL SJ001", "save pmpd_project [2]", "close");
        // Without a code rule of that id, ticking isbusiproj raises an error.
        Scenario.run(DATA.replace("3YVA=Q9RUZXL", "other") + "{ \"open\": \"pmpd_project\" }, { \"set\": \"isbusiproj\", \"value\": true } ] }")
            .has("error 缺失商机项目编码规则，请联系管理员。");
    }

    @Test
    void makingTheProjectFormalIsConfirmedFirstAndGivesItsFormalNumber() {
        // Answering No cancels and leaves P1. Answering Yes reruns the operation and saves, giving
        // project 1 XM001 from rule PRJ while busiprojnumb keeps SJ009. Non-business project 2
        // keeps P2, and no tip appears.
        Scenario.run(DATA + """
            { "open": "pmpd_project", "pkId": 1 }, { "op": "contoformalproj" }, { "confirm": "No" }, { "print": "store pmpd_project" },
            { "op": "contoformalproj" }, { "confirm": "Yes" }, { "op": "audit" }, { "open": "pmpd_project", "pkId": 2 },
            { "op": "contoformalproj" }, { "confirm": "Yes" }, { "print": "store pmpd_project" } ] }""")
            .has("confirm contoformalproj 您是否转为正式项目？", "op contoformalproj before cancel", "pmpd_project {\"id\":1,\"number\":\"P1\"",
                "confirm contoformalproj", "op contoformalproj before cancel", "save pmpd_project [1]", "op contoformalproj after ok",
                "success 已转为正式项目，请注意项目号的变更。", "op audit after ok", "save pmpd_project [2]", "op contoformalproj after ok")
            .contains("{\"id\":1,\"number\":\"XM001\",\"isbusiproj\":false,\"busiprojnumb\":\"SJ009\"",
                "{\"id\":2,\"number\":\"P2\",\"isbusiproj\":false").lacks("tip");
    }
}
