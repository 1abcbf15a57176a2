/*
 * Lists production BOMs and checks that each row's name column shows its BOM number.
 */
package kd.mmc.fmm.formplugin.mftbom;

import org.junit.jupiter.api.Test;

class BomF7ListPluginTest {
    @Test
    void bomRowsShowTheirNumberAsName() {
        BomData.run("", "{ \"list\": \"pdm_mftbom\" }, { \"print\": \"list\" }")
            .has("pdm_mftbom {\"id\":1000,\"number\":\"BOM-P\",\"name\":\"BOM-P\"", "pdm_mftbom {\"id\":1001,\"number\":\"BOM-A\",\"name\":\"BOM-A\"");
    }
}
