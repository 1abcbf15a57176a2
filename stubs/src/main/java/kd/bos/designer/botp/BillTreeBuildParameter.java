// Stand-in for the host platform's BOTP designer field-tree parameter (not rebuilt): which entity's fields a
// field tree shows, and which of them.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private final List<String> selectedEntity = new ArrayList<>();
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private IDataEntityProperty matchedProperty;
    private Class<?> matchedClassType;
    private boolean dynamicText;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    /** The entities to show; empty for all. */
    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    /** A field the shown fields must be like (same property class); null for any. */
    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    /** A property class the shown fields must be of; null for any. */
    public Class<?> getMatchedClassType() {
        return matchedClassType;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }
}
