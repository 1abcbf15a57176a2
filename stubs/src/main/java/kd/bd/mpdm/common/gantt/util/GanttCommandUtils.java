// Small working replacement of the maker's gantt framework: the fields a command reads of an entity's row.
package kd.bd.mpdm.common.gantt.util;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class GanttCommandUtils {
    private GanttCommandUtils() {
    }

    /** id and number, and name if the entity has one. */
    public static String getQueryField(String entity) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(entity);
        return "id,number" + (t.hasProperty("name") ? ",name" : "");
    }
}
