// Stand-in for the host platform's multi-select basedata property (not rebuilt): rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object defaultValue() {
        return normalize(null);
    }

    @Override
    public Object normalize(Object v) {
        return Store.get().mulRefs(this, v);
    }
}
