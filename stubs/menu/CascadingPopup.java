// Stand-in for appcompat's internal cascading menu popup, under the name the app's shrinking build gave it:
// only the flag the app's hover action sets while it closes a menu level.
package menu;

public class CascadingPopup {
    public boolean closeImmediately;
}
