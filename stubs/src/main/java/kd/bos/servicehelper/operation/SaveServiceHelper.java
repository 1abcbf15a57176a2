// Stand-in for the host platform's save service (not rebuilt): writes rows to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Operations;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        return Operations.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Operations.save(objs);
    }

    public static void update(DynamicObject obj) {
        Operations.save(new DynamicObject[] {obj});
    }
}
