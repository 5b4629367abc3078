// Stand-in for appcompat's internal record of one open level of a cascading menu popup,
// under the name the app's shrinking build gave it: only the level's menu.
package menu;

public class PopupLevel {
    public final MenuModel menu;

    public PopupLevel(MenuModel menu) {
        this.menu = menu;
    }
}
