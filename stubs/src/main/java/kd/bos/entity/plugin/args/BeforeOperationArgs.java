// Stand-in for the host platform's operation event (not rebuilt): the rows, and the cancel with its message.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CancelEvent;

public class BeforeOperationArgs extends CancelEvent {
    private final DynamicObject[] dataEntities;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey);
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
