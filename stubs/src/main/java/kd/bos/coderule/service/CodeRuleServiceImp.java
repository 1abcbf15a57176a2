// Stand-in for the host platform's code rule service (not rebuilt): numbers are the rule's prefix and the next
// serial; a number given back is handed out again first.
package kd.bos.coderule.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CodeRuleServiceImp {
    /** The next number of the rule, a recycled one first. */
    public String getNumber(CodeRuleInfo rule, DynamicObject data) {
        DynamicObject row = Store.get().load("bos_coderule", rule.getId());
        List<Object> recycled = recycled(row);
        String number;
        if (recycled.isEmpty()) {
            long serial = row.getLong("serial") + 1;
            row.set("serial", serial);
            int len = row.get("length") == null ? 4 : row.getInt("length");
            number = (row.getString("prefix") == null ? "" : row.getString("prefix")) + String.format("%0" + len + "d", serial);
        } else {
            number = String.valueOf(recycled.remove(0));
        }
        row.set("recycled", recycled);
        Store.get().save(row);
        return number;
    }

    /** Gives a number back to the rule. */
    public void recycleNumber(CodeRuleInfo rule, DynamicObject data, String number) {
        DynamicObject row = Store.get().load("bos_coderule", rule.getId());
        List<Object> recycled = recycled(row);
        recycled.add(number);
        row.set("recycled", recycled);
        Store.get().save(row);
        kd.bos.standin.Host.log("recycle " + rule.getId() + " " + number);
    }

    private static List<Object> recycled(DynamicObject row) {
        Object v = row.get("recycled");
        return v instanceof List ? new ArrayList<>((List<?>) v) : new ArrayList<>();
    }
}
