package drarania;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Menu;

/**
 * Forwards menu-detect events to the owning Drarania instance together with
 * its menu.
 */
final class ContextMenuListener implements MenuDetectListener {
	private Drarania owner;
	private Menu menu;

	ContextMenuListener(Drarania owner, Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	public final void menuDetected(MenuDetectEvent e) {
		// Passes the owner, the shared display and the menu given at construction; the event
		// itself is not used.
		Drarania.showMenuAtCursor(this.owner, Drarania.display, this.menu);
	}
}
