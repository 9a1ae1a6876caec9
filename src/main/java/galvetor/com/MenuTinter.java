/*
 * Passes every item of a toolbar's menu, and every item one submenu level below it, to
 * MenuItemTints.tint with one colour. The walk is posted to the toolbar, so it runs later on the
 * toolbar's message queue and not during the call, and a null toolbar does nothing.
 */
package galvetor.com;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public final class MenuTinter {
	public static void tintMenuItems(final Toolbar toolbar, final int color){
		if (toolbar != null){toolbar.post(new Runnable(){@Override public final void run(){
			Menu mainMenu = toolbar.getMenu();
			if (mainMenu != null){
				final int menuSize = mainMenu.size();
				for(int i = 0; i < menuSize; i++){
					MenuItem item = mainMenu.getItem(i);
					MenuItemTints.tint(item, color);

					if (item.hasSubMenu()){
						SubMenu subMenu = item.getSubMenu();
						final int subMenuSize = subMenu.size();

						for(int j = 0; j < subMenuSize; j++){
							MenuItem subItem = subMenu.getItem(j);
							MenuItemTints.tint(subItem, color);
						}
					}
				}
			}
		}});}
	}
}
