// Stand-in for the host platform's property list (not rebuilt).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (IDataEntityProperty p : this) {
            sb.append(sb.length() > 1 ? ", " : "").append(p.getName());
        }
        return sb.append(']').toString();
    }
}
