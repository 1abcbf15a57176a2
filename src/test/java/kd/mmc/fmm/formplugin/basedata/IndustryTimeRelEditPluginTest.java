/*
 * Tests the time-slot scheme page. Slot work time is computed from a start and an end given in
 * seconds since midnight, and slot or scheme edits are refused while a daily plan uses the scheme.
 */
package kd.mmc.fmm.formplugin.basedata;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class IndustryTimeRelEditPluginTest {
    /**
     * Times are seconds since midnight, so 28800 to 43200 is 08:00 to 12:00, four hours. Daily
     * plan 900 refers to scheme row 11, the day scheme; night has no slots.
     */
    private static final String DATA = """
        "data": {
          "fmm_industrytimerel": [ {"id": 1, "number": "T1", "schemeentry": [
              {"id": 11, "schemename": "day", "subentry": [ {"workstarttime": 28800, "workendtime": 43200, "worktime": 4} ]},
              {"id": 12, "schemename": "night"} ]} ],
          "sfc_dailyplan_user": [ {"id": 900, "planentryentity": [ {"timeslotproid": 11} ]} ] },
        """;

    @Test
    void workTimeRunsOverMidnight() {
        // Selecting row 1 makes night current. Its new slot from 79200 (22:00) to 21600 (06:00)
        // wraps midnight, giving 2 hours before plus 6 after, so worktime 8.00 is saved under
        // scheme 12.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_industrytimerel", "pkId": 1 }, { "select": [1], "entry": "schemeentry" },
              { "op": "newentry" }, { "set": "workstarttime", "value": 79200, "row": 0 },
              { "set": "workendtime", "value": 21600, "row": 0 }, { "op": "save" }, { "print": "store fmm_industrytimerel" } ] }""")
            .has("op newentry after ok", "save fmm_industrytimerel [1]",
                "fmm_industrytimerel {\"id\":1,\"number\":\"T1\",\"name\":\"\",\"status\":\"A\",\"schemeentry\":[{\"id\":11,\"seq\":1,"
                + "\"schemename\":\"day\",\"subentry\":[{\"id\":10000000001,\"seq\":1,\"workstarttime\":28800,\"workendtime\":43200,\"worktime\":4}]},"
                + "{\"id\":12,\"seq\":2,\"schemename\":\"night\",\"subentry\":[{\"id\":10000000003,\"seq\":1,\"workstarttime\":79200,"
                + "\"workendtime\":21600,\"worktime\":8.00}]}]}");
    }

    @Test
    void slotsNeedASchemeThatNoDailyPlanUses() {
        // deletescheme with no row selected fails. While the used day scheme is current, adding a
        // slot, deleting a slot and deleting the scheme are all cancelled. Once the unused night
        // scheme is selected, it deletes.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_industrytimerel", "pkId": 1 }, { "op": "deletescheme" }, { "op": "newentry" },
              { "select": [0], "entry": "schemeentry" }, { "op": "deleteentry" }, { "op": "deletescheme" },
              { "select": [1], "entry": "schemeentry" }, { "op": "deletescheme" } ] }""")
            .has("op deletescheme after fail no row selected", "error 请先选择时间段方案", "op newentry before cancel",
                "error 当前时间段方案被引用，不允许调整时间段信息。", "op deleteentry before cancel",
                "error 当前时间段方案被引用，不允许删除。", "op deletescheme before cancel", "op deletescheme after ok");
    }
}
