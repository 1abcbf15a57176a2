// Stand-in for the host platform's metadata store (not rebuilt): the designed form and entity of a number, read
// from the metadata shipped with the project. A form and its entity share one id, the number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.Meta;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the metadata of that number; null when none is shipped. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.form(number) == null ? null : number;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readRuntimeMeta(String id, MetaCategory category) {
        Meta.Form f = Meta.form(id);
        if (f == null) {
            return null;
        }
        return (T) (category == MetaCategory.Form ? new FormMetadata(f) : new EntityMetadata(f.entityType));
    }
}
