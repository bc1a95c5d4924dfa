/*
 * Calls buildDialog, then closes and disposes the owner's shell if one is set, and makes the
 * owner's dialog the main shell before opening it.
 */
package drarania;

final class WindowReopenTask implements Runnable {
	
	/** dialog whose shell is replaced */
	private DiagnosticDialog owner;
	
	WindowReopenTask(DiagnosticDialog d) {
		owner = d;
	}
	@Override
	public final void run() {
		DiagnosticDialog.buildDialog(owner);
		if (owner.shell != null) {
			owner.shell.close();
			owner.shell.dispose();
		}
		Drarania.setMainShell(owner.dialog);
		owner.dialog.open();
	}
}
