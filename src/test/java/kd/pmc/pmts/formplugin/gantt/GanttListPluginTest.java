/*
 * Runs the gantt list forms on GanttData's shared rows, each opened filtered to project 1. Tests
 * drive toolbar items and gantt control events and match the output lines. menus pulls the
 * control's init line so the context menus of the form variants can be compared.
 */
package kd.pmc.pmts.formplugin.gantt;

import static kd.pmc.pmts.formplugin.gantt.GanttData.open;
import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.GanttData.select;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class GanttListPluginTest {
    /**
     * Returns the first output line holding gtInitGantt, which carries the menus and display
     * flags; orElseThrow fails the test when no such line was sent.
     */
    private static String menus(Scenario s) {
        return s.lines().stream().filter(l -> l.contains("gtInitGantt")).findFirst().orElseThrow();
    }

    @Test
    void eachFormGetsItsMenusAndToolbar() {
        // The task gantt hides the version type and milestone read buttons. Its init line carries
        // the border and weekend flags and the relation delete, WBS copy and task split menus, but
        // no split view.
        Scenario gantt = run("", open("pmts_task_gantt")).has("visible tblversiontype false", "visible readmilepost false");
        String m = menus(gantt);
        assertTrue(m.contains("\"isTaskBorderShow\":true") && m.contains("\"weekedBgShow\":true"));
        assertTrue(m.contains("crosslinedelete:删除关系") && m.contains("copywbs:复制") && m.contains("taskSplit:任务拆分"));
        assertFalse(m.contains("tasksplitview"));
        // The master plan leaves readmilepost alone and drops relation delete; the release form
        // drops all three editing menus.
        Scenario master = run("", open("pmts_task_masterplan")).lacks("visible readmilepost");
        assertFalse(menus(master).contains("crosslinedelete"));
        String release = menus(run("", open("pmts_task_mplan_release")));
        assertFalse(release.contains("crosslinedelete") || release.contains("copywbs") || release.contains("taskSplit"));
        // History hides lineisshow, tbldel and tbllog, and offers split view without copy.
        Scenario history = run("", open("pmts_task_mp_history")).has("visible lineisshow,tbldel,tbllog false");
        assertTrue(menus(history).contains("tasksplitview:任务拆分查看") && !menus(history).contains("copywbs"));
    }

    @Test
    void selectAllThenCancelAllTasks() {
        // Select all sends the four project-1 tasks, each prefixed with its entity number, in the
        // order 101, 102, 104, 103; cancel all sends an empty array.
        run("", open("pmts_task_gantt") + """
            { "item": "selectall" }, { "item": "cancelall" }""")
            .has("control ganttctl {\"action\":\"gtRefreshSelectNodesArea\",\"success\":true,\"ganttType\":\"pageData\","
                + "\"selectedArr\":[\"pmts_task_101\",\"pmts_task_102\",\"pmts_task_104\",\"pmts_task_103\"]}",
                "control ganttctl {\"action\":\"gtRefreshSelectNodesArea\",\"success\":true,\"ganttType\":\"pageData\",\"selectedArr\":[]}");
    }

    @Test
    void selectAndCancelTheTasksRightUnderChosenWbs() {
        // The WBS picker is scoped to project 1 with createorg 100. Choosing W1.1 selects only
        // 102. After select all, cancel group on W1 drops 101 and 104 but keeps 102, which is
        // under W1.1, and 103, which has no WBS. Only tasks directly under a WBS count.
        run("", open("pmts_task_gantt") + """
            { "item": "selectgroup" }, { "child": true }, { "select": [12] }, { "op": "returndata" },
            { "item": "selectall" }, { "item": "cancelgroup" }, { "child": true }, { "select": [11] }, { "op": "returndata" }""")
            .has("show bos_list:pmts_wbs Modal {\"createorg\":100,\"projectid\":1}", "list pmts_wbs rows [11, 12]",
                "control ganttctl {\"action\":\"gtRefreshSelectNodesArea\",\"success\":true,\"ganttType\":\"pageData\",\"selectedArr\":[\"pmts_task_102\"]}",
                "control ganttctl {\"action\":\"gtRefreshSelectNodesArea\",\"success\":true,\"ganttType\":\"pageData\","
                + "\"selectedArr\":[\"pmts_task_102\",\"pmts_task_103\"]}");
    }

    private static final String RULES = """
        "botp_crrule": [ {"id": "r1", "name": "生成生产清单", "sourceentitynumber": "pmts_task", "targetentitynumber": "pmts_production_list", "enabled": true},
                         {"id": "r2", "name": "停用", "sourceentitynumber": "pmts_task", "targetentitynumber": "pmts_production_list", "enabled": false},
                         {"id": "r3", "name": "生成需求清单", "sourceentitynumber": "pmts_task", "targetentitynumber": "pmts_demand_list", "enabled": true} ],
        """;

    @Test
    void pushOpensTheConversionWithTheEnabledRulesToTheList() {
        Scenario s = run(RULES, open("pmts_task_gantt") + select(101) + "{ \"item\": \"toproductlist\" }");
        // opparam holds JSON as a string, hence the escaped quotes. Only r1, the enabled
        // production-list rule, is named; the next check finds neither the disabled r2 nor the
        // demand-list r3 on any line.
        s.contains("show botp_convertop Modal {\"opparam\":", "\\\"entityNumber\\\":\\\"pmts_production_list\\\",\\\"rules\\\":[{\\\"ruleId\\\":\\\"r1\\\"",
            "\\\"primaryKeyValue\\\":101", "caption 下推");
        assertFalse(s.lines().stream().anyMatch(l -> l.contains("\\\"r2\\\"") || l.contains("\\\"r3\\\"")));
    }

    @Test
    void pushNeedsTheRightOneAuditedTaskOfAnEnabledWbs() {
        String push = "{ \"item\": \"toproductlist\" }, ";
        // The three-argument run puts the deny list ahead of the data, and denying that permission
        // id blocks the push.
        run("\"deny\": [\"4730fc9f000002ae\"], ", RULES, open("pmts_task_gantt") + select(101) + push)
            .has("error 无项目任务清单\"下推\"权限。");
        // Each step meets its own tip: two tasks, and a WBS alone, both need one task; W1 has no
        // demand list; 103 has no WBS; 104 is not audited; W1.1 has no task plan document. No
        // dialog opens.
        run(RULES, open("pmts_task_gantt") + select(101, 102) + push + select(11) + push + select(101) + "{ \"item\": \"todemandlist\" }, "
            + select(103) + push + select(104) + push + select(102) + "{ \"item\": \"toregisitdoclist\" }")
            .has("tip 请选择一行任务进行操作。", "tip 请选择一行任务进行操作。", "tip WBS未启用项目需求清单，无法下推项目需求清单。",
                "tip 当前任务不支持关联生成，请维护WBS信息。", "tip 任务需审核后方可下推项目生产清单。", "tip 当前WBS未启用任务计划文档")
            .lacks("show");
    }

    @Test
    void newTaskOpensUnderTheOneChosenWbsAndRefreshes() {
        // With W1 alone, new opens pmts_task with wbs 11 passed as a string. Returning 105 closes
        // it, reloads the list and refreshes the gantt. A WBS with a task, or two WBS, get the
        // choose-one tip instead.
        run("", open("pmts_task_gantt") + select(11) + "{ \"item\": \"tblnew\" }, { \"child\": true }, { \"return\": {\"id\": 105} }, "
            + select(11, 101) + "{ \"item\": \"tblnew\" }, " + select(11, 12) + "{ \"item\": \"tblnew\" }")
            .has("show pmts_task MainNewTabPage {\"wbs\":\"11\"}", "close pmts_task", "list pmts_task_gantt rows", "op refresh after ok",
                "control ganttctl {\"action\":\"gtRefreshGanttData\"", "tip 请选择一个项目或WBS创建任务。", "tip 请选择一个项目或WBS创建任务。");
    }

    @Test
    void milestonesAreReadOnceFromTheTemplateOfTheResourcePlan() {
        String plan = """
            "pmpd_resourceplan": [ {"id": 600, "billstatus": "C", "pulishstatus": "1", "plantpl": 610, "entry_project": [ {"projcet": 1} ]},
                                   {"id": 601, "billstatus": "A", "pulishstatus": "1", "plantpl": 611, "entry_project": [ {"projcet": 2} ]} ],
            "pmpd_plantpl": [ {"id": 610, "milestoneentry": [ {"number": "M1", "name": "完工"}, {"number": "M2", "name": "开工"} ]} ],
            """;
        String read = "{ \"item\": \"readmilepost\" }, ";
        // Audited plan 600 ties project 1 to template 610; project 2's plan 601 has status A and a
        // template with no row. The first read saves only M2, as task 10000000008 with status A
        // and scheduletype 3, while M1 is already task 103. A second read on project 1 gets the
        // already-read tip, and project 2 gets the no-template tip.
        run(plan, open("pmts_task_masterplan") + read + "{ \"print\": \"store pmts_task\" }, " + read
            + "{ \"filter\": \"projectnum.id\", \"value\": 2 }, " + read)
            .has("save pmts_task [10000000008]", "success 读取里程碑成功。", "op refresh after ok",
                "pmts_task {\"id\":10000000008,\"number\":\"M2\",\"name\":\"开工\",\"status\":\"A\",\"projectnum\":1,\"initid\":0,\"scheduletype\":\"3\"",
                "tip 已读取检修主资源计划引用的计划模板。", "tip 检修主资源计划未引用计划模板，无法读取计划。");
    }

    @Test
    void showHideFlipsTheBarsOfTheChosenTasks() {
        // Nothing selected gives a tip, and each toggle of 101 saves it. The bars payload leads
        // with 101's dates, then with 102 while 101 is hidden, then with 101 again.
        Scenario s = run("", open("pmts_task_gantt") + "{ \"item\": \"showhidecross\" }, " + select(101) + "{ \"item\": \"showhidecross\" }, "
            + select(101) + "{ \"item\": \"showhidecross\" }")
            .has("tip 请选择要显示/隐藏的任务。", "save pmts_task [101]", "save pmts_task [101]");
        s.contains("\"bars\":{\"101\":\"2024-03-01~2024-03-05\"", "save pmts_task [101]", "\"bars\":{\"102\"",
            "save pmts_task [101]", "\"bars\":{\"101\"");
    }

    private static final String LINK = "{ \"custom\": \"ganttctl\", \"event\": \"drawLinks\", \"args\": [ {\"from\": 101, \"to\": 102} ] }, "
        + "{ \"op\": \"positionconnect\" }, ";

    @Test
    void linkingWritesTheChosenRelationOnBothTasks() {
        // SS saves both tasks and refreshes the gantt. The FS run below stores a successor row for
        // 102 on 101 and a predecessor row for 101 on 102.
        run("", open("pmts_task_gantt") + select(101, 102) + LINK + "{ \"child\": true }, { \"return\": \"SS\" }, "
            + "{ \"print\": \"store pmts_task\" }")
            .has("show pmts_select_relation Modal {}", "save pmts_task [101, 102]", "success 横道连接成功", "control ganttctl",
                "pmts_task {\"id\":101,", "pmts_task {\"id\":102,");
        Scenario s = run("", open("pmts_task_gantt") + select(101, 102) + LINK + "{ \"child\": true }, { \"return\": \"FS\" }, "
            + "{ \"print\": \"store pmts_task\" }");
        s.contains("\"postpositiontaskentry\":[{\"id\":", "\"postpositiontask\":102,\"taskrelationtwo\":\"FS\"",
            "\"prepositiontaskentry\":[{\"id\":", "\"prepositiontask\":101,\"taskrelation\":\"FS\"");
    }

    @Test
    void linkingNeedsTwoTasksWithBarsAndASchemeThatLinks() {
        // The form's default scheme has islink false. A WBS with a task, one task alone, and 101
        // with the undated 103 each get their own tip. Only 101 with 102 reaches the scheme check,
        // whose tip names the scheme.
        run("\"mpdm_gantt_viewscheme\": [ {\"id\": 1, \"name\": \"紧凑\", \"billformid\": \"pmts_task_gantt\", \"isdefault\": true,"
            + " \"islink\": false} ], ", open("pmts_task_gantt") + select(11, 101) + LINK + select(101) + LINK + select(101, 103) + LINK
            + select(101, 102) + LINK)
            .has("tip 请选择要连线的任务。", "tip 请选择至少两行任务进行连线操作。", "tip 请重新选择任务，选中的任务中没有横道。",
                "tip 请在紧凑样式方案的横道设置中开启连线功能。")
            .lacks("show");
    }

    @Test
    void filterCaptionsAndDefaultsComeFromTheParameters() {
        // The params set the trade filter's caption and default, and the project filter's default
        // with both projects as items. No task is in project 5000000001, so the list has no rows.
        run("", "{ \"list\": \"pmts_task_masterplan\", \"params\": { \"profession\": 5000000000, \"project\": 5000000001 } }")
            .has("filter trade.name caption 行业 default [5000000000]", "filter projectnum.name default [5000000001] items [1:锅炉检修, 2:汽机检修]",
                "list pmts_task_masterplan rows []");
    }

    @Test
    void choosingTheProjectClearsTheDateFilter() {
        // Choosing a project searches on projectnum.id alone, dropping the date filter, and lists
        // project 2's 201.
        run("", "{ \"list\": \"pmts_task_gantt\" }, { \"filter\": \"planstartdate\", \"value\": \"2024-03-01\" }, "
            + "{ \"filter\": \"projectnum.id\", \"value\": 2 }")
            .has("search {\"planstartdate\":[\"2024-03-01\"]}", "search {\"projectnum.id\":[\"2\"]}", "list pmts_task_gantt rows [201]");
    }
}
