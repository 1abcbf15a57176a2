/*
 * Tests for the toolbar and menu operations of the task list shown on the project gantt. GANTT
 * opens the list under pageId "gantt" and filters project 1, and REFRESH is the entry logged when
 * the list rows reload. That entry is checked after every change, often with the exact ids left.
 * Selections are made again before each state operation, because a refresh clears them. The
 * follow-up forms are closed through their child page, and each close is expected to reload the
 * list.
 */
package kd.pmc.pmts.formplugin.list;

import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.GanttData.select;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The task list on the project gantt (WorkTaskList) with the operations of TaskInvokeOperationHelper. */
class WorkTaskListTest {
    /**
     * The pageId "gantt" is what the progress scale and WBS insert forms later receive as
     * ganttPageId.
     */
    private static final String GANTT = "{ \"list\": \"pmts_task_gantt\", \"pageId\": \"gantt\" }, "
        + "{ \"filter\": \"projectnum.id\", \"value\": 1 }, ";
    /**
     * Prefix of the reload entry; appending " [ids]" checks exactly which rows the list then
     * holds.
     */
    private static final String REFRESH = "list pmts_task_gantt rows";

    @Test
    void theListKeepsOnlyTheProjectFilterOfThePanel() {
        // The search carries the planstartdate filter next to the project filter, while the row
        // list still holds all four tasks, 101 to 104.
        run("", GANTT + "{ \"filter\": \"planstartdate\", \"value\": \"2024-03-01\" }")
            .has("search {\"projectnum.id\":[\"1\"],\"planstartdate\":[\"2024-03-01\"]}", REFRESH + " [101, 102, 103, 104]");
    }

    @Test
    void deleteAsksFirstThenDeletesTheSelectedTasks() {
        // Delete with no selection gives the tip. With 101 and 102 selected, the confirm counts 2
        // tasks; No changes nothing, and Yes deletes both and leaves 103 and 104.
        run("", GANTT + "{ \"click\": \"tbldel\" }, " + select(101, 102) + "{ \"click\": \"tbldel\" }, { \"confirm\": \"No\" }, "
            + "{ \"click\": \"tbldel\" }, { \"confirm\": \"Yes\" }")
            .has("tip 请选择任务。", "confirm selfdelete 确认删除选中的2个任务？", "confirm selfdelete", "delete pmts_task [101, 102]",
                "result ok", REFRESH + " [103, 104]");
    }

    @Test
    void stateOperationsRunOnTheSelectedTasks() {
        // Audit with 11, 102 and 104 selected saves only 102 and 104, since 11 is a WBS row, not a
        // task. The four forward operations run on 101 and 105 and the four reverse ones on 101
        // alone. So 101 ends with isstart, isrelease and isconfirm false, and 105 with
        // finishpercent 100 and all three true. The workbench then counts one completed task.
        run("\"user\": 1,", "\"bos_user\": [ {\"id\": 1} ], \"pmts_task\": [ {\"id\": 105, \"number\": \"T5\", \"projectnum\": 1, "
            + "\"responsperson\": 1} ],", GANTT + "{ \"item\": \"audit\" }, " + select(11, 102, 104) + "{ \"item\": \"audit\" }, "
            + each(select(101, 105), "start", "done", "release", "confirm") + each(select(101), "unstart", "undone", "unrelease", "unconfirm")
            + "{ \"print\": \"store pmts_task\" }, { \"open\": \"pmpd_mytodo_workbench\" }")
            .has("tip 请选择任务。", "save pmts_task [102, 104]", "result ok", REFRESH, "save pmts_task [101, 105]", "result ok", REFRESH,
                "save pmts_task [101]", "metadata task_completed {\"bc\":\"#ffffff\",\"fc\":\"#666666\",\"text\":{\"zh_CN\":\"已完成 (1)\"}}")
            .contains("{\"id\":101,\"number\":\"T1\",\"status\":\"C\",\"finishpercent\":0,\"isstart\":false,\"isrelease\":false,"
                + "\"isconfirm\":false", "{\"id\":102,\"number\":\"T2\",\"status\":\"C\"", "{\"id\":104,\"number\":\"T3\",\"status\":\"C\"",
                "{\"id\":105,\"finishpercent\":100,\"isstart\":true,\"isrelease\":true,\"isconfirm\":true");
    }

    /** Each operation on the rows selected anew (a refresh clears the gantt's selection). */
    private static String each(String select, String... ops) {
        // For example, each(select(101), "start", "done") yields the 101 selection, then start,
        // then the 101 selection again, then done.
        return Stream.of(ops).map(op -> select + "{ \"item\": \"" + op + "\" }, ").collect(Collectors.joining());
    }

    @Test
    void followUpsOpenTheirFormsAndTheirCloseRefreshesTheList() {
        // Switches to the open dialog and closes it, which should reload the list.
        String close = "{ \"child\": true }, { \"close\": true }, ";
        // With 101 and 102 selected, positionedit ends with the one-row tip, while personresource
        // passes both ids. Documentedit takes task 101, taskschedule takes WBS 11 as wbsId,
        // calsetting takes nothing, and the progress scale takes the list's pageId. Every close is
        // followed by a list reload.
        run("", GANTT + select(101, 102) + "{ \"op\": \"positionedit\" }, { \"op\": \"personresource\" }, " + close + select(101)
            + "{ \"op\": \"documentedit\" }, " + close + select(11) + "{ \"op\": \"taskschedule\" }, " + close
            + "{ \"op\": \"calsetting\" }, " + close + "{ \"item\": \"bar_progresscale\" }, " + close)
            .has("op positionedit after ok", "tip 请选择一行任务进行操作。", "show pmts_hsrsallocation Modal {\"taskIds\":[101,102]}",
                "close pmts_hsrsallocation", REFRESH, "show pmts_taskdocument Modal {\"taskId\":101}", "close", REFRESH,
                "show pmts_taskschedule Modal {\"wbsId\":11}", "close", REFRESH, "show pmts_calsyssetting Modal {}",
                "close pmts_calsyssetting", "show pmts_progressscale Modal {\"ganttPageId\":\"gantt\"}", "close", REFRESH);
    }

    @Test
    void copyNumbersTheCopiesByTheRuleWithoutTheirRelations() {
        // Code rule R1 (prefix "T-", length 3) numbers the copy of 105 as T-001. The copy gets id
        // 10000000005 and status A, and its predecessor and successor entries are empty although
        // 105 had predecessor 101.
        run("\"bos_coderule\": [ {\"id\": \"R1\", \"bizobject\": \"pmts_task\", \"prefix\": \"T-\", \"length\": 3} ], "
            + "\"pmts_task\": [ {\"id\": 105, \"number\": \"T5\", \"projectnum\": 1, \"wbs\": 11, \"status\": \"C\", "
            + "\"prepositiontaskentry\": [ {\"prepositiontask\": 101} ]} ],",
            GANTT + select(105) + "{ \"op\": \"tblcopy\" }, { \"print\": \"store pmts_task\" }")
            .has("save pmts_task [10000000005]", "success 复制成功。", REFRESH + " [101, 102, 103, 104, 105, 10000000005]")
            .contains("{\"id\":10000000005,\"number\":\"T-001\",\"status\":\"A\",\"projectnum\":1,\"wbs\":11,"
                + "\"prepositiontaskentry\":[],\"postpositiontaskentry\":[]");
    }

    @Test
    void quickDefineAddsAWbsToTheFilteredProjectAndTheGanttRefreshesAfterItsSave() {
        // Fastdefined before the project filter gives the choose-project tip. After the filter it
        // opens the WBS insert for project 1, and closing it unchanged goes through
        // checkdatachange. A second open saved with number W3 stores 10000000004 in project 1 with
        // org 100, and closing it reloads the list.
        run("\"bos_org\": [ {\"id\": 100} ],", "{ \"list\": \"pmts_task_gantt\", \"pageId\": \"gantt\" }, { \"item\": \"fastdefined\" }, "
            + "{ \"filter\": \"projectnum.id\", \"value\": 1 }, { \"item\": \"fastdefined\" }, { \"child\": true }, { \"close\": true }, "
            + "{ \"item\": \"fastdefined\" }, { \"child\": true }, { \"set\": \"number\", \"value\": \"W3\" }, { \"op\": \"save\" }, "
            + "{ \"close\": true }, { \"print\": \"store pmts_wbs\" }")
            .has("tip 请先选择项目。", "show pmts_wbs_insert Modal {\"createorg\":\"100\",\"project\":\"1\",\"ganttPageId\":\"gantt\","
                + "\"entity\":\"fastdefined\"} caption WBS", "close pmts_wbs_insert checkdatachange", "show pmts_wbs_insert",
                "save pmts_wbs_insert [10000000004]", "close pmts_wbs_insert", REFRESH)
            .contains("{\"id\":10000000004,\"number\":\"W3\",\"projectnum\":1,\"createorg\":100,\"useorg\":100");
    }
}
