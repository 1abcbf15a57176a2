// Stand-in for the host platform's list hyperlink event (not rebuilt): cancel keeps the host from opening the row.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent);
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
