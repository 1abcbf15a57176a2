// Stand-in for the host platform's app parameter service (not rebuilt): the parameters of an app and org are
// the "data" map of a bos_appparameter row (appid, viewtype, orgid, actbookid) in the store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SystemParamServiceHelper {
    private static final String ENTITY = "bos_appparameter";

    private SystemParamServiceHelper() {
    }

    private static DynamicObject row(AppParam p) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,data", new QFilter[] {new QFilter("appid", "=", p.getAppId()),
            new QFilter("orgid", "=", p.getOrgId()), new QFilter("actbookid", "=", p.getActBookId())});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam p) {
        DynamicObject row = row(p);
        return row == null || row.get("data") == null ? new HashMap<>() : new HashMap<>((Map<String, Object>) row.get("data"));
    }

    /** Stores the values among the app's parameters for the org. */
    public static void saveParameter(AppParam p, Map<String, Object> values) {
        DynamicObject row = row(p);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("appid", p.getAppId());
            row.set("viewtype", p.getViewType());
            row.set("orgid", p.getOrgId());
            row.set("actbookid", p.getActBookId());
        }
        Map<String, Object> data = loadAppParameterFromCache(p);
        data.putAll(values);
        row.set("data", data);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
