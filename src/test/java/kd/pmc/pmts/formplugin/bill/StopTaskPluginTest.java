/*
 * Stops tasks from the gantt list: stoptask opens the reason dialog, and its ok returns an
 * operation result that the list reports. T1 (101) has status C and passes; T3 (104) has status B
 * and is refused as not audited.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmts.formplugin.gantt.GanttData.open;
import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.GanttData.select;

import org.junit.jupiter.api.Test;

/** Stopping tasks from the gantt task list: the reason dialog (StopTaskPlugin) and the list's StopReason callback. */
class StopTaskPluginTest {
    /**
     * Clicks stop and moves the following steps into the dialog it opens.
     */
    private static final String STOP = "{ \"item\": \"stoptask\" }, { \"child\": true }, ";

    @Test
    void theReasonIsRequiredAndTheAuditedTasksStopWithReasonAndTimeThenRestart() {
        // An ok without a reason shows the required message. With a reason and a date, ok stores
        // 101 stopped at midnight of that date, returns 101 and closes, and the list reports
        // success. Restart then clears isstop.
        run("", open("pmts_task_gantt") + select(101) + STOP + "{ \"click\": \"btnok\" }, { \"set\": \"opinion\", \"value\": \"缺料\" }, "
            + "{ \"set\": \"handletime\", \"value\": \"2024-03-02\" }, { \"click\": \"btnok\" }, { \"print\": \"store pmts_task\" }, "
            + select(101) + "{ \"item\": \"restarttask\" }, { \"print\": \"store pmts_task\" }")
            .has("show pmts_stoptask Modal {\"opresult\":{\"allErrorInfo\":[],\"success\":true,\"successPkIds\":[101]}}",
                "message 停工原因不能为空。", "save pmts_task [101]", "return {\"allErrorInfo\":[],\"success\":true,\"successPkIds\":[101]}",
                "close pmts_stoptask", "success 停工操作成功", "list pmts_task_gantt rows", "save pmts_task [101]", "result ok")
            .contains("{\"id\":101,\"isstop\":true,\"stopreason\":\"缺料\",\"stoptime\":\"2024-03-02 00:00:00\"",
                "{\"id\":101,\"isstop\":false");
    }

    @Test
    void tasksNotAuditedAreRefusedAndReported() {
        // 104 alone fails before any dialog opens. With 101 and 104 the dialog opens, yet its
        // returned result still names T3 and no success message shows.
        run("", open("pmts_task_gantt") + select(104) + "{ \"item\": \"stoptask\" }, " + select(101, 104) + STOP
            + "{ \"set\": \"opinion\", \"value\": \"缺料\" }, { \"click\": \"btnok\" }")
            .has("result fail 任务T3需审核后方可停工。", "show pmts_stoptask", "close pmts_stoptask", "result ok 任务T3需审核后方可停工。")
            .lacks("success");
    }

    @Test
    void aTaskDeletedWhileTheDialogIsOpenIsNotReportedStopped() {
        // Deleting 101 from the list while the dialog waits leaves successPkIds empty, so the list
        // shows the unrecognised-operation message instead of success.
        run("", open("pmts_task_gantt") + select(101) + STOP + "{ \"set\": \"opinion\", \"value\": \"缺料\" }, { \"parent\": true }, "
            + select(101) + "{ \"click\": \"tbldel\" }, { \"confirm\": \"Yes\" }, { \"child\": true }, { \"click\": \"btnok\" }")
            .has("delete pmts_task [101]", "return {\"allErrorInfo\":[],\"success\":true,\"successPkIds\":[]}", "close pmts_stoptask",
                "message 无法识别用户的操作。").lacks("success 停工操作成功");
    }

    @Test
    void cancelGivesBackNoTasks() {
        // Cancel returns that same empty result.
        run("", open("pmts_task_gantt") + select(101) + STOP + "{ \"click\": \"btncancel\" }, { \"close\": true }")
            .has("return {\"allErrorInfo\":[],\"success\":true,\"successPkIds\":[]}", "close pmts_stoptask", "message 无法识别用户的操作。");
    }
}
