/*
 * Drives the fmm_processplanlib form through scripted steps and checks what it prints; its
 * cc_mgdesigner graph control holds the process nodes. Toolbar buttons become designer actions.
 * Each graph node keeps its own process node, scene groups and label, and these come back when the
 * node is selected again. Saving rebuilds the entry from the vertices still in the graph XML, and
 * XML that has a DOCTYPE or is malformed gives an error.
 */
package kd.industry.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProcessPlanlibEditPluginTest {
    private static final String DATA = """
        { "data": { "fmm_processplannode": [ {"id": 31, "number": "N1", "name": "下料"}, {"id": 32, "number": "N2", "name": "焊接"} ],
                    "fmm_sceneparam": [ {"id": 900, "number": "S1"}, {"id": 901, "number": "S2"} ] },
          "steps": [ { "open": "fmm_processplanlib" }, """;
    /**
     * c1 is the only vertex; c2 appears only as the target of edge e1.
     */
    private static final String GRAPH = "<mxGraphModel><root><mxCell id='0'/><mxCell id='1' parent='0'/><mxCell id='c1' vertex='1' parent='1'/>"
        + "<mxCell id='e1' edge='1' source='c1' target='c2' parent='1'/></root></mxGraphModel>";
    /**
     * Gives node c1 process node 31, scene groups 900 and 901 and the label 下料工步, then selects c2
     * and gives it node 32.
     */
    private static final String NODES = """
        { "custom": "cc_mgdesigner", "event": "afterAddPHMNode", "args": "c1" }, { "set": "processnode", "value": 31 },
        { "set": "scenegroup", "value": [900, 901] }, { "set": "selectname", "value": "下料工步" },
        { "custom": "cc_mgdesigner", "event": "selectCell", "args": "c2" }, { "set": "processnode", "value": 32 }, """;

    @Test
    void toolbarButtonsDriveTheDesignerWhichIsClearedOnNewData() {
        // Each button maps to one designer action: btn_add sends a node with an empty name,
        // btn_save sends saveMxgraph, btn_delete sends deleteCells and btn_clean sends cleanGraph;
        // cleanGraph is also expected at opening and after op new.
        Scenario.run(DATA + """
            { "click": "btn_add" }, { "click": "btn_save" }, { "click": "btn_delete" }, { "click": "btn_clean" }, { "op": "new" } ] }""")
            .has("control cc_mgdesigner {\"Action\":\"cleanGraph\"}", "control cc_mgdesigner {\"name\":\"\",\"nodeId\":\"",
                "control cc_mgdesigner {\"Action\":\"saveMxgraph\"}", "control cc_mgdesigner {\"Action\":\"deleteCells\"}",
                "control cc_mgdesigner {\"Action\":\"cleanGraph\"}", "control cc_mgdesigner {\"Action\":\"cleanGraph\"}",
                "op new after ok", "control cc_mgdesigner {\"Action\":\"cleanGraph\"}");
    }

    @Test
    void eachNodeKeepsItsOwnDataAndGetsItBackWhenSelected() {
        // With no node selected, both the process node F7 and setting processnode give the
        // select-a-node tip, and processnode stays out of the model.
        Scenario.run(DATA + """
            { "f7": "processnode" }, { "set": "processnode", "value": 31 }, { "print": "model" } ] }""")
            .has("tip 请先选择节点。", "f7 processnode cancel", "tip 请先选择节点。",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"selectid\":\"\",\"selectname\":\"\",\"scenegroup\":[]");
        // Setting processnode writes its name into the cell label through setMxValue, and editing
        // selectname relabels the cell. Selecting c1 again restores node 31, its groups and its
        // label, while c2 shows an empty group list. The F7 gives way to fmm_processplannode_f7,
        // whose returned row 31 changes c2's processnode but not its name, and detail opens the
        // node's own form.
        Scenario.run(DATA + NODES + """
            { "custom": "cc_mgdesigner", "event": "selectCell", "args": "c1" }, { "print": "model" },
            { "custom": "cc_mgdesigner", "event": "selectCell", "args": "c2" }, { "print": "model" },
            { "f7": "processnode" }, { "child": true }, { "return": [31], "as": "rows" }, { "print": "model" }, { "detail": "processnode" } ] }""")
            .has("control cc_mgdesigner {\"value\":\"下料\",\"nodeId\":\"c1\",\"Action\":\"setMxValue\"}",
                "control cc_mgdesigner {\"value\":\"下料工步\",\"nodeId\":\"c1\"", "control cc_mgdesigner {\"value\":\"焊接\",\"nodeId\":\"c2\"",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"processnode\":31,\"selectid\":\"c1\",\"selectname\":\"下料工步\","
                    + "\"scenegroup\":[900,901]",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"processnode\":32,\"selectid\":\"c2\",\"selectname\":\"焊接\","
                    + "\"scenegroup\":[]",
                "show fmm_processplannode_f7 Modal {}", "f7 processnode cancel", "return [{\"mainOrgId\":0,\"primaryKeyValue\":31,",
                "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"processnode\":31,\"selectid\":\"c2\",\"selectname\":\"焊接\"",
                "show fmm_processplannode Modal {} pk=31", "detail processnode cancel");
    }

    @Test
    void savingRebuildsTheEntryFromTheNodesStillInTheGraph() {
        // initxmlData sends back the parsed XML, rewritten with a declaration and double quotes.
        // With c1 the only vertex, the saved entry has one row: node 31 with groups 900 and 901.
        // The bill takes 10000000002 because the entry row took 10000000001. After an empty root
        // is submitted, the entry is empty and status is B.
        String out = String.join("\n", Scenario.run(DATA + NODES + """
            { "custom": "cc_mgdesigner", "event": "xmlData", "args": "%s" }, { "custom": "cc_mgdesigner", "event": "initxmlData" },
            { "op": "save" }, { "print": "model" }, { "custom": "cc_mgdesigner", "event": "xmlData", "args": "<root></root>" },
            { "op": "submit" }, { "print": "model" }, { "custom": "cc_mgdesigner", "event": "ClearControlData" },
            { "custom": "cc_mgdesigner", "event": "cleanFlexData" }, { "print": "model" } ] }""".formatted(GRAPH))
            .has("control cc_mgdesigner {\"Action\":\"addxml\",\"xml\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\n<root>"
                    + "<mxCell id=\\\"c1\\\" vertex=\\\"1\\\" parent=\\\"1\\\"/><mxCell id=\\\"e1\\\" edge=\\\"1\\\"",
                "save fmm_processplanlib [10000000002]", "model {\"id\":10000000002,", "save fmm_processplanlib [10000000002]", "model {\"id\":10000000002,",
                "control cc_mgdesigner null")
            .contains("\"xml\":\"root xml\"", "\"nodedata_tag\":\"{\\\"c1\\\":{",
                "\"entryentity\":[{\"id\":10000000001,\"seq\":1,\"processnodeid\":\"31\",\"sceneparam\":[900,901],\"nodeid\":\"c1\"}]}",
                "\"status\":\"B\",\"processnode\":32,\"selectid\":\"c2\",\"selectname\":\"焊接\",\"scenegroup\":[],\"xml\":\"root xml\","
                + "\"xml_tag\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\n<root/>\",\"entryentity\":[]}",
                "\"status\":\"B\",\"scenegroup\":[],\"entryentity\":[]}").lines());
        // c2 had node data but is not in the graph, so its key must be gone from nodedata_tag.
        assertFalse(out.contains("\\\"c2\\\":{"), out);
    }

    @Test
    void graphXmlWithADoctypeOrBrokenIsRefused() {
        // Both inputs print an error and leave xml and xml_tag empty.
        Scenario.run(DATA + """
            { "custom": "cc_mgdesigner", "event": "xmlData", "args": "<!DOCTYPE root [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><root>&x;</root>" },
            { "custom": "cc_mgdesigner", "event": "xmlData", "args": "<root><mxCell></root>" }, { "print": "model" } ] }""")
            .has("error ", "error ", "model {\"id\":0,\"number\":\"\",\"name\":\"\",\"status\":\"A\",\"selectid\":\"\",\"selectname\":\"\","
                + "\"scenegroup\":[],\"xml\":\"\",\"xml_tag\":\"\"");
    }

    @Test
    void closingAsksToSaveOnlyAnEditedDraft() {
        // There are three closes: an edited new draft, a submitted bill edited afterwards, and a
        // reopened new bill with a number set; only the submitted one closes without
        // checkdatachange.
        List<String> lines = Scenario.run(DATA + NODES + """
            { "close": true }, { "open": "fmm_processplanlib" }, { "custom": "cc_mgdesigner", "event": "selectCell", "args": "c1" },
            { "op": "submit" }, { "set": "processnode", "value": 32 }, { "close": true }, { "open": "fmm_processplanlib" },
            { "set": "number", "value": "P1" }, { "close": true } ] }""")
            .lines();
        assertEquals(List.of("close fmm_processplanlib checkdatachange", "close fmm_processplanlib", "close fmm_processplanlib checkdatachange"),
            lines.stream().filter(l -> l.startsWith("close ")).toList());
    }
}
