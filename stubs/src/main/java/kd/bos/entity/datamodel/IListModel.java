// Stand-in for the host platform's list model (not rebuilt).
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
