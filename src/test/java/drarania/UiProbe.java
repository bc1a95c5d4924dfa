package drarania;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import drarania.connection.ConnectionManager;
import drarania.util.Environment;

/**
 * Test helper run as a subprocess: the program's main() with one step posted to its event loop,
 * which works the window and the tray menu through their own listeners and prints what it sees.
 * "window": hide, tray double-click, tray Quit answered in the exit dialog. "banner": once the
 * tier is known, a banner click and the tray's VPN test item. "recovery": openvpn of the connect on
 * launch killed, then the toggle button pressed twice (disable, enable); it prints the start pages.
 */
public final class UiProbe {
	public static void main(String[] args) throws Exception {
		Drarania.display.asyncExec(() -> step(args[0]));
		Drarania.main(args[0].equals("recovery") ? new String[] { "-N" }
				: new String[] { "--dont-open-startpage", "-N" });
	}

	static void select(org.eclipse.swt.widgets.Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	static Object field(String name) throws Exception {
		Field f = Drarania.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static MenuItem quitItem() throws Exception {
		for (MenuItem item : ((Menu) field("trayMenu")).getItems())
			if (item.getText().equals(Drarania.uiContext.getBundle().translate("quit")))
				return item;
		throw new IllegalStateException("no Quit item");
	}

	static int pages() {
		String opened = ProgramHarness.read(new File(System.getenv("HOME"), "opened-urls"));
		return opened.split("//start\\.").length - 1;
	}

	static String statusText() {
		String[] text = new String[1];
		Drarania.display.syncExec(() -> text[0] = Drarania.getMainWindow().getStatusLabel().getText());
		return text[0];
	}

	static void toggle() {
		Drarania.display.asyncExec(
				() -> Drarania.getMainWindow().getToggleButton().notifyListeners(SWT.MouseDown, new Event()));
	}

	static void recovery() {
		try {
			ConnectionManager cm = ConnectionManager.getInstance();
			File pid = new File(Environment.getAppDataPath(), "openvpn.pid");
			System.out.println("connected=" + ProgramHarness.waitFor(120, cm::isAlive));
			ProgramHarness.waitFor(20, () -> pages() == 1);
			String before = ProgramHarness.read(pid).trim();
			ProgramHarness.killPidFile(pid);
			System.out.println("recovered=" + ProgramHarness.waitFor(120, () -> {
				String now = ProgramHarness.read(pid).trim();
				return cm.isAlive() && !now.isEmpty() && !now.equals(before);
			}));
			ProgramHarness.waitFor(20, () -> !cm.isRecovering());
			System.out.println("pages after recovery=" + pages());
			toggle();
			System.out.println("disabled="
					+ ProgramHarness.waitFor(60, () -> statusText().equals("Drarania is disabled")));
			toggle();
			System.out.println("enabled again=" + ProgramHarness.waitFor(120, cm::isAlive));
			ProgramHarness.waitFor(20, () -> pages() > 1);
			System.out.println("pages=" + pages());
			MainWindow.exit(false);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(3);
	}

	static void step(String name) {
		try {
			MainWindow w = Drarania.getMainWindow();
			if (name.equals("recovery")) {
				new Thread(UiProbe::recovery).start();
				return;
			}
			if (name.equals("window")) {
				w.shell.notifyListeners(SWT.Iconify, new Event()); // what the hide button raises
				System.out.println("hidden=" + !w.isShown());
				Drarania.trayItem.notifyListeners(SWT.DefaultSelection, new Event());
				System.out.println("shown=" + w.isShown());
				select(quitItem());
				for (Shell s : Drarania.display.getShells())
					for (Control c : s.getChildren())
						if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
							select(c); // don't show again
							for (Control ok : s.getChildren())
								if (ok instanceof Button && ((Button) ok).getText().equals("OK"))
									select(ok);
						}
				System.out.println("still running");
			} else if (w.getBanner().state == BannerState.CHECK) {
				Drarania.display.timerExec(500, () -> step(name));
				return;
			} else {
				System.out.println("tier=" + Drarania.getTrayMenu().accountType);
				w.getBanner().mouseUp(null);
				select((MenuItem) field("vpnTestItem"));
				Thread.sleep(3000);
				System.out.println("banner=" + w.getBanner().state);
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof PremiumPollThread)
						System.out.println("polling");
				MainWindow.exit(false); // stops openvpn if the stored setting connected on launch
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(3);
	}
}
