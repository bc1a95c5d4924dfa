/*
 * Builds a modal warning dialog shown before the application exits, with a message chosen by
 * whether the connection manager reports a connection. The constructor creates and lays out every
 * widget and wires the checkbox and both buttons to listeners that receive this dialog. It then
 * centres the shell on the primary monitor, and show() must be called afterwards to display it.
 * The package-visible shell and dontShowAgain fields are the state those listeners read and
 * change.
 */
package drarania.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import drarania.AppBase;
import drarania.Drarania;

public final class ExitDialog extends AppBase {

	Shell shell = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private Display display = null;
	
	/**
	 * Starts false to match the unchecked checkbox; DontShowListener toggles it and OkListener
	 * reads it.
	 */
	boolean dontShowAgain = false;
	
	public ExitDialog(Display disp) {
		display = disp;
		shell = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE);
		shell.setImage(Drarania.getResources().getImage("main16x16"));
		shell.setText(Drarania.getResources().getMessages().getString("warning"));
		
		GridLayout grid = new GridLayout();
		shell.setLayout(grid);
		// Three columns let the label and checkbox span the full width while OK takes two columns
		// and Cancel the third, which puts both buttons at the right.
		grid.numColumns = 3;
		grid.verticalSpacing = 20;
		grid.marginBottom = 10;
		grid.marginTop = 10;
		grid.marginLeft = 15;
		grid.marginRight = 15;
		
		String warnText=null;
		if (!Drarania.getConnectionManager().isConnected()) {
			warnText = Drarania.getResources().getMessages().getString("disconnected.exitmessage");
		}
		else {
			warnText = Drarania.getResources().getMessages().getString("connected.exitmessage");
		}
		
		Label warnLabel = new Label(shell,SWT.NONE);
		warnLabel.setText(warnText);
		GridData gridl = new GridData();
		gridl.horizontalSpan = 3;
		gridl.horizontalAlignment = SWT.FILL;
		warnLabel.setLayoutData(gridl);
		
		Button dontShowAgainCheckbox = new Button(shell,SWT.CHECK);
		dontShowAgainCheckbox.setText(Drarania.getResources().getMessages().getString("dialog.exit.dontshowagain"));
		dontShowAgainCheckbox.addListener(SWT.Selection, new DontShowListener(this));
		
		GridData gridd = new GridData();
		gridd.horizontalSpan = 3;
		gridd.horizontalAlignment = SWT.FILL;
		dontShowAgainCheckbox.setLayoutData(gridd);
		
		
		
		okButton = new Button(shell,SWT.NONE);
		okButton.setText("OK");
		GridData gridOK = new GridData();
		gridOK.horizontalAlignment = SWT.RIGHT;
		gridOK.horizontalSpan = 2;
		okButton.setLayoutData(gridOK);
		okButton.addSelectionListener(new OkListener(this));
		
		cancelButton = new Button(shell,SWT.NONE);
		cancelButton.setText(Drarania.getResources().getMessages().getString("dialog.settings.cancel"));
		cancelButton.addSelectionListener(new CancelListener(this));
		GridData cancelBtnLayout = new GridData();
		cancelButton.setLayoutData(cancelBtnLayout);
		
		// Packing first gives the shell its preferred size, which the centring below reads back
		// through getBounds.
		shell.pack();
		shell.layout();
		
		Monitor prim = display.getPrimaryMonitor();
		Rectangle bounds = prim.getBounds();
		
		Rectangle rect = shell.getBounds();
		// Centres within the primary monitor's bounds; for example, a 400x150 shell on a 1920x1080
		// monitor at 0,0 lands at x=760, y=465.
		int x = bounds.x + ((bounds.width - rect.width) / 2);
		int y = bounds.y + ((bounds.height - rect.height) / 2);
		shell.setLocation(x, y);
	}
	
	public final void show() {
		if (shell != null) {
			shell.open();
			shell.forceActive();			
		}
	}
		
}
