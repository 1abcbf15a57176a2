/*
 * Tests the BOM tree column settings dialog, whose rows are fields with a visible flag and whose
 * OK returns a map from field key to flag. The first two tests use the default five rows. The
 * third seeds the rows from the control parameter.
 */
package kd.mmc.fmm.formplugin.mftbom;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class AddBOMTreeControlTest {
    @Test
    void defaultRowsHideAllButNumberAndNameAndOkReturnsTheSettings() {
        // Hide-all leaves rows 0 and 1 disabled, so number and name stay true. Only row 3,
        // auxproperty, is shown again.
        Scenario.run("""
            { "steps": [ { "open": "pdm_tree_bomcontrol" }, { "item": "btnallhide" }, { "set": "visible", "value": true, "row": 3 },
              { "click": "btnok" } ] }""")
            .has("enable visible false row 0", "enable visible false row 1",
                "return {\"masterid.number\":true,\"masterid.name\":true,\"masterid.modelnum\":false,\"auxproperty\":true,"
                + "\"materialattr\":false}", "close pdm_tree_bomcontrol");
    }

    @Test
    void okReturnsTheSettingsInTheUsersLanguage() {
        // Row labels come from texts keyed AddBOMTreeControl_0 to _4. Even with English labels the
        // returned keys are still field keys, so showing row 4 yields materialattr true.
        Scenario.run("""
            { "texts": { "AddBOMTreeControl_0": "Number", "AddBOMTreeControl_1": "Name", "AddBOMTreeControl_2": "Model",
                "AddBOMTreeControl_3": "Aux property", "AddBOMTreeControl_4": "Material attribute" },
              "steps": [ { "open": "pdm_tree_bomcontrol" }, { "set": "visible", "value": true, "row": 4 }, { "click": "btnok" } ] }""")
            .has("return {\"masterid.number\":true,\"masterid.name\":true,\"masterid.modelnum\":false,\"auxproperty\":false,"
                + "\"materialattr\":true}", "close pdm_tree_bomcontrol");
    }

    @Test
    void rowsComeFromTheCachedSettingsInTheirOrder() {
        // Rows follow the order of the control JSON, materialattr first, and show display names in
        // place of keys.
        Scenario.run("""
            { "steps": [ { "open": "pdm_tree_bomcontrol", "params": { "control": "{\\"materialattr\\":true,\\"masterid.name\\":false}" } },
              { "print": "model" } ] }""")
            .has("model {\"id\":0,\"entryentity\":[{\"id\":10000000001,\"seq\":1,\"fieldkey\":\"物料属性\",\"visible\":true},"
                + "{\"id\":10000000002,\"seq\":2,\"fieldkey\":\"物料名称\",\"visible\":false}]}");
    }
}
