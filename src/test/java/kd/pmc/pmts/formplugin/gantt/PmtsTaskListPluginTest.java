/*
 * Checks the plain task list: live tasks come newest modifytime first and leave out the version
 * copy 401. A versionId param limits the list to that version's task, shown as T1 without its &302
 * suffix.
 */
package kd.pmc.pmts.formplugin.gantt;

import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.PmtsGanttVersionPluginsTest.VERSIONS;

import org.junit.jupiter.api.Test;

class PmtsTaskListPluginTest {
    /**
     * 103 gets a later modify time than 102, so 103 lists first.
     */
    private static final String TIMES = """
        "pmts_task": [ {"id": 102, "number": "T2", "projectnum": 1, "modifytime": "2024-03-02"},
                       {"id": 103, "number": "M1", "projectnum": 1, "modifytime": "2024-03-09"} ],""";

    @Test
    void liveTasksShowNewestFirstWithProjectNames() {
        run(VERSIONS + TIMES, "{ \"list\": \"pmts_task\" }")
            .has("filter projectnum.number items [1:锅炉检修, 2:汽机检修]", "list pmts_task rows [103, 102, 101, 104, 201]");
    }

    @Test
    void aVersionShowsItsTasksWithoutTheVersionSuffix() {
        run(VERSIONS, "{ \"list\": \"pmts_task\", \"params\": { \"versionId\": \"302\" } }, { \"print\": \"list\" }")
            .has("list pmts_task rows [401]", "pmts_task {\"id\":401,\"number\":\"T1\",\"name\":\"拆卸\"");
    }
}
