/*
 * Checks the to-do workbench. Each node's caption shows a count of the current user's records, and
 * nodes whose forms the user may not view are hidden. The selected node gets the blue colours, and
 * its list opens inside the workbench. DATA is a scenario template: %s fills the denied forms, and
 * each test finishes the steps array.
 */
package kd.pmc.pmpd.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The to-do workbench (MyToDoWorkBenchPlugin), its lists (MyToDoListPlugin) and the bills opened from them
 * (MyToDoBillFormPlugin). */
class MyToDoPluginsTest {
    /**
     * Counts for user 1: clues pending allocation 1 (status A, creator) and pending confirmation 1
     * (status B, follower), so my_clue is 2; businesses pending 2 and in review 1. Task 31 has no
     * finishpercent and counts as not started, 32 and 34 as in progress, and 33 at 100 as
     * completed, so my_task is 4. Records of user 2 are not counted.
     */
    private static final String DATA = """
        { "user": 1, "deny": [ %s ],
          "data": { "bos_user": [ {"id": 1}, {"id": 2} ],
            "pmps_clueget": [ {"id": 1, "cluestatus": "A", "creator": 1}, {"id": 2, "cluestatus": "B", "follower": 1},
                              {"id": 3, "cluestatus": "B", "follower": 2} ],
            "pmps_bismanage": [ {"id": 11, "billstatus": "A", "creator": 1}, {"id": 12, "billstatus": "A", "creator": 1},
                                {"id": 13, "billstatus": "B", "creator": 1}, {"id": 14, "billstatus": "A", "creator": 2} ],
            "pmts_wbs": [ {"id": 21, "responsperson": 1}, {"id": 22, "responsperson": 2} ],
            "pmts_task": [ {"id": 31, "responsperson": 1}, {"id": 32, "responsperson": 1, "finishpercent": 40},
                           {"id": 33, "responsperson": 1, "finishpercent": 100}, {"id": 34, "responsperson": 1, "finishpercent": 20},
                           {"id": 35, "responsperson": 2} ] },
          "steps": [ { "open": "pmpd_mytodo_workbench" }, """;

    @Test
    void nodesFollowTheViewRightsWithTheirCountsAndTheFirstOneOpens() {
        // With clues and businesses denied, their parent nodes are hidden but still counted.
        // my_wbs is then the first node left, so it is highlighted and its list opens with row 21.
        // Clicking task_completed moves the highlight and lists only task 33.
        Scenario.run(DATA.formatted("\"pmps_clueget\", \"pmps_bismanage\"") + """
            { "click": "my_wbs" }, { "click": "task_completed" } ] }""")
            .has("visible my_clue,my_business false", "metadata clue_pending_allocation {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"待分配 (1)\"}}",
                "metadata clue_pending_confirmation {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"待确认 (1)\"}}",
                "metadata opportunity_pending_proce {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"待处理 (2)\"}}",
                "metadata opportunity_pending_revie {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"待审核 (1)\"}}",
                "metadata task_not_started {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"未开始 (1)\"}}",
                "metadata task_in_progress {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"进行中 (2)\"}}",
                "metadata task_completed {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"已完成 (1)\"}}",
                "metadata my_wbs {\"bc\":\"#EAEFFD\",\"fc\":\"#2A71F5\",\"text\":{\"zh_CN\":\"我的WBS (1)\"}}",
                "metadata my_clue {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"我的线索 (2)\"}}",
                "metadata my_business {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"我的商机 (3)\"}}",
                "metadata my_task {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"我的任务 (4)\"}}",
                "show bos_list:pmts_mywbs_workbench InContainer {}", "list pmts_mywbs_workbench rows [21]",
                "show bos_list:pmts_mywbs_workbench InContainer {}", "metadata my_wbs {\"bc\":\"#EAEFFD\"",
                "show bos_list:pmts_mytask_workbenchpc InContainer {}", "list pmts_mytask_workbenchpc rows [33]",
                "metadata task_completed {\"bc\":\"#EAEFFD\"");
        // When all four node forms are denied, no list is shown, even after a click on a hidden
        // node.
        Scenario.run(DATA.formatted("\"pmps_clueget\", \"pmps_bismanage\", \"pmts_wbs\", \"pmts_mytask\"") + "{ \"click\": \"my_clue\" } ] }")
            .has("visible my_clue,my_business,my_wbs,my_task false").lacks("show");
    }

    @Test
    void operationsInAListOrItsBillsRecountAndRowsThatLeaveTheListGo() {
        // Submitting business 11 from the list saves it, drops it from the pending list and
        // recounts to 1. Submitting bill 12 from an embedded bill page recounts to 0 pending and 3
        // in review: business 13 plus the two just submitted. A refresh in the list also recounts.
        Scenario.run(DATA.formatted("\"pmps_clueget\"") + """
            { "click": "opportunity_pending_proce" }, { "child": true }, { "select": [11] }, { "op": "refresh" }, { "op": "submit" },
            { "open": "pmps_bismanage", "pkId": 12, "embed": true }, { "op": "submit" } ] }""")
            .has("show bos_list:pmps_busmanag_needaudit InContainer {}", "list pmps_busmanag_needaudit rows [13]",
                "list pmps_busmanag_maint rows [11, 12]", "metadata opportunity_pending_proce {\"bc\":\"#EAEFFD\"",
                "list pmps_busmanag_maint rows [11, 12]", "op refresh after ok", "metadata opportunity_pending_proce",
                "save pmps_busmanag_maint [11]", "op submit after ok", "list pmps_busmanag_maint rows [12]", "op refresh after ok",
                "metadata opportunity_pending_proce {\"bc\":\"#EAEFFD\",\"fc\":\"#2A71F5\",\"text\":{\"zh_CN\":\"待处理 (1)\"}}",
                "save pmps_bismanage [12]", "op submit after ok",
                "metadata opportunity_pending_proce {\"bc\":\"#EAEFFD\",\"fc\":\"#2A71F5\",\"text\":{\"zh_CN\":\"待处理 (0)\"}}",
                "metadata opportunity_pending_revie {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"待审核 (3)\"}}");
    }
}
