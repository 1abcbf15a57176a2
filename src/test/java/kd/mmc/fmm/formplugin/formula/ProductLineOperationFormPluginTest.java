/*
 * Tests the production-line operation form. It covers a sequence entry numbered in steps of ten
 * and the parent picker that fills parent_sequence_new. It also checks that number and line are
 * unique within the org and that sequence numbers used as parents stay fixed.
 */
package kd.mmc.fmm.formplugin.formula;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProductLineOperationFormPluginTest {
    private static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100}, {"id": 101} ],
          "mpdm_workcentre": [ {"id": 50, "number": "PL1", "createorg": 100}, {"id": 51, "number": "PL2", "createorg": 100} ],
          "mpdm_workprocedure": [ {"id": 61, "name": "Cut", "ismilestoneprocess": true, "createorg": 100}, {"id": 62, "name": "Weld", "createorg": 101} ],
          "fmm_productline_opera": [ {"id": 70, "number": "PLO-1", "status": "C", "createorg": 100, "product_line": 50} ] },
        """;

    @Test
    void stepsArePickedAsParentsThroughThePicker() {
        // Three new rows get 10, 20 and 30. Row 0 takes procedure 61 and so gets milestone true;
        // the procedure picker offers only 61, org 100's. Row 2 is marked as a step, and the
        // parent picker lists rows 1 and 2 only. OK without a selection tips, and choosing index 1
        // returns 20, which is stored on the step row. Save then creates a new record,
        // 10000000004.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_productline_opera" }, { "set": "createorg", "value": 100 },
              { "op": "newentry" }, { "set": "step_sequence_num", "value": 61, "row": 0 }, { "op": "newentry" },
              { "op": "newentry" }, { "set": "step", "value": true, "row": 2 }, { "f7": "step_sequence_num", "row": 0 },
              { "click": "parent_sequence_new" }, { "child": true }, { "click": "btnok" }, { "select": [1], "entry": "entryentity" },
              { "click": "btnok" }, { "set": "number", "value": "PLO-2" }, { "set": "product_line", "value": 51 },
              { "op": "save" }, { "print": "store fmm_productline_opera" } ] }""")
            .has("f7 step_sequence_num mpdm_workprocedure rows [61]",
                "show fmm_parent_productline Modal {\"entity\":[{\"id\":10000000001,\"seq\":1,\"step_sequence_seq\":10,"
                + "\"step_sequence_num\":61,\"parent_sequence_new\":\"\",\"step\":false,\"milestone\":true},"
                + "{\"id\":10000000002,\"seq\":2,\"step_sequence_seq\":20,\"parent_sequence_new\":\"\",\"step\":false,\"milestone\":false}]}",
                "tip 请选择一行数据。", "return 20", "close fmm_parent_productline", "save fmm_productline_opera [10000000004]",
                "fmm_productline_opera {\"id\":10000000004,\"number\":\"PLO-2\",\"name\":\"\",\"status\":\"A\",\"createorg\":100,"
                + "\"product_line\":51,\"proseq_entryentity\":[{\"id\":10000000001,\"seq\":1,\"step_sequence_seq\":10,"
                + "\"step_sequence_num\":61,\"parent_sequence_new\":\"\",\"step\":false,\"milestone\":true},"
                + "{\"id\":10000000002,\"seq\":2,\"step_sequence_seq\":20,\"parent_sequence_new\":\"\",\"step\":false,\"milestone\":false},"
                + "{\"id\":10000000003,\"seq\":3,\"step_sequence_seq\":30,\"parent_sequence_new\":\"20\",\"step\":true,\"milestone\":false}]}");
    }

    @Test
    void numberAndLineAreUniqueInTheOrg() {
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_productline_opera" }, { "set": "createorg", "value": 100 }, { "set": "number", "value": "PLO-1" },
              { "set": "product_line", "value": 50 }, { "op": "submit" }, { "set": "number", "value": "PLO-2" }, { "op": "save" } ] }""")
            .has("tip 使用组织下存在编码为PLO-1的数据，请检查。", "tip 使用组织下存在相同的“生产线”数据，请检查。", "op submit before cancel",
                "tip 使用组织下存在相同的“生产线”数据，请检查。", "op save before cancel")
            .lacks("save ");
    }

    @Test
    void referencedSequencesCannotChangeOrGo() {
        // Row 1 names 10 as its parent. Changing row 0 to 20 gives the duplicate tip and the
        // referenced tip, changing it to 15 gives the referenced tip, and deleting row 0 is
        // refused. Row 0 stays 10, while row 1 still takes procedure 61.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "fmm_productline_opera" }, { "op": "newentry" }, { "op": "newentry" },
              { "set": "parent_sequence_new", "value": "10", "row": 1 }, { "set": "step_sequence_seq", "value": 20, "row": 0 },
              { "set": "step_sequence_seq", "value": 15, "row": 0 }, { "select": [0], "entry": "proseq_entryentity" },
              { "op": "deleteentry" }, { "set": "step_sequence_num", "value": 61, "row": 1 }, { "print": "model" } ] }""")
            .has("tip “工序/阶段序号”存在重复，请检查。", "tip 工序/阶段序号“10”已经被“上一级工序号”引用的工序 /阶段不允许修改。",
                "tip 工序/阶段序号“10”已经被“上一级工序号”引用的工序 /阶段不允许修改。",
                "tip 工序/阶段序号“10”已经被“上一级工序号”引用的工序 /阶段不允许删行。", "op deleteentry before cancel",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"proseq_entryentity\":[{\"id\":10000000001,\"seq\":1,"
                + "\"step_sequence_seq\":10,\"parent_sequence_new\":\"\",\"step\":false,\"milestone\":false},{\"id\":10000000002,\"seq\":2,"
                + "\"step_sequence_seq\":20,\"step_sequence_num\":61,\"parent_sequence_new\":\"10\",\"step\":false,\"milestone\":true}]}");
    }

    @Test
    void aReferencedSequenceChangedToAnotherReferencedOneComesBackOnce() {
        // With rows 10, 20 and 30, where row 1 refers to 10 and row 2 to 20, changing row 0 to 20
        // yields the duplicate tip and the referenced tip, and all three numbers stay as they
        // were.
        Scenario.run("""
            { "steps": [ { "open": "fmm_productline_opera" }, { "op": "newentry" }, { "op": "newentry" }, { "op": "newentry" },
              { "set": "parent_sequence_new", "value": "10", "row": 1 }, { "set": "parent_sequence_new", "value": "20", "row": 2 },
              { "set": "step_sequence_seq", "value": 20, "row": 0 }, { "print": "model" } ] }""")
            .has("tip “工序/阶段序号”存在重复，请检查。", "tip 工序/阶段序号“10”已经被“上一级工序号”引用的工序 /阶段不允许修改。")
            .contains("\"seq\":1,\"step_sequence_seq\":10,", "\"seq\":2,\"step_sequence_seq\":20,", "\"seq\":3,\"step_sequence_seq\":30,");
    }
}
