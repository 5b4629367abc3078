// Stand-in for appcompat's internal hover listener of a cascading menu, under the name the app's
// shrinking build gave it: only the popup it belongs to.
package widget;

import menu.CascadingPopup;

public class HoverHandler {
    public final CascadingPopup popup;

    public HoverHandler(CascadingPopup popup) {
        this.popup = popup;
    }
}
