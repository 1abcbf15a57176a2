// Stand-in for the host platform's basedata field property (not rebuilt): holds the referenced row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, baseEntityId, null);
    }

    public BasedataProp(String name, String baseEntityId, String defaultPk) {
        super(name, "basedata", defaultPk);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Store.get().type(baseEntityId);
    }

    @Override
    public Object normalize(Object v) {
        return Store.get().ref(baseEntityId, v);
    }
}
