// Stand-in for the host platform's client proxy (not rebuilt).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
