/*
 * Tells whether a material or an organization has process recipe versioning on. It also fetches,
 * or else creates and saves, the standard version record (type C) of a recipe bill's product
 * material, numbering new ones from the count of existing ones.
 */
package kd.mmc.fmm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 工艺配方版本工具
 */
public class ProgrameVersionUtils {

    /* 是否启用工艺配方版本管理 */
    private static final String PARAM_ISOPENPROGRAMEVERSION = "isopenprogrameversion";

    private static final String VERSION_ENTITY = "bd_bomversion_new";

    private ProgrameVersionUtils() {
    }

    /**
     * 物料是否启用版本
     */
    public static boolean isMaterialVsersion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }

    /**
     * 组织是否启用工艺配方版本（fmm应用参数）
     */
    public static boolean isProgrameVsersion(Long orgId) {
        AppParam appParam = new AppParam();
        appParam.setAppId("fmm");
        appParam.setOrgId(orgId);
        // Parameters come from the app-parameter cache for app fmm and the given organization. A
        // missing map or key means off, and so does any value whose text is not "true", ignoring
        // case.
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object value = params == null ? null : params.get(PARAM_ISOPENPROGRAMEVERSION);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 取配方产品的标准版本，没有时（或要求新建时）按版本规则新建一个
     */
    public static DynamicObject createAndGetProgrameVersion(DynamicObject bill, boolean isNew, DynamicObject versionRule) {
        DynamicObject material = bill.getDynamicObject("material");
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", material.getPkValue()).and("type", "=", "C");
        // With isNew true the lookup is skipped and a new version is always created, even if
        // enabled ones exist.
        if (!isNew) {
            DynamicObject[] versions = BusinessDataServiceHelper.load(VERSION_ENTITY, "id, number", new QFilter[]{filter, new QFilter("enable", "=", "1")});
            if (versions.length > 0) {
                // When several enabled versions match, the first one in the loaded array is used;
                // the query sets no order.
                return versions[0];
            }
        }
        // The count covers all type C versions of the material, enabled or not, so with two
        // existing the new number is "<material number>_V3".
        int count = QueryServiceHelper.query(VERSION_ENTITY, "id", new QFilter[]{filter}).size();
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(VERSION_ENTITY);
        String number = material.getString("number") + "_V" + (count + 1);
        version.set("number", number);
        version.set("name", number);
        version.set("material", material.getPkValue());
        version.set("bomversionrule", versionRule == null ? null : versionRule.getPkValue());
        version.set("type", "C");
        version.set("status", "C");
        version.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{version});
        // The result is reloaded from storage by primary key after the save.
        return BusinessDataServiceHelper.loadSingle(version.getPkValue(), VERSION_ENTITY);
    }
}
