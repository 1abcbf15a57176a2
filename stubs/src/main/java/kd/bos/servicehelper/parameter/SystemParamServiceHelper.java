// Stand-in for the host platform's parameter service (not rebuilt): application parameters are the rows of
// bos_appparam (appid, org, then one field per parameter).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        List<DynamicObject> rows = Rows.load("bos_appparam", new QFilter[] {new QFilter("appid", "=", param.getAppId()),
            new QFilter("org", "=", param.getOrgId())});
        return rows.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(rows.get(0).values());
    }
}
