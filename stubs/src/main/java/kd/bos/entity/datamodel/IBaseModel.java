// Stand-in for the host platform's basedata model interface (not rebuilt).
package kd.bos.entity.datamodel;

public interface IBaseModel extends IDataModel {
}
