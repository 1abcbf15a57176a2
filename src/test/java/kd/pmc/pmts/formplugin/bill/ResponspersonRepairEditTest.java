/*
 * Seeds the person and task tables by SQL, picks pmts_task as the entity and types the column to
 * fill into person. It then confirms the repair and prints that column back in fid order.
 */
package kd.pmc.pmts.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The responsible-person repair (ResponspersonRepairEdit): task rows whose person came from a user get the user. */
class ResponspersonRepairEditTest {
    /**
     * The first %s takes the task insert, already quoted as a JSON string; the second takes the
     * typed column name.
     */
    private static final String RUN = """
        { "data": { "bos_entityobject": [ {"id": "pmts_task", "number": "pmts_task"}, {"id": "pmts_wbs", "number": "pmts_wbs"} ] },
          "sql": [ "insert into t_pmbd_ep_hm_res_po values (1, 'A', 0), (2, 'B', 51), (3, 'C', 61), (4, 'C', 62)", %s ],
          "steps": [ { "open": "pmts_responsperson_repair" }, { "f7": "entity" }, { "set": "entity", "value": "pmts_task" },
                     { "set": "person", "value": "%s" }, { "click": "btnok" }, { "confirm": "Yes" },
                     { "print": "sql select fresponsuserid from t_pmts_task order by fid" } ] }""";

    @Test
    void rowsFromUsersAreRepairedAndTheOthersCounted() {
        // Tasks 103 and 104 get 61 and 62, the third values of their person rows. Tasks 101 and
        // 102 stay 0 and are counted as one system row and one hand-added row. Task 105, whose
        // person 9 has no row, is not counted at all.
        Scenario.run(RUN.formatted("\"insert into t_pmts_task values (101, 1, 0), (102, 2, 0), (103, 3, 0), (104, 4, 0), (105, 9, 0)\"",
            "fresponsuserid"))
            .has("f7 entity bos_entityobject rows [pmts_task]", "confirm responsperson_repair 是否修复全部数据？",
                "tip 修复成功2条,还有1条数据来源于系统人员,1条数据来源于人工新增,无法修复。", "row {\"fresponsuserid\":0}",
                "row {\"fresponsuserid\":0}", "row {\"fresponsuserid\":61}", "row {\"fresponsuserid\":62}", "row {\"fresponsuserid\":0}");
        // A run with only repairable rows gives a success message; a run with none gives just the
        // unrepairable counts.
        Scenario.run(RUN.formatted("\"insert into t_pmts_task values (103, 3, 0)\"", "fresponsuserid"))
            .has("success 修复成功1条。", "row {\"fresponsuserid\":61}");
        Scenario.run(RUN.formatted("\"insert into t_pmts_task values (101, 1, 0), (102, 2, 0)\"", "fresponsuserid"))
            .has("tip 还有1条数据来源于系统人员,1条数据来源于人工新增,无法修复。");
    }

    @Test
    void onlyAPlainColumnNameIsTaken() {
        // With more than a bare column name the confirm still appears, but the row keeps 0 and no
        // tip follows.
        Scenario.run(RUN.formatted("\"insert into t_pmts_task values (103, 3, 0)\"", "fresponsuserid = 1 --"))
            .has("confirm responsperson_repair", "row {\"fresponsuserid\":0}").lacks("tip");
    }

    @Test
    void withoutAnEntityNothingIsRepaired() {
        // Without an entity the confirm still appears, but nothing is repaired.
        Scenario.run(RUN.formatted("\"insert into t_pmts_task values (103, 3, 0)\"", "fresponsuserid")
                .replace("{ \"set\": \"entity\", \"value\": \"pmts_task\" },", ""))
            .has("confirm responsperson_repair", "row {\"fresponsuserid\":0}").lacks("success");
    }
}
