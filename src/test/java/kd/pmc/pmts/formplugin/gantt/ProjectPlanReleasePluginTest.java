/*
 * Tests for releasing and unreleasing the project plan from the pmts_task_gantt page, including
 * the version name dialog. Each test passes seed rows and a script of JSON steps to run, then
 * checks the returned Scenario: has and contains list entries the run must produce, and lacks
 * lists entries it must not. RELEASE chains the release operation into the dialog. A save entry
 * carries the ids it wrote. A printed store entry shows a stored row, so the tests can check
 * currentpublish flags and task copies after the dialog returns.
 */
package kd.pmc.pmts.formplugin.gantt;

import static kd.pmc.pmts.formplugin.gantt.GanttData.open;
import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.GanttData.select;
import static kd.pmc.pmts.formplugin.gantt.PmtsGanttVersionPluginsTest.VERSIONS;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** Release and unrelease of the project plan (ProjectPlanReleasePlugin) with the version name dialog (PmtsGanttVersionNamePlugin). */
class ProjectPlanReleasePluginTest {
    /**
     * Runs the release operation and then switches the script to the child page, so the set and
     * click steps that follow act on the name dialog; the trailing comma lets more steps be
     * appended.
     */
    private static final String RELEASE = "{ \"op\": \"releaseplan\" }, { \"child\": true }, ";

    @Test
    void releaseWaitsWhileTheWorkbenchEditsThePlan() {
        // The seeded pmts_benchlock row locks project 1, so release stops at the tip and is
        // cancelled in its before step; lacks("show") proves the name dialog never opened, which
        // is also why RELEASE is not used here.
        run("\"pmts_benchlock\": [ {\"id\": 1, \"project\": 1} ],", open("pmts_task_gantt") + "{ \"op\": \"releaseplan\" }")
            .has("tip 当前项目计划正在【项目工作台】中编制，不可发布，请稍后再试。", "op releaseplan before cancel").lacks("show");
    }

    @Test
    void releaseKeepsTheBranchOfTheChosenRowsAsTheCurrentVersion() {
        // Task 101 (T1) has task 102 as its successor, and 102 is the row selected below, so the
        // release has a relation to carry into the copies.
        String relation = """
            "pmts_task": [ {"id": 101, "number": "T1", "projectnum": 1, "wbs": 11, "postpositiontaskentry": [ {"postpositiontask": 102} ]} ],""";
        // The old current version 301 (versiontype 901) is saved with currentpublish "0", while
        // 303, of versiontype 902, keeps "1". The new version 10000000005 takes the typed name as
        // both number and name, and the project is saved with isrelease true.
        Scenario s = run(VERSIONS + relation, open("pmts_task_gantt") + select(102) + RELEASE
            + "{ \"set\": \"name\", \"value\": \"五版\" }, { \"click\": \"btnok\" }, { \"print\": \"store mpdm_gantt_version_task\" }, "
            + "{ \"print\": \"store pmts_task\" }, { \"print\": \"store pmpd_project\" }")
            .has("show fmm_gantt_version_name Modal {\"publish\":true}", "return {\"publish\":true,\"name\":\"五版\"}",
                "save mpdm_gantt_version_task [301]", "save mpdm_gantt_version_task [10000000005]", "save pmts_task [10000000006, 10000000007, 10000000008]",
                "save pmpd_project [1]", "success 发布成功。", "op refresh after ok",
                "mpdm_gantt_version_task {\"id\":301,\"number\":\"V1\",\"name\":\"一版\",\"versiontype\":901,\"projectnum\":1,\"currentpublish\":\"0\"",
                "mpdm_gantt_version_task {\"id\":303,\"number\":\"V3\",\"name\":\"三版\",\"versiontype\":902,\"projectnum\":1,\"plantype\":911,"
                + "\"currentpublish\":\"1\"",
                "mpdm_gantt_version_task {\"id\":10000000005,\"number\":\"五版\",\"name\":\"五版\",\"versiontype\":901,\"projectnum\":1,"
                + "\"currentpublish\":\"1\",\"filterstr\":\"{\\\"projectnum.id\\\":[\\\"1\\\"]}\"",
                "pmpd_project {\"id\":1,\"number\":\"P1\",\"name\":\"锅炉检修\",\"status\":\"A\",\"isrelease\":true");
        // Each copy is numbered "<task number>&<version id>" and keeps the source id in initid;
        // the copy of 101 points its successor at the copy 10000000007, not at the original 102.
        s.contains("pmts_task {\"id\":10000000006,\"number\":\"T1&10000000005\"", "\"version\":10000000005,\"initid\":101",
            "\"postpositiontaskentry\":[{\"id\":", "\"postpositiontask\":10000000007");
        // 102 is copied as 10000000007.
        s.contains("pmts_task {\"id\":10000000007,\"number\":\"T2&10000000005\"", "\"initid\":102");
        // 104 is copied as 10000000008, giving three copies in one save.
        s.contains("pmts_task {\"id\":10000000008,\"number\":\"T3&10000000005\"", "\"initid\":104");
    }

    @Test
    void anExistingNameIsOverwrittenOnlyWhenConfirmed() {
        // OK with an empty name must not return. The name 一版 matches version 301, so a cover
        // confirm is shown; No leaves the dialog open, a second OK asks again, and Yes returns,
        // deletes 301 and saves 10000000004 in its place.
        run(VERSIONS, open("pmts_task_gantt") + RELEASE + """
            { "click": "btnok" }, { "set": "name", "value": "一版" }, { "click": "btnok" }, { "confirm": "No" }, { "click": "btnok" },
            { "confirm": "Yes" }""")
            .has("confirm cover 当前项目已存在相同的历史发布版本，是否覆盖更新？", "confirm cover", "return {\"publish\":true,\"name\":\"一版\"}",
                "delete mpdm_gantt_version_task [301]", "save mpdm_gantt_version_task [10000000004]", "success 发布成功。")
            .lacks("return {\"publish\":true,\"name\":\"\"}");
        // When the dialog is opened on its own rather than by release, a duplicate name is an
        // error instead of a cover confirm, and a new name returns with publish false and closes
        // the dialog.
        run(VERSIONS, open("pmts_task_gantt") + """
            { "open": "fmm_gantt_version_name", "embed": true }, { "set": "name", "value": "一版" }, { "click": "btnok" },
            { "set": "name", "value": "六版" }, { "click": "btnok" }""")
            .has("error 项目中已存在相同的版本名称。", "return {\"publish\":false,\"name\":\"六版\"}", "close fmm_gantt_version_name");
    }

    @Test
    void unreleaseTakesTheChosenVersionOffTheCurrentPublish() {
        // Unrelease shows the version list as a modal; choosing 301 and returning it saves 301
        // with currentpublish "0", saves project 1 and refreshes the gantt.
        run(VERSIONS, open("pmts_task_gantt") + """
            { "op": "unreleaseplan" }, { "child": true }, { "select": [301] }, { "op": "returndata" }, { "print": "store mpdm_gantt_version_task" }""")
            .has("show bos_list:mpdm_gantt_version_task Modal {}", "list mpdm_gantt_version_task rows [301]",
                "save mpdm_gantt_version_task [301]", "save pmpd_project [1]", "success 变更成功。", "op refresh after ok",
                "mpdm_gantt_version_task {\"id\":301,\"number\":\"V1\",\"name\":\"一版\",\"versiontype\":901,\"projectnum\":1,\"currentpublish\":\"0\"");
    }
}
