// Stand-in for the host platform's code rule cache (not rebuilt): rules are the rows of bos_coderule.
package kd.bos.coderule.service.cache;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class CodeRuleCache {
    private CodeRuleCache() {
    }

    /** The rule with that id, or null. */
    public static CodeRuleInfo reloadCodeRuleById(String ruleId) {
        DynamicObject row = Store.get().load("bos_coderule", ruleId);
        return row == null ? null : new CodeRuleInfo(row.getString("id"));
    }
}
