// Stand-in for the host platform's operation base (not rebuilt).
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
