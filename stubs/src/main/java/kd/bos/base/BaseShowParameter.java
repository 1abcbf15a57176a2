// Stand-in for the host platform's basedata page show parameter (not rebuilt).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
