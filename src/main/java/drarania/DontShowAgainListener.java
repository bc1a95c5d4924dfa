/*
 * Saves the choice to stop showing the diagnostic dialog when its check box gets ticked.
 */
package drarania;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Stores the "don't show again" choice of the diagnostic dialog.
 */
final class DontShowAgainListener extends SelectionAdapter {

	private DiagnosticDialog dia = null;

	DontShowAgainListener(DiagnosticDialog dia)
	{
		this.dia = dia;
	}

	public final void widgetSelected(SelectionEvent e) {
		// Unticking writes nothing, so a saved false stays in place.
		if (dia.dontShowAgainButton.getSelection()) {
			Drarania.getConfig().setShowDiagnosticDump(false);
			Drarania.getConfig().save();
		}

	}

}
