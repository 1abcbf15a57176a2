// Stand-in for the host platform's operation service (not rebuilt): the operation plug-ins the entity's metadata
// lists for the key (with the operation's options), then the plain effect of the operation's type on the given rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objs, OperateOption option) {
        Meta.Form meta = Meta.form(entity);
        String type = meta == null ? "donothing" : meta.opType(key).split(":")[0];
        BeforeOperationArgs before = new BeforeOperationArgs(key, objs);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : Operations.plugins(entity, key)) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + cls, e);
            }
            plugin.setOption(option);
            plugin.beforeExecuteOperationTransaction(before);
            plugins.add(plugin);
            if (before.isCancel()) {
                return OperationResult.fail(before.getCancelMessage());
            }
        }
        // Only beforeExecuteOperationTransaction and beginOperationTransaction reach the plug-ins
        // in this stub, and no validators run. The platform's operation service also runs the
        // operation's validators and raises further plug-in events, such as
        // endOperationTransaction and afterExecuteOperationTransaction.
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(key, objs)));
        if ("delete".equals(type)) {
            Operations.delete(entity, pks(objs));
        } else if (!"donothing".equals(type)) {
            for (DynamicObject o : objs) {
                Operations.setState(o, type);
            }
            Operations.save(objs);
        }
        return Operations.ok(pks(objs));
    }

    private static Object[] pks(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    /** The operation on the stored rows of the keys; it fails when one of them is not stored (any more). */
    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = kd.bos.standin.Store.get().load(entity, pk);
            if (o == null) {
                return OperationResult.fail("no " + entity + " row " + pk);
            }
            objs.add(o);
        }
        return executeOperate(key, entity, objs.toArray(new DynamicObject[0]), option);
    }
}
