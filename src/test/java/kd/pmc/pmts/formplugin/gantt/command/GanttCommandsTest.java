/*
 * Tests for the gantt menu commands. Each command is sent as a ganttctl custom event that carries
 * the command key and the objId of the row it acts on, and sometimes extra eArgs. The tests check
 * what each command leads to: the insert, edit, split and order forms it shows, the tips that
 * refuse it, the rows it saves, and the gantt or order page refresh that follows when its dialog
 * closes.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static kd.pmc.pmts.formplugin.gantt.GanttData.open;
import static kd.pmc.pmts.formplugin.gantt.GanttData.run;

import org.junit.jupiter.api.Test;

/** The gantt's menu commands, as the gantt control runs them on a row. */
class GanttCommandsTest {
    /**
     * Builds one command step; objId is concatenated into quotes, so an int id becomes the string
     * the control would send.
     */
    private static String command(String key, Object objId) {
        return "{ \"custom\": \"ganttctl\", \"event\": \"command\", \"args\": { \"command\": \"" + key + "\", \"objId\": \"" + objId + "\" } }, ";
    }

    /**
     * Script prefix that opens the project gantt, shared by the tests that need no other page.
     */
    private static final String GANTT = open("pmts_task_gantt");

    @Test
    void quickCreateOpensTheInsertFormUnderTheRow() {
        // The WBS and task commands take a WBS id (11, 12) as objId and pass it as parentWBS. The
        // milestone command takes task 101 and passes its orderno 4, its id as ordernotaskid and
        // its WBS 11. The caption names the kind of row created.
        run("\"pmts_task\": [ {\"id\": 101, \"number\": \"T1\", \"projectnum\": 1, \"wbs\": 11, \"orderno\": 4} ],",
            GANTT + command("fastdefinednextwbs", 11) + command("fastdefinedcreatemilepost", 101) + command("fastdefinednexttask", 12))
            .contains("show pmts_wbs_insert Modal {\"createorg\":\"100\",\"parentWBS\":\"11\",\"useorgId\":\"100\",\"project\":\"1\",",
            "\"operation\":\"fastdefinedwbs\",\"entity\":\"fastdefined\",\"tree_parent_id\":{\"value\":\"11\",\"key\":\"parent\"}} caption WBS",
            "show pmts_task_insert Modal {\"createorg\":\"100\",\"orderno\":4,\"ordernotaskid\":101,\"parentWBS\":\"11\",",
            "\"operation\":\"fastdefinedmilepost\",\"entity\":\"fastdefined\"} caption 里程碑",
            "show pmts_task_insert Modal {\"createorg\":\"100\",\"parentWBS\":\"12\",", "caption 项目任务");
    }

    @Test
    void quickCreateNeedsTheProjectAndTheRight() {
        // With the seeded deny entry removing the needed right, the command ends in the missing
        // WBS edit right error and shows no form.
        run("\"deny\": [\"4715a0df000000ac\"], ", "", GANTT + command("fastdefinednextwbs", 11))
            .has("error 无“WBS”的修改权限，请联系管理员。").lacks("show");
        // On the bare list with no project filter step, the same command shows nothing.
        run("", "{ \"list\": \"pmts_task_gantt\" }, " + command("fastdefinednextwbs", 11)).lacks("show");
    }

    @Test
    void editOpensTheTaskDialogAndRefreshesTheGanttAfter() {
        // Task 103 opens with the milestone caption and 101 with the task caption; closing the
        // edit dialog reloads the list rows and sends gtRefreshGanttData.
        run("", GANTT + command("editRow", 103) + "{ \"child\": true }, { \"close\": true }, " + command("editRow", 101))
            .has("show fmm_pmts_task_edit Modal {} pk=103 caption 里程碑", "close fmm_pmts_task_edit", "list pmts_task_gantt rows",
                "control ganttctl {\"action\":\"gtRefreshGanttData\"", "show fmm_pmts_task_edit Modal {} pk=101 caption 项目任务");
    }

    @Test
    void relatedOrdersOfTheTaskShowAndTheEmbeddedOrderPageIsRefreshedAfter() {
        // On the bind gantt, taskEntryId in eArgs wins over objId, so the dialog gets taskId 102;
        // without eArgs, objId 101 is used. Closing the dialog refreshes the embedded order page
        // through sendDynamicFormAction.
        run("", open("pmts_task_bindorder") + "{ \"custom\": \"ganttctl\", \"event\": \"command\", \"args\": { \"command\": \"relationOrder\", \"objId\": \"101\", "
            + "\"eArgs\": { \"taskEntryId\": \"102\" } } }, { \"child\": true }, { \"close\": true }, " + command("relationOrder", 101))
            .has("show fmm_vieworder Modal {\"taskId\":\"102\"}", "close fmm_vieworder", "action sendDynamicFormAction {\"pageId\":\"page",
                "show fmm_vieworder Modal {\"taskId\":\"101\"}");
        // On the plain gantt there is no process-plan page to refresh, so closing the order dialog
        // reports the failed refresh call as an error.
        run("", GANTT + command("relationOrder", 101) + "{ \"child\": true }, { \"close\": true }")
            .has("close fmm_vieworder",
                "error 工序计划刷新方法接口“MroManufPmcTechQueryService->refreshMroManuPMCfTechData”调用失败，原因：process-plan page null is not open。");
    }

    @Test
    void detailOpensTheTaskReadOnly() {
        // A bar click opens task 101 in a new tab with its start and end dates, hides the edit
        // buttons, and a save from that tab is cancelled in its before step.
        run("", GANTT + "{ \"custom\": \"ganttctl\", \"event\": \"command\", \"args\": { \"command\": \"barClickGtList\", \"objId\": \"101\", "
            + "\"bar\": true } }, { \"child\": true }, { \"op\": \"save\" }")
            .has("show pmts_task_gantt MainNewTabPage {\"enddate\":\"2024-03-05\",\"startdate\":\"2024-03-01\"} pk=101",
                "visible bar_new,bar_modify,bar_save,bar_submit,bar_unsubmit,bar_audit,bar_unaudit,bar_del false", "op save before cancel");
    }

    @Test
    void splitIsOfferedForPlainTasksWithDatesLeftToDo() {
        // The split tips follow the command order. 103 has no duration, 102 has no planned end
        // date, 104 is 100 percent done, and 105 (scheduletype 3) draws the milestone tip. Only
        // 101 opens the split form, and closing it refreshes.
        run("""
            "pmts_task": [ {"id": 102, "number": "T2", "projectnum": 1, "wbs": 12, "plantime": 3, "planstartdate": "2024-03-06"},
                           {"id": 104, "number": "T3", "projectnum": 1, "wbs": 11, "plantime": 2, "planstartdate": "2024-03-06",
                            "planenddate": "2024-03-07", "finishpercent": 100},
                           {"id": 105, "number": "M2", "projectnum": 1, "scheduletype": "3", "plantime": 1, "planstartdate": "2024-03-06",
                            "planenddate": "2024-03-06"} ],""",
            GANTT + command("taskSplit", 103) + command("taskSplit", 102) + command("taskSplit", 104) + command("taskSplit", 105)
            + command("taskSplit", 101) + "{ \"child\": true }, { \"close\": true }")
            .has("tip 无工期任务无需拆分。", "tip 任务的计划开始时间或计划完成时间为空，无法拆分。", "tip 任务实际进度已完成，无需拆分。",
                "tip 里程碑无需拆分。", "show pmts_task_subsection Modal {} pk=101", "close pmts_task_subsection", "op refresh after ok");
    }

    @Test
    void historyFormsViewTheSplitOfATask() {
        // The split view opens from both the gantt and the pmts_task_mp_history list.
        run("", open("pmts_task_gantt") + command("tasksplitview", 101) + open("pmts_task_mp_history") + command("tasksplitview", 101))
            .has("list pmts_task_mp_history rows", "show pmts_task_subsection Modal {} pk=101");
    }

    @Test
    void crosslineLinksTwoTasks() {
        // An SF link from 101 to 102 sets 101's successor 102 with taskrelationtwo and 102's
        // predecessor 101 with taskrelation, saves both in one call and refreshes the gantt.
        run("", GANTT + "{ \"custom\": \"ganttctl\", \"event\": \"command\", \"args\": { \"command\": \"crossline\", \"objId\": \"101\", "
            + "\"eArgs\": { \"from\": \"101\", \"to\": \"102\", \"relation\": \"SF\" } } }, { \"print\": \"store pmts_task\" }")
            .contains("save pmts_task [101, 102]", "control ganttctl {\"action\":\"gtRefreshGanttData\"", "pmts_task {\"id\":101,",
            "\"postpositiontask\":102,\"taskrelationtwo\":\"SF\"", "pmts_task {\"id\":102,", "\"prepositiontask\":101,\"taskrelation\":\"SF\"");
    }
}
