/*
 * Attaches the given listeners to the Quit, About and Preferences items of the display's system
 * menu, and renames the About item after the application name.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the Quit, About and Preferences items of the Mac OS X application menu.
 */
final class CocoaUIEnhancer {

	private final String appName;

	CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	final void hookApplicationMenu(Display display, Listener quitListener,
			Listener aboutListener, Listener preferencesListener) {
		Menu menu = display.getSystemMenu();
		// SWT returns no system menu on platforms that lack one, so nothing is hooked there. Items
		// with any other ID are left as they are.
		if (menu == null)
			return;
		for (MenuItem item : menu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_QUIT:
				item.addListener(SWT.Selection, quitListener);
				break;
			case SWT.ID_ABOUT:
				item.setText("About " + appName);
				item.addListener(SWT.Selection, aboutListener);
				break;
			case SWT.ID_PREFERENCES:
				item.addListener(SWT.Selection, preferencesListener);
				break;
			default:
				break;
			}
		}
	}
}
