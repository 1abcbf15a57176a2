/*
 * Scripts the relation dialog end to end: DATA opens the gantt task list on project 1, selects T2,
 * runs positionedit and steps into the child dialog. Each test then appends its own steps and
 * matches the output lines. The fixture links T1 to T2 (SS, delay 2), T2 to T4 and T3 to T4, so T2
 * sits between T1 and T4 in gantt order.
 */
package kd.pmc.pmts.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** The predecessor and successor dialog of a gantt task (ResetRelationPlugin), opened by the list's position edit;
 * its save runs the task save, which refuses circular relations (TaskSaveOp). Task ids are as long as real ones. */
class ResetRelationPluginTest {
    /**
     * The JSON ends inside the steps array after a comma, so each test must append its steps plus
     * the closing bracket and brace before it parses. X1, in project 2, is the task the pickers
     * must leave out.
     */
    private static final String DATA = """
        { "data": { "pmpd_project": [ {"id": 1, "number": "P1", "isrelease": true}, {"id": 2, "number": "P2"} ],
            "pmts_wbs": [ {"id": 11, "number": "W1", "projectnum": 1} ],
            "pmts_task": [ {"id": 3000000001, "number": "T1", "projectnum": 1, "wbs": 11,
                            "postpositiontaskentry": [ {"postpositiontask": 3000000002}, {"postpositiontask": 3000000003} ]},
                           {"id": 3000000002, "number": "T2", "projectnum": 1, "wbs": 11,
                            "prepositiontaskentry": [ {"prepositiontask": 3000000001, "taskrelation": "SS", "predelayed": 2} ],
                            "postpositiontaskentry": [ {"postpositiontask": 3000000004} ]},
                           {"id": 3000000003, "number": "T3", "projectnum": 1, "wbs": 11,
                            "postpositiontaskentry": [ {"postpositiontask": 3000000004} ]},
                           {"id": 3000000004, "number": "T4", "projectnum": 1, "wbs": 11},
                           {"id": 3000000009, "number": "X1", "projectnum": 2} ],
            "bos_entityobject": [ {"id": 801, "number": "pmts_task"}, {"id": 802, "number": "pmts_wbs"}, {"id": 803, "number": "pmpd_project"} ],
            "mpdm_gantt_datasource": [ {"id": 850, "entityselect": [ {"entity": 801, "entityrelation": [
                {"rentityflag": "pmts_wbs", "rentity": 802, "ruplevelentity": 803},
                {"rentityflag": "pmts_task", "rentity": 801, "ruplevelentity": 802} ]} ]} ] },
          "steps": [ { "list": "pmts_task_gantt" }, { "filter": "projectnum.id", "value": 1 },
                     { "custom": "ganttctl", "event": "selectRows", "args": ["3000000002"] }, { "op": "positionedit" },
                     { "child": true }, """;

    @Test
    void theTaskRelationsLoadAndThePickerOffersTheProjectTasksNotYetUsed() {
        // The printed successor row has FS and delay 0, values the fixture never set. Row 0's
        // picker offers T1 and T3 and drops T2 itself, the successor T4 and X1. After newpre adds
        // row 1, T1 is already taken by row 0, so only T3 remains.
        Scenario.run(DATA + """
            { "print": "model" }, { "f7": "prepositiontask", "row": 0 }, { "op": "newpre" }, { "f7": "prepositiontask", "row": 1 } ] }""")
            .has("show pmts_resetrelation Modal {\"taskId\":3000000002}", "visible previoustask,nexttask true",
                "visible nexttaskbak,previoustaskbak false",
                "model {\"id\":0,\"task\":3000000002,\"colindex\":1,\"prepositiontaskentry\":[{\"id\":10000000009,\"seq\":1,\"prepositiontask\":3000000001,"
                + "\"taskrelation\":\"SS\",\"predelayed\":2}],\"postpositiontaskentry\":[{\"id\":10000000010,\"seq\":1,\"postpositiontask\":3000000004,"
                + "\"taskrelationtwo\":\"FS\",\"postdelayed\":0}]}",
                "f7 prepositiontask pmts_task rows [3000000001, 3000000003]", "f7 prepositiontask pmts_task rows [3000000003]");
    }

    @Test
    void previousAndNextFollowTheGanttTaskOrder() {
        // Previous from T2 reaches T1, the first task, which hides previoustask and shows its bak
        // button; a second previous stays on T1. Four nexts then reach T4, the last task, where
        // the button pair flips the other way.
        Scenario.run(DATA + """
            { "click": "previoustask" }, { "click": "previoustask" }, { "print": "value task" }, { "click": "nexttask" },
            { "click": "nexttask" }, { "click": "nexttask" }, { "click": "nexttask" }, { "print": "value task" } ] }""")
            .has("visible previoustask,nexttaskbak false", "visible nexttask,previoustaskbak true", "value task 3000000001",
                "visible previoustask,nexttaskbak true", "visible nexttask,previoustaskbak false", "value task 3000000004");
    }

    @Test
    void saveWritesBothEntriesBackUnlessTheyMakeACircle() {
        // A successor T1 closes the circle T2->T1->T2, and ok shows that path as an error. With T3
        // instead, ok saves T2, reports success and stores project 1 with isrelease false. The
        // stored T2 keeps its SS predecessor and both successors.
        Scenario.run(DATA + """
            { "op": "newpost" }, { "set": "postpositiontask", "value": 3000000001, "row": 1 }, { "click": "btnok" },
            { "set": "postpositiontask", "value": 3000000003, "row": 1 }, { "click": "btnok" }, { "close": true },
            { "print": "store pmts_task" }, { "print": "store pmpd_project" } ] }""")
            .has("error 存在循环引用，引用路径为：T2->T1->T2", "save pmts_task [3000000002]", "success 保存成功", "save pmpd_project [1]",
                "close pmts_resetrelation", "list pmts_task_gantt rows")
            .contains("{\"id\":3000000002,\"number\":\"T2\"", "\"prepositiontask\":3000000001,\"taskrelation\":\"SS\",\"predelayed\":2",
                "\"postpositiontask\":3000000004", "\"postpositiontask\":3000000003", "{\"id\":1,\"number\":\"P1\",\"isrelease\":false");
    }
}
