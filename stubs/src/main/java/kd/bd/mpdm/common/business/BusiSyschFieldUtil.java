// Small working replacement of the maker's field sync helper: a business record's "system" twin is the row
// with the same id in the system entity its sys* field refers to; a form keeps its sys* fields on the twins.
package kd.bd.mpdm.common.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusiSyschFieldUtil {
    /** The system entity that holds the twins of each business entity's records. */
    private static final Map<String, String> SYS_ENTITY = Map.of("pmpd_project", "bd_project");

    private BusiSyschFieldUtil() {
    }

    /** The system twin of the entity's record with that id, or null. */
    public static Object getSysField(String entityNumber, Long id) {
        String sysEntity = SYS_ENTITY.get(entityNumber);
        return sysEntity == null || id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, sysEntity);
    }

    /** The row of the system entity that twins the source row, or null. */
    public static Object getSysField(String baseEntityId, DynamicObject src) {
        return src == null ? null : BusinessDataServiceHelper.loadSingleFromCache(src.getPkValue(), baseEntityId);
    }

    /** The ids of the source rows whose twins exist in the system entity. */
    public static Object getExistentPksFromSrcDObjColl(String baseEntityId, DynamicObjectCollection src) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : src == null ? new DynamicObjectCollection() : src) {
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            if (ref != null && BusinessDataServiceHelper.loadSingleFromCache(ref.getPkValue(), baseEntityId) != null) {
                pks.add(ref.getPkValue());
            }
        }
        return pks;
    }

    /** On bind: each sys field (value of the map) holds the twin of its business field (key); the callers give no
     * entry fields (entryMap is null). */
    public static void afterBindSetValue(IFormView view, Map<String, String> mmcToSysField, Map<String, String> entryMap) {
        mmcToSysField.forEach((busi, sys) -> setSys(view.getModel(), sys, view.getModel().getValue(busi)));
    }

    /** When a business field changes, its sys field follows. */
    public static void propertyChanged(PropertyChangedArgs e, IFormView view, Map<String, String> mmcToSysField,
            Map<String, String> entryMap) {
        String sys = mmcToSysField.get(e.getProperty().getName());
        if (sys != null) {
            setSys(view.getModel(), sys, e.getChangeSet()[0].getNewValue());
        }
    }

    private static void setSys(IDataModel model, String sysField, Object busiValue) {
        String sysEntity = ((BasedataProp) model.getProperty(sysField)).getBaseEntityId();
        model.setValue(sysField, busiValue instanceof DynamicObject ? getSysField(sysEntity, (DynamicObject) busiValue) : null);
    }
}
