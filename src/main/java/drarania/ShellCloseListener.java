/*
 * Closes the owning DiagnosticDialog when the shell it listens to receives a close event;
 * activate, deactivate, iconify and deiconify events do nothing.
 */
package drarania;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

final class ShellCloseListener implements ShellListener {
	
	/** dialog closed together with its shell */
	private DiagnosticDialog owner;
	
	ShellCloseListener(DiagnosticDialog d) {
		owner = d;
	}
	
	@Override
	public final void shellActivated(ShellEvent e) {
		
	}
	
	@Override
	public final void shellClosed(ShellEvent e) {
		owner.close();
	}
	
	@Override
	public final void shellDeactivated(ShellEvent e) {
		
	}
	
	@Override
	public final void shellDeiconified(ShellEvent e) {
		
	}
	
	@Override
	public final void shellIconified(ShellEvent e) {
		
	}
	
}
