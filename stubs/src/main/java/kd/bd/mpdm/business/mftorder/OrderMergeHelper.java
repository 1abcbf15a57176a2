// Small working replacement of the maker's order merge helper: the error text of a failed operation.
package kd.bd.mpdm.business.mftorder;

import kd.bos.entity.operate.result.OperationResult;

public final class OrderMergeHelper {
    private OrderMergeHelper() {
    }

    public static String getOperationResultErrorInfos(OperationResult result) {
        return result.getMessage() == null ? "" : result.getMessage();
    }
}
