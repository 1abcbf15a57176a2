// Stand-in for the host platform's single-table ORM query (not rebuilt): SQL rows as data entities whose
// properties are the columns in order.
package kd.bos.orm.query.dataentity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SingleORM {
    private SingleORM() {
    }

    public static DynamicObjectCollection query(DBRoute route, String sql, Object[] params) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.growable("query"), null);
        for (Map<String, Object> r : DB.rows(sql, params)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            r.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }
}
