package kd.pmc.pmts.formplugin.gantt;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Scenario;

/** Projects, WBS, tasks and the gantt datasource the gantt tests share; project 1 is chosen in the filter. */
public final class GanttData {
    /**
     * These are bare entity lists without braces so that run() can merge extra rows in. 101 is
     * audited (C) and 104 is not (B). 102 sits under W1.1, the child of W1. Milestone 103 has no
     * WBS and no dates.
     */
    public static final String DATA = """
        "pmpd_project": [ {"id": 1, "number": "P1", "name": "锅炉检修"}, {"id": 2, "number": "P2", "name": "汽机检修"} ],
        "pmts_wbs": [ {"id": 11, "number": "W1", "name": "锅炉本体", "projectnum": 1, "checkproduct": true},
                      {"id": 12, "number": "W1.1", "name": "汽包", "projectnum": 1, "parent": 11} ],
        "pmts_task": [ {"id": 101, "number": "T1", "name": "拆卸", "projectnum": 1, "wbs": 11, "status": "C", "plantime": 5,
                        "planstartdate": "2024-03-01", "planenddate": "2024-03-05"},
                       {"id": 102, "number": "T2", "name": "检查", "projectnum": 1, "wbs": 12, "plantime": 3,
                        "planstartdate": "2024-03-06", "planenddate": "2024-03-08"},
                       {"id": 103, "number": "M1", "name": "完工", "projectnum": 1, "scheduletype": "3"},
                       {"id": 104, "number": "T3", "name": "清灰", "projectnum": 1, "wbs": 11, "status": "B"},
                       {"id": 201, "number": "X1", "name": "盘车", "projectnum": 2}],
        "bos_entityobject": [ {"id": 801, "number": "pmts_task"}, {"id": 802, "number": "pmts_wbs"}, {"id": 803, "number": "pmpd_project"} ],
        "mpdm_gantt_datasource": [ {"id": 850, "entityselect": [ {"entity": 801, "entityrelation": [
            {"rentityflag": "pmts_wbs", "rentity": 802, "ruplevelentity": 803},
            {"rentityflag": "pmts_task", "rentity": 801, "ruplevelentity": 802} ]} ]} ]""";

    private GanttData() {
    }

    /** Runs the steps on the shared data and the extra rows (entity lists, each followed by a comma). */
    public static Scenario run(String extraData, String steps) {
        return run("", extraData, steps);
    }

    /** The same, with other keys of the scenario first (each followed by a comma); extra rows of an entity come
     * after (and replace) the shared ones. */
    public static Scenario run(String head, String extraData, String steps) {
        // OrderedField keeps rows and keys in written order, which the expected row lists and
        // printed JSON depend on.
        JSONObject data = JSON.parseObject("{" + DATA + "}", Feature.OrderedField);
        // The trailing comma callers leave after the last list is cut so that "{...}" parses.
        JSONObject.parseObject("{" + extraData.replaceAll(",\\s*$", "") + "}", Feature.OrderedField).forEach((entity, rows) -> {
            // Extra rows of an entity are appended after the shared ones in the same array. An
            // entity not in DATA gets a new list.
            JSONArray all = data.containsKey(entity) ? data.getJSONArray(entity) : new JSONArray();
            all.addAll((JSONArray) rows);
            data.put(entity, all);
        });
        // head is pasted in front of "data", so it must end with a comma.
        return Scenario.run("{ " + head + "\"data\": " + data.toJSONString() + ", \"steps\": [" + steps + "] }");
    }

    /** The steps that open a gantt list form and filter it on project 1. */
    public static String open(String form) {
        // Every step helper ends with a comma so steps can be concatenated. The caller's last step
        // has none.
        return "{ \"list\": \"" + form + "\" }, { \"filter\": \"projectnum.id\", \"value\": 1 }, ";
    }

    /** The gantt control gets these rows selected. */
    public static String select(Object... objIds) {
        // List.toString prints numbers as "[101, 102]", which is a valid JSON array.
        return "{ \"custom\": \"ganttctl\", \"event\": \"selectRows\", \"args\": " + List.of(objIds) + " }, ";
    }
}
