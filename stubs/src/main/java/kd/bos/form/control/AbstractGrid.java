// Stand-in for the host platform's grid control (not rebuilt).
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
}
