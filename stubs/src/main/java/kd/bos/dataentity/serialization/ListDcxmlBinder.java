// Stand-in for the host platform's DCXML type binder (not rebuilt): the stand-in serializer reads the beans
// themselves, so the known types are not needed.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
    }
}
