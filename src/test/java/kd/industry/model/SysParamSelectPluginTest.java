/*
 * Drives the system-parameter picker through scripted page steps and checks the lines Scenario
 * reports. The checks cover which apps the tree offers, which parameter rows appear for a chosen
 * node, what the page cache holds and what OK returns. The first test seeds three clouds, five
 * apps and parameter-console rows, then walks through open, node clicks, row selection and OK. The
 * second test opens the page with no data at all.
 */
package kd.industry.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class SysParamSelectPluginTest {
    /** A quote inside the JSON text the page cache holds. */
    private static final String Q = "\\\"";

    @Test
    void appsWithEnabledParametersAreOfferedAndTheChosenParameterReturned() {
        // Only console rows flagged '1' count as enabled: fmm and sfc under mmc, and im under scm,
        // although im's app has deploystatus 1 where the others have 2. Opening with appid sfc
        // should focus sfc. Clicking cloud mmc leaves the entry empty, while clicking app fmm
        // offers isopenrouteversion. Selecting row 0 and pressing OK returns that parameter with
        // fmm's id and name, then closes the page.
        List<String> lines = Scenario.run("""
            { "data": { "bos_devportal_bizcloud": [ {"id": "mmc", "name": "制造云"}, {"id": "scm", "name": "供应链云"}, {"id": "hr", "name": "人力云"} ],
                "bos_devportal_bizapp": [ {"id": "fmm", "name": "制造基础", "bizcloud": "mmc", "deploystatus": "2"},
                                          {"id": "sfc", "name": "车间管理", "bizcloud": "mmc", "deploystatus": "2"},
                                          {"id": "pom", "name": "生产执行", "bizcloud": "mmc", "deploystatus": "2"},
                                          {"id": "im", "name": "库存", "bizcloud": "scm", "deploystatus": "1"},
                                          {"id": "hrx", "name": "人事", "bizcloud": "hr", "deploystatus": "2"} ] },
              "sql": [ "insert into t_bas_sysparaconsole values ('mmc', 'fmm', 'fmm_sysparam', '1'), ('mmc', 'sfc', 'fmm_sysparam', '1'),
                        ('mmc', 'pom', 'pom_sysparam', '0'), ('scm', 'im', 'im_sysparam', '1'), ('hr', 'hrx', 'hr_sysparam', '0')" ],
              "steps": [ { "open": "fmm_sysparamselect", "params": { "appid": "sfc" } }, { "print": "model" }, { "print": "cache" },
                { "node": "mmc" }, { "print": "model" }, { "node": "fmm" }, { "select": [0], "entry": "entryentity" }, { "click": "btnok" } ] }""")
            .has("tree apptreeview node root 全部应用", "tree apptreeview focus sfc",
                "model {\"id\":0,\"entryentity\":[{\"id\":10000000001,\"seq\":1,\"param\":\"isopenrouteversion\",\"paramname\":\"启用工艺路线版本\"}]}",
                "cache ", "model {\"id\":0,\"entryentity\":[]}",
                "return {\"paramname\":\"启用工艺路线版本\",\"appname\":\"制造基础\",\"param\":\"isopenrouteversion\",\"appid\":\"fmm\"}",
                "close fmm_sysparamselect").lines();
        // The cache line is found by its "cache " prefix; orElseThrow fails the test when no such
        // line was printed.
        String cache = lines.stream().filter(l -> l.startsWith("cache ")).findFirst().orElseThrow();
        // Ids expected in the cached tree: both enabled mmc apps, their cloud mmc, and scm, the
        // cloud of the enabled but undeployed im.
        for (String id : new String[] {"fmm", "sfc", "mmc", "scm"}) {
            assertTrue(cache.contains(Q + "id" + Q + ":" + Q + id + Q), id + " in " + cache);
        }
        // pom and hrx have only disabled rows, so neither they nor cloud hr may appear, and im
        // must be left out even though scm stays.
        for (String id : new String[] {"pom", "im", "hr", "hrx"}) {
            assertTrue(!cache.contains(Q + "id" + Q + ":" + Q + id + Q), id + " in " + cache);
        }
    }

    /**
     * With no clouds or apps the tree gets no nodes, focus falls back to root, the entry stays
     * empty and OK returns nothing.
     */
    @Test
    void withoutCloudsTheRootIsFocusedAndNothingIsOffered() {
        Scenario.run("""
            { "steps": [ { "open": "fmm_sysparamselect" }, { "print": "model" }, { "click": "btnok" } ] }""")
            .has("tree apptreeview focus root", "model {\"id\":0,\"entryentity\":[]}").lacks("tree apptreeview node").lacks("return");
    }
}
