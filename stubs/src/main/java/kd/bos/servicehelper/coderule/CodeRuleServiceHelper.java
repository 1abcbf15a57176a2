// Stand-in for the host platform's code rule service helper (not rebuilt): an entity's rule is the bos_coderule
// row whose bizobject is the entity; without a rule there is no number.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        List<DynamicObject> rules = Rows.load("bos_coderule", new QFilter("bizobject", "=", entity).toArray());
        return rules.isEmpty() ? null : getNumber(new CodeRuleInfo(rules.get(0).getString("id")), data);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return new CodeRuleServiceImp().getNumber(rule, data);
    }
}
