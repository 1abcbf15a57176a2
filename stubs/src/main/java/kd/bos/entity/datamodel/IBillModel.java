// Stand-in for the host platform's bill data model interface (not rebuilt).
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
