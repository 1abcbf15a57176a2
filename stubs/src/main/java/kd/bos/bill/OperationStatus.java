// Stand-in for the host platform's page status (not rebuilt).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
