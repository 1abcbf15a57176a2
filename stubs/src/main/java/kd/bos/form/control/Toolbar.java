// Stand-in for the host platform's toolbar (not rebuilt).
package kd.bos.form.control;

public class Toolbar extends Control {
}
