/*
 * Embeds the process-plan library page, with the graph plugin, inside a process-plan page. It
 * checks that the panels are hidden and their borders set to zero width, and that a selectCell
 * event with argument c9 from the designer control lands as selectcellid on the parent page's
 * model, printed after switching to the parent.
 */
package kd.industry.model.cust;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class FlowMageCustPluginTest {
    @Test
    void theEmbeddedGraphIsRestyledAndTellsItsPageTheSelectedCell() {
        Scenario.run("""
            { "steps": [ { "open": "fmm_processplan" }, { "open": "fmm_processplanlib", "embed": true,
                "plugins": ["kd.industry.model.cust.FlowMageCustPlugin"] }, { "custom": "cc_mgdesigner", "event": "selectCell", "args": "c9" },
              { "parent": true }, { "print": "model" } ] }""")
            .has("visible titleapanel,fs_baseinfo,fieldsetpanelap false",
                "metadata conentpanel {\"s\":{\"b\":{\"r\":\"0px solid #ffffff\",\"b\":\"0px solid #ffffff\",\"t\":\"0px solid #ffffff\","
                    + "\"l\":\"0px solid #ffffff\"}}}",
                "metadata flexpanelap {\"collapsible\":false,\"s\":{\"m\":{\"b\":\"0px solid #ffffff\"}}}",
                "model {\"selectcellid\":\"c9\"}");
    }
}
