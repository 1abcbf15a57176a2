/*
 * Holds the data that every programe scenario starts from, the step prefixes that build on it, and
 * helpers that run steps against it and read back the last printed model.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.standin.Scenario;

/** The data every programe scenario starts from: a paint (201) with its line, BOMs, plans and versions. */
final class ProgrameData {
    static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "fisinventory": true}, {"id": 101} ],
          "bd_measureunits": [ {"id": 1, "number": "kg"} ],
          "bd_material": [ {"id": 201, "number": "P1", "name": "Paint", "baseunit": 1, "createorg": 100},
            {"id": 202, "number": "C1", "name": "Resin", "baseunit": 1, "createorg": 100, "isenablematerialversion": true},
            {"id": 203, "name": "Base mix", "baseunit": 1}, {"id": 204, "name": "Pigment", "baseunit": 1}, {"id": 205, "number": "B1", "name": "Solvent", "baseunit": 1} ],
          "mpdm_workprocedure": [ {"id": 61, "name": "Mix"}, {"id": 62, "name": "Grind"}, {"id": 63, "name": "Fill"} ],
          "mpdm_oprctrlstrategy": [ {"id": 80} ], "mpdm_activity": [ {"id": 41, "number": "A1", "unit": 1} ],
          "mpdm_workcentre": [ {"id": 50, "createorg": 100, "processstrategy": 80}, {"id": 3000000051, "createorg": 100} ],
          "fmm_productline_opera": [ {"id": 70, "status": "C", "createorg": 100, "product_line": 50, "proseq_entryentity": [
            {"step_sequence_seq": 10, "step_sequence_num": 61, "milestone": true},
            {"step_sequence_seq": 20, "step_sequence_num": 62, "parent_sequence_new": "10"},
            {"step_sequence_seq": 30, "step_sequence_num": 63, "step": true, "parent_sequence_new": "20"} ] },
            {"id": 71, "status": "A", "createorg": 100, "product_line": 3000000051, "proseq_entryentity": [ {"step_sequence_seq": 10, "step_sequence_num": 62} ] } ],
          "mpdm_materialplan": [ {"id": 81, "material": 201, "masterid": 201, "createorg": 100, "status": "C", "enable": "1", "yield": 0.95},
            {"id": 82, "material": 202, "masterid": 202, "createorg": 100, "status": "C", "enable": "1", "wastagerate": 0.02} ],
          "bd_location": [ {"id": 401}, {"id": 402}, {"id": 403} ],
          "bd_warehouse": [ {"id": 301, "entryentity": [ {"location": 401}, {"location": 402} ]} ],
          "bd_materialmftinfo": [ {"id": 91, "masterid": 202, "createorg": 100, "status": "C", "enable": "1", "materialattr": "10030",
            "issuemode": "11010", "warehouse": 301} ],
          "bd_bomversion_new": [ {"id": 601, "material": 201, "type": "C", "enable": "1"}, {"id": 602, "material": 201, "type": "A", "enable": "1"},
            {"id": 603, "material": 202, "type": "C", "enable": "1"} ],
          "bos_appparam": [ {"id": 1, "appid": "fmm", "org": 101, "isopenprogrameversion": true} ],
          "pdm_expandconfig": [ {"id": 95} ],
          "pdm_mftbom": [ {"id": 500, "materialid": 201, "createorg": 100, "status": "C", "enable": "1",
              "entry": [ {"id": 510, "entrymaterialid": 202, "entryunit": 1, "entryqtynumerator": 2, "entryfixscrap": 0.1},
                {"id": 511, "entrymaterialid": 203, "entryunit": 1, "entryqtynumerator": 1, "entryqtydenominator": 2, "entryisjumplevel": true} ],
              "copentry": [ {"id": 520, "copentrymaterialid": 205, "copentryunit": 1, "copentrytype": "B", "copentryqtydenominator": 10} ] },
            {"id": 501, "materialid": 203, "createorg": 100, "status": "C", "enable": "1",
              "entry": [ {"id": 530, "entrymaterialid": 204, "entryunit": 1, "entryqtytype": "C", "entryqtynumerator": 3, "qtyentry": [
                {"qtyentrybatchstartqty": 0, "qtyentrybatchendqty": 10, "qtyentryqtynumerator": 1},
                {"qtyentrybatchstartqty": 10, "qtyentrybatchendqty": 100, "qtyentryqtynumerator": 2} ] } ] } ] },
        """;

    /** Opens a new programe of org 100 for the paint, then the steps. */
    static final String START = "{ \"open\": \"fmm_programe\" }, { \"set\": \"createorg\", \"value\": 100 }, "
        + "{ \"set\": \"material\", \"value\": 201 }, ";

    /** The paint's line and head BOM loaded. */
    static final String LOADED = START + "{ \"set\": \"proroute\", \"value\": 50 }, { \"set\": \"expandconfig\", \"value\": 95 }, "
        + "{ \"op\": \"loadbom\" }, ";

    /**
     * Holds only constants and static helpers, so the constructor is private.
     */
    private ProgrameData() {
    }

    static Scenario run(String steps) {
        // Every run uses user 1 and org 100. Steps go inside the JSON array, so a prefix ending in
        // ", " such as START or LOADED must be followed by at least one step.
        return Scenario.run("{ \"user\": 1, \"org\": 100, " + DATA + " \"steps\": [ " + steps + " ] }");
    }

    /** The last model printed. */
    static JSONObject model(Scenario s) {
        List<String> lines = s.lines();
        // Searches from the end, so when the model is printed several times the latest one is
        // returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("model ")) {
                // substring(6) drops the six-character "model " prefix and parses the rest as
                // JSON.
                return JSON.parseObject(lines.get(i).substring(6));
            }
        }
        // If no model was printed, the test fails with every output line shown.
        throw new AssertionError("no model in " + lines);
    }
}
