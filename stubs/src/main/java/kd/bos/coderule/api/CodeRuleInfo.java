// Stand-in for the host platform's code rule (not rebuilt): a row of bos_coderule (bizobject, prefix, serial
// length, last serial, numbers given back).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject row;

    public CodeRuleInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public DynamicObject getRow() {
        return row;
    }
}
