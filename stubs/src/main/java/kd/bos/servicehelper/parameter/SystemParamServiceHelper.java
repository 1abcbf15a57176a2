// Stand-in for the host platform's parameter service (not rebuilt): application parameters are the rows of
// bos_appparam (appid, org, then one field per parameter).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Rows;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    private static List<DynamicObject> rows(AppParam param) {
        return Rows.load("bos_appparam", new QFilter[] {new QFilter("appid", "=", param.getAppId()),
            new QFilter("org", "=", param.getOrgId())});
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<DynamicObject> rows = rows(param);
        return rows.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(rows.get(0).values());
    }

    /** Stores the values among the app's parameters of the org. */
    public static void saveParameter(AppParam param, Map<String, Object> values) {
        List<DynamicObject> rows = rows(param);
        DynamicObject row = rows.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("bos_appparam") : rows.get(0);
        row.set("appid", param.getAppId());
        row.set("org", param.getOrgId());
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
