/*
 * Tests for the bind-order buttons of the pmts_task_bindorder gantt of project 1. Orders are
 * chosen in the embedded order page and tasks on the gantt. Each valid click opens
 * fmm_bindorder_form with a type, the task ids and the offered order entry ids. DONE answers that
 * form with ok, which is when the success message and the refreshes are expected. Invalid choices
 * end in a tip instead of the form.
 */
package kd.pmc.pmts.formplugin.gantt;

import static kd.pmc.pmts.formplugin.gantt.GanttData.run;
import static kd.pmc.pmts.formplugin.gantt.GanttData.select;

import org.junit.jupiter.api.Test;

class TaskBindOrderPluginTest {
    /**
     * Order 500 has entries 501 (collect type A) and 502 (B). Order 510 has entry 511 (A), which
     * is already bound to task 102 through its src_entryentity row. Order 520 belongs to project
     * 2, so its entry 521 never appears in the offers for project 1.
     */
    private static final String ORDERS = """
        "sfc_mromanuftech": [ {"id": 500, "project": 1, "entryentity": [ {"id": 501, "collecttype": "A"}, {"id": 502, "collecttype": "B"} ]},
                              {"id": 510, "project": 1, "entryentity": [ {"id": 511, "collecttype": "A"} ]},
                              {"id": 520, "project": 2, "entryentity": [ {"id": 521, "collecttype": "A"} ]} ],
        "pmts_task": [ {"id": 102, "number": "T2", "name": "检查", "projectnum": 1, "wbs": 12,
                        "src_entryentity": [ {"sourcebilltype": "sfc_mromanuftech", "sourcebillid": 510, "sourcebillentryid": 511} ]} ],""";

    /** The binding gantt of project 1, with the orders chosen in its embedded order page. */
    private static String open(String orders) {
        // The order rows are selected inside the child page before the script returns to the
        // parent and filters project 1; the trailing comma lets task selections and clicks be
        // appended.
        return "{ \"list\": \"pmts_task_bindorder\" }, { \"child\": true }, { \"select\": " + orders + " }, { \"parent\": true }, "
            + "{ \"filter\": \"projectnum.id\", \"value\": 1 }, ";
    }

    /**
     * Switches to the opened bind form and returns ok:true from it, which triggers the success tip
     * and the refreshes.
     */
    private static final String DONE = "{ \"child\": true }, { \"return\": { \"ok\": true } }, ";

    @Test
    void addBindsTheChosenPlainTasksToTheChosenOrders() {
        // With 101 and 103 selected and order 500 chosen, only "101" reaches the task list, and
        // 500's entries 501 and 502 are offered. After ok, the gantt is refreshed and the order
        // page gets a refreshRows action for 500, 510 and 520. With no task selected, the second
        // add uses type add_notask and an empty task list.
        run(ORDERS, open("[500]") + select(101, 103) + "{ \"click\": \"btnaddbind\" }, " + DONE + select() + "{ \"click\": \"btnaddbind\" }")
            .has("show bos_list:sfc_mromanuftech InContainer {}",
                "show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[\"101\"],\"planType\":0,\"project\":1,\"type\":\"add_task\",\"order\":[501,502]}",
                "success 新增绑卡成功。", "control ganttctl {\"action\":\"gtRefreshGanttData\",\"success\":true,\"targetGanttType\":\"pageData\"",
                "action sendDynamicFormAction",
                "show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[],\"planType\":0,\"project\":1,\"type\":\"add_notask\"")
            .contains("action sendDynamicFormAction {\"pageId\":\"page", "\"actions\":[{\"a\":\"refreshRows\",\"rows\":[500,510,520]}]}");
    }

    @Test
    void eachBindingChecksItsTasksAndOrders() {
        // The tips come in click order: add and replace with no order chosen, then group with only
        // 101, split with 101 and 104, group with 101 and 104, which have no order, and delete
        // with nothing selected. Delete with 101 needs no order, so it opens the form with no
        // order list.
        run(ORDERS, open("[]") + "{ \"click\": \"btnaddbind\" }, " + select(101) + "{ \"click\": \"btnreplacebind\" }, { \"click\": \"btndeletebind\" }, "
            + "{ \"click\": \"btngroup\" }, " + select(101, 104) + "{ \"click\": \"btnsplit\" }, { \"click\": \"btngroup\" }, " + select()
            + "{ \"click\": \"btndeletebind\" }")
            .has("tip 请选择工单数据。", "tip 请选择工单数据。", "show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[\"101\"],\"project\":1,\"type\":\"delete\"}",
                "tip 请选择至少两行项目任务进行组合。", "tip 只能选择一行任务进行拆分绑卡。", "tip 选择的任务未关联工单。", "tip 请选择要处理的任务数据。");
        // Replace with two tasks is refused; with 101 alone it offers 501 and 502 of the chosen
        // order 500.
        run(ORDERS, open("[500]") + select(101, 104) + "{ \"click\": \"btnreplacebind\" }, " + select(101) + "{ \"click\": \"btnreplacebind\" }")
            .has("tip 替换绑卡时，只能选择一行任务数据。", "show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[\"101\"],\"project\":1,"
                + "\"type\":\"replace\",\"order\":[501,502]}");
    }

    @Test
    void autoAndCollectOfferTheUnboundOrdersOfTheProject() {
        // With no order chosen, auto offers 501 and 502: 511 is bound to task 102 and 521 is in
        // project 2. After the collection type dialog returns "A", collect offers only 501,
        // because 502 is type B and 511 is bound.
        run(ORDERS, open("[]") + "{ \"click\": \"btnautobind\" }, " + DONE + "{ \"click\": \"btncollect\" }, { \"child\": true }, { \"return\": \"A\" }, "
            + DONE)
            .has("show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"planType\":0,\"project\":1,\"type\":\"auto\",\"order\":[501,502]}",
                "success 自动绑卡成功。", "show fmm_collection_type Modal {}",
                "show fmm_bindorder_form Modal {\"collecttype\":\"A\",\"createOrg\":\"100\",\"planType\":0,\"project\":1,\"type\":\"collect\",\"order\":[501]}",
                "success 归集绑卡成功。");
    }

    @Test
    void splitAndGroupOfferTheOrdersBoundToTheTasksThenRefresh() {
        // Split on 102 offers 511, the entry bound to it; group of 101 and 102 offers 511 as well,
        // since only 102 holds a binding. Each ok ends in a refresh operation.
        run(ORDERS, open("[]") + select(102) + "{ \"click\": \"btnsplit\" }, " + DONE + select(101, 102) + "{ \"click\": \"btngroup\" }, " + DONE)
            .has("show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[\"102\"],\"planType\":0,\"project\":1,\"type\":\"split\",\"order\":[511]}",
                "success 拆分绑卡成功。", "op refresh after ok", "action sendDynamicFormAction",
                "show fmm_bindorder_form Modal {\"createOrg\":\"100\",\"task\":[\"101\",\"102\"],\"planType\":0,\"project\":1,\"type\":\"group\",\"order\":[511]}",
                "success 组合绑卡成功。", "op refresh after ok");
    }
}
