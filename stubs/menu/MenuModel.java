// Stand-in for appcompat's internal menu model, under the name the app's shrinking build gave it:
// a menu that is open until closed, and that opens an item's sub-menu when the item is performed.
package menu;

public class MenuModel {
    public boolean open;

    public void close(boolean closeAllMenus) {
        open = false;
    }

    public boolean performItemAction(MenuItemEntry item, Object preferredPresenter, int flags) {
        if (item.hasSubMenu()) item.subMenu.open = true;
        return item.hasSubMenu();
    }
}
