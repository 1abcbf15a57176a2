// Stand-in for the host platform's label (not rebuilt): its text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    /**
     * Kept only here; the platform shows the text on the page.
     */
    public void setText(String text) {
        this.text = text;
    }
}
