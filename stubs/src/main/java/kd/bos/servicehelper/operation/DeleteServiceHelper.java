// Stand-in for the host platform's delete service (not rebuilt): removes rows from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Operations;
import kd.bos.standin.Rows;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Rows.load(entity, filters)) {
            pks.add(o.getPkValue());
        }
        return Operations.delete(entity, pks.toArray());
    }

    public static void delete(MainEntityType type, Object[] pks) {
        Operations.delete(type.getName(), pks);
    }
}
