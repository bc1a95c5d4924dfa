package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Closes the diagnostic dialog when the dismiss button is clicked.
 */
final class DismissListener extends SelectionAdapter {
	private DiagnosticDialog dia = null;

	DismissListener(DiagnosticDialog dia)
	{
		this.dia = dia;
	}

	public final void widgetSelected(SelectionEvent e) {
		// close() rather than dispose() sends the shell close event, so the ShellCloseListener
		// added in buildDialog() runs.
		dia.dialog.close();
	}
}
