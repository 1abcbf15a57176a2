// Stand-in for the host platform's code rule (not rebuilt): the id of a row of bos_coderule (bizobject, prefix,
// serial length, last serial, numbers given back).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String id;

    public CodeRuleInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
