// Stand-in for appcompat's internal hover listener of a cascading menu, under the name the app's
// shrinking build gave it: only the popup it belongs to.
package widget;

public class HoverHandler {
    public final Object popup;

    public HoverHandler(Object popup) {
        this.popup = popup;
    }
}
