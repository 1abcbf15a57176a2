/*
 * Checks the plugin that turns a base-data card into a configured view. It reads a settingparam
 * JSON list of field tags, each with lock and must-input flags. With that list it hides the title
 * panel, clears the content panel border, hides the unlisted fields and sets enable and mustinput
 * on each listed one. Each test builds its scenario from the shared OPEN prefix, and keys reads
 * two visible lines back as field sets.
 */
package kd.industry.model.cust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ConfigCustPluginTest {
    /**
     * Left unterminated after the plugins array, so each test can add params to the open step and
     * then close the step, the steps and the root.
     */
    private static final String OPEN = """
        { "data": { "bd_warehouse": [ {"id": 201, "number": "W1", "name": "主仓", "entryentity": [ {"location": 301} ]} ] },
          "steps": [ { "open": "bd_warehouse", "pkId": 201, "plugins": ["kd.industry.model.cust.ConfigCustPlugin"]""";

    @Test
    void theCardShowsOnlyTheConfiguredFieldsLockedAndRequiredAsConfigured() {
        // Three configs: createorg locked and required, an entry field given as
        // entryentity.location, and nofield, a tag for no existing field, which is enabled but
        // never marked must-input.
        Scenario s = Scenario.run(OPEN + """
            , "params": { "settingparam": "{\\"baseDataConfigs\\":[{\\"fieldtag\\":\\"createorg\\",\\"islock\\":true,\\"mustinputble\\":true},
              {\\"fieldtag\\":\\"entryentity.location\\",\\"islock\\":false,\\"mustinputble\\":false},
              {\\"fieldtag\\":\\"nofield\\",\\"islock\\":false,\\"mustinputble\\":true}]}" } } ] }""")
            .has("visible titleapanel false", "metadata conentpanel {\"s\":{\"b\":{\"r\":\"0px solid #ffffff\"", "visible ",
                "enable createorg false", "mustinput createorg true", "enable location true row 0", "mustinput location false",
                "enable nofield true", "visible ")
            .lacks("mustinput nofield");
        // The fourth output line hides the card's fields, including createorg, entryentity and
        // location.
        assertEquals(Set.of("number", "name", "status", "enable", "createorg", "entryentity", "location"), keys(s, 3, " false"));
        // The last line shows the card key again together with every listed field that exists.
        assertEquals(Set.of("bd_warehouse", "createorg", "entryentity", "location"), keys(s, s.lines().size() - 1, " true"));
    }

    @Test
    void theCardNeedsItsSettings() {
        // Without settingparam the title panel is still hidden, but an error is reported and no
        // field gets an enable line.
        Scenario.run(OPEN + " } ] }").has("visible titleapanel false", "error baseconfig_param is null").lacks("enable ");
    }

    /**
     * Reads output line number line, asserts it is a visible line ending in suffix, and returns
     * the comma-separated keys between; e.g. "visible a,b false" with suffix " false" gives {a,
     * b}. Offset 8 skips "visible ".
     */
    private static Set<String> keys(Scenario s, int line, String suffix) {
        String l = s.lines().get(line);
        assertEquals(true, l.startsWith("visible ") && l.endsWith(suffix), l);
        return new TreeSet<>(Arrays.asList(l.substring(8, l.length() - suffix.length()).split(",")));
    }
}
