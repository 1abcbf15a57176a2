// Stand-in for the host platform's button (not rebuilt).
package kd.bos.form.control;

public class Button extends Control {
}
