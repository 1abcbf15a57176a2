// Stand-in for the host platform's parameter reader (not rebuilt): an app's parameter form, from the system
// parameter console table (t_bas_sysparaconsole) of the stand-in.
package kd.bos.param.impl;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.service.IParameterReaderService;

public class ParameterReaderServiceImpl implements IParameterReaderService {
    /** The published parameter form of the app; null when the app publishes none. */
    @Override
    public ParamPublishObject getParameterObject(String viewType, String appId) {
        List<Map<String, Object>> rows = DB.rows("select fformid from t_bas_sysparaconsole where fappid = ?", new Object[] {appId});
        return rows.isEmpty() ? null : new ParamPublishObject((String) rows.get(0).get("fformid"));
    }
}
