// Stand-in for the host platform's operation service (not rebuilt): the plain effect of each operation type.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    /** Sets the bill status (or the enable flag) an operation type leaves. */
    public static void setState(DynamicObject data, String type) {
        String status = data.getDynamicObjectType().hasProperty("status") || !data.getDynamicObjectType().hasProperty("billstatus")
                ? "status" : "billstatus";
        // In this stub an operation only sets the status or enable field: no validator or
        // operation plug-in runs, so, for example, "audit" sets C even on a row that was never
        // submitted.
        switch (type) {
            case "submit":
                data.set(status, "B");
                break;
            case "audit":
                data.set(status, "C");
                break;
            case "unsubmit":
            case "unaudit":
                data.set(status, "A");
                break;
            case "enable":
                data.set("enable", "1");
                break;
            case "disable":
                data.set("enable", "0");
                break;
            default:
                break;
        }
    }

    /** The operation plug-ins the entity's metadata lists for the key ("opPlugins"). */
    public static List<String> plugins(String entity, String key) {
        Meta.Form meta = Meta.form(entity);
        JSONObject all = meta == null ? null : meta.raw.getJSONObject("opPlugins");
        return all == null || all.getJSONArray(key) == null ? List.of() : all.getJSONArray(key).toJavaList(String.class);
    }

    public static Object[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add(Store.get().save(o));
        }
        Host.log("save " + objs[0].getDynamicObjectType().getName() + " " + ids);
        return objs;
    }

    public static int delete(String entity, Object[] pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (Store.get().delete(entity, pk)) {
                ids.add(Store.key(pk));
            }
        }
        Host.log("delete " + entity + " " + ids);
        return ids.size();
    }

    public static OperationResult ok(Object... pks) {
        OperationResult r = new OperationResult();
        for (Object pk : pks) {
            r.getSuccessPkIds().add(pk);
        }
        return r;
    }
}
