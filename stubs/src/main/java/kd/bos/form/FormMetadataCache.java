// Stand-in for the host platform's form metadata cache (not rebuilt): the configs of the forms shipped.
package kd.bos.form;

import kd.bos.standin.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** A form's config: the entity it edits. */
    public static class FormConfig {
        private final String entityTypeId;

        public FormConfig(String entityTypeId) {
            this.entityTypeId = entityTypeId;
        }

        public String getEntityTypeId() {
            return entityTypeId;
        }
    }

    public static FormConfig getFormConfig(String formId) {
        Meta.Form f = Meta.form(formId);
        return f == null ? null : new FormConfig(f.number);
    }

    /** The config of an entity's list page; null when the entity is a form without a list (the platform's own
     * entities, whose metadata is not shipped, have theirs). */
    public static FormConfig getListFormConfig(String entity) {
        Meta.Form f = Meta.form(entity);
        return f != null && "form".equals(f.type) ? null : new FormConfig(entity);
    }
}
