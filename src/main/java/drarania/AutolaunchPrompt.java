package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import drarania.config.autolaunch.AutolaunchCallback;

final class AutolaunchPrompt implements AutolaunchCallback {

	public final boolean askAutolaunch() {
		// The prompt gets a new shell on the shared display as its parent.
		Shell parent = new Shell(Drarania.display, SWT.ON_TOP);

		MessageBox messageBox = new MessageBox(parent, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO
				| SWT.ICON_QUESTION);
		messageBox.setText("Autolaunch Drarania");
		messageBox
				.setMessage("Would you like Drarania to launch automatically when you start your computer?");

		int ret = messageBox.open();
		parent.dispose();
		// Only a result of SWT.YES counts as consent; closing the box or pressing any other button
		// answers no.
		return ret == SWT.YES;
	}
}
