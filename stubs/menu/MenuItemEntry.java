// Stand-in for appcompat's internal menu item, under the name the app's shrinking build gave it:
// an item that is enabled or not and may have a sub-menu.
package menu;

public class MenuItemEntry {
    public final boolean enabled;
    public final MenuModel subMenu;

    public MenuItemEntry(boolean enabled, MenuModel subMenu) {
        this.enabled = enabled;
        this.subMenu = subMenu;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasSubMenu() {
        return subMenu != null;
    }
}
