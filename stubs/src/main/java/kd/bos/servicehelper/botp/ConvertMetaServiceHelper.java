// Stand-in for the host platform's conversion metadata service (not rebuilt): the target bills that rules of
// botp_crrule lead to from a source entity.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConvertMetaServiceHelper {
    private ConvertMetaServiceHelper() {
    }

    /** Pushing: the bills the source converts to; drawing: the bills it is made from. */
    public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
        boolean push = opType == ConvertOpType.Push;
        QFilter f = new QFilter(push ? "sourceentitynumber" : "targetentitynumber", "=", entityNumber);
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("botp_crrule", "sourceentitynumber,targetentitynumber", f.toArray())) {
            numbers.add(row.getString(push ? "targetentitynumber" : "sourceentitynumber"));
        }
        List<ConvertBill> bills = new ArrayList<>();
        for (String n : numbers) {
            ConvertBill b = new ConvertBill();
            b.setEntityNumber(n);
            b.setEntityName(String.valueOf(MetadataServiceHelper.getDataEntityType(n).getDisplayName()));
            bills.add(b);
        }
        return bills;
    }
}
