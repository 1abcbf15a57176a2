// Stand-in for the host platform's conversion rule cache (not rebuilt): the rules of botp_crrule from a source
// entity to a target entity.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConvertRuleCache {
    private ConvertRuleCache() {
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        QFilter f = new QFilter("sourceentitynumber", "=", sourceEntityNumber).and("targetentitynumber", "=", targetEntityNumber);
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("botp_crrule", "id,name,enabled,visibled", f.toArray())) {
            // Only the id, the name and the two flags are read, so the rule built here lacks the
            // rest of the platform's rule element, such as its field mappings.
            ConvertRuleElement r = new ConvertRuleElement();
            r.setId(row.getString("id"));
            r.setName(new LocaleString(row.getString("name")));
            r.setEnabled(row.getBoolean("enabled"));
            r.setVisibled(row.getBoolean("visibled"));
            rules.add(r);
        }
        return rules;
    }
}
