// Stand-in for the host platform's page data model (not rebuilt): the model class every page gets.
package kd.bos.standin;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class Model extends AbstractFormDataModel {
    public Model(MainEntityType type, Supplier<List<?>> listeners) {
        super(type, listeners);
    }
}
