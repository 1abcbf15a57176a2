// Small working replacement of the maker's aux property helper: the texts of an aux property value set (a row
// of bd_auxproperty whose entryentity rows each hold one value).
package kd.bd.mpdm.business.helper.auxpty;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AuxptyHelper {
    private AuxptyHelper() {
    }

    public static List<String> getAuxptyNameList(Long auxPropertyId) {
        List<String> names = new ArrayList<>();
        DynamicObject aux = auxPropertyId == null || auxPropertyId == 0L ? null : BusinessDataServiceHelper.loadSingle(auxPropertyId, "bd_auxproperty");
        if (aux != null && aux.getDynamicObjectCollection("entryentity") != null) {
            aux.getDynamicObjectCollection("entryentity").forEach(v -> names.add(v.getString("value")));
        }
        return names;
    }
}
