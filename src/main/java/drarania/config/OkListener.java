/*
 * On OK, records the dontShowAgain choice by turning off warn-on-exit and saving the
 * configuration, then calls MainWindow.exit(true).
 */
package drarania.config;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import drarania.MainWindow;
import drarania.Drarania;

final class OkListener extends SelectionAdapter {

	private ExitDialog dialog;
	
	OkListener(ExitDialog attachTo) {
		this.dialog = attachTo;
	}
	
	public void widgetSelected(SelectionEvent event) {
		if (dialog.dontShowAgain) {
			ConfigurationManager.getInstance().setWarnOnExit(false);
			Drarania.getConfig().save();
		}
		MainWindow.exit(true);
	}

}
