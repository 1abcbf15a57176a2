// Stand-in for the host platform's bill-type field property (not rebuilt).
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
    public BillTypeProp(String name, String baseEntityId, String defaultPk) {
        super(name, baseEntityId, defaultPk);
    }
}
