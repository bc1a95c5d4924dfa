/*
 * Shows a small modal progress window while a DiagnosticBundleTask runs on its own thread, and
 * builds a second modal dialog that reports the outcome. The constructor builds the progress shell
 * and registers it as the application's main shell. open() shows that shell and starts the thread.
 * The static helpers work only through the instance's fields: markBundleCreated sets
 * bundleCreated, and buildDialog reads bundleCreated, bundleFile, thankYouMode and
 * showDontShowAgain to decide which rows appear. scheduleReopen hands a WindowReopenTask to the
 * progress shell's display so it runs on the UI thread, and close() deletes the dump file before
 * disposing the result dialog.
 */
package drarania;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import drarania.util.Logger;
import drarania.util.i18n.TranslationBundle;

/**
 * A Dialog to show to the user if a diagnostic dump was triggered.
 */
public final class DiagnosticDialog extends AppBase {

	/**
	 * Static, so ShowFileListener can log through DiagnosticDialog.logger without holding an
	 * instance.
	 */
	static final Logger logger = Logger.getInstance();
	// our owning shell
	Shell dialog = null;
	/**
	 * Created only when showDontShowAgain is true and left null otherwise, so
	 * DontShowAgainListener is only attached in that mode.
	 */
	Button dontShowAgainButton = null;
	Button dismissButton = null;
	/**
	 * True only for the no-argument constructor; it adds the check box row in buildDialog and
	 * makes close() bring the main window to the front.
	 */
	boolean showDontShowAgain = false;
	/**
	 * True only for the two-argument constructor; it swaps the heading text for the thank-you
	 * string and drops the apology row.
	 */
	boolean thankYouMode = false;
	/**
	 * Reset to false in createProgressShell and set to true by markBundleCreated; when true
	 * buildDialog shows the path row with the Show File button, and when false it shows the
	 * failure text.
	 */
	boolean bundleCreated = false;
	/**
	 * Read by buildDialog and ShowFileListener only when bundleCreated is true, so it must be set
	 * by then, otherwise getAbsolutePath is called on null.
	 */
	File bundleFile;
	/**
	 * The progress window from createProgressShell, separate from dialog; open() shows it and
	 * scheduleReopen uses its display to reach the UI thread.
	 */
	Shell shell = null;

	/**
	 * Closes the dialog.
	 */
	public final void close() {

		// The dump sits in the folder returned by getHomeDir, the same place the startup check in
		// Drarania.main looks, so deleting it stops the same dump from triggering this dialog on
		// the next start.
		File f = new File(Drarania.getHomeDir(), "diagnostic.dump");
		logger.log("Dump file:" + f.getAbsolutePath());
		if (f.exists()) {
			logger.log("Deleting dump:" + f.getAbsolutePath());
			f.delete();
		}
		// Only the startup mode returns focus to the main window; the two other modes leave focus
		// where it is.
		if (showDontShowAgain) {
			Drarania.bringToFront();
		}
		dialog.dispose();

	}

	/**
	 * The default mode of the dialog, showing the "don't show again" button as
	 * well.
	 */
	public DiagnosticDialog() {
		showDontShowAgain = true;
		createProgressShell();
	}

	/**
	 * The second mode of the dialog, not showing the "don't show again" option.
	 */
	public DiagnosticDialog(boolean noDontShowAgain) {
		showDontShowAgain = false;
		thankYouMode = false;
		createProgressShell();
	}

	/**
	 * The third mode of the dialog, for showing the "thank you" message.
	 */
	public DiagnosticDialog(boolean noDontShowAgain, boolean thankyou) {
		showDontShowAgain = false;
		thankYouMode = true;
		createProgressShell();
	}

	/**
	 * Builds a two-column window holding one wrapping label, and pack() sizes it to that label.
	 * The local variable shadows the field until the assignment; storing the shell there and as
	 * the main shell lets open() show it and other code reach it through getMainShell().
	 */
	private void createProgressShell() {
		bundleCreated = false;
		// APPLICATION_MODAL blocks input to the other windows, and ON_TOP keeps this one above
		// them while the bundle is generated.
		Shell shell = new Shell(SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.DIALOG_TRIM);
		shell.setText("Drarania");

		shell.setImage(Drarania.getUiContext().loadImage("main16x16"));
		GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 20;
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 5;
		layout.marginRight = 5;

		Label heading = new Label(shell, SWT.WRAP);

		heading.setText("Generating diagnostic bundle, please wait...");
		shell.pack();
		this.shell = shell;
		Drarania.setMainShell(shell);
	}

	/**
	 * Like all SWT widget calls this has to run on the UI thread. The bundle work goes to a new
	 * thread, so the method returns at once and the event loop keeps the progress window painted.
	 */
	public final void open() {
		shell.open();

		Thread t = new Thread(new DiagnosticBundleTask(this));
		t.start();
	}

	/**
	 * Only creates, lays out and packs the widgets; showing the dialog is left to the caller. Rows
	 * in the two-column grid are the heading, then either the path with a Show File button or the
	 * failure text, then the apology unless in thank-you mode, a separator, and last the optional
	 * check box and the dismiss button.
	 */
	static void buildDialog(DiagnosticDialog window) {

		window.dialog = new Shell(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		window.dialog.setText("Drarania");

		window.dialog.setImage(Drarania.getUiContext().loadImage("main16x16"));
		GridLayout flowLayout = new GridLayout();
		window.dialog.setLayout(flowLayout);
		flowLayout.numColumns = 2;
		flowLayout.verticalSpacing = 20;
		flowLayout.marginBottom = 10;
		flowLayout.marginTop = 10;
		flowLayout.marginLeft = 5;
		flowLayout.marginRight = 5;
		TranslationBundle bundle = Drarania.getUiContext().getBundle();
		Label heading = new Label(window.dialog, SWT.WRAP);
		if (!window.thankYouMode)
			heading.setText(bundle.getString("dialog.diagnostic.heading"));
		else
			heading.setText(bundle.getString("dialog.diagnostic.thankyou"));

		// SWT fonts hold native resources that are not freed with the label, so the dispose
		// listener releases this one when the heading is disposed with the dialog.
		Font headFont = new Font(window.dialog.getDisplay(), "Arial", 12,
				SWT.BOLD);
		heading.setFont(headFont);
		heading.addDisposeListener(e -> headFont.dispose());

		GridData data = new GridData();
		// A width hint of 550 pixels together with SWT.WRAP makes long translated text wrap
		// instead of widening the dialog; spanning both columns gives the heading a full row.
		data.widthHint = 550;
		data.horizontalSpan = 2;
		heading.setLayoutData(data);

		if (window.bundleCreated) {

			Label content = new Label(window.dialog, SWT.WRAP);
			content.setText(bundle.getString("dialog.diagnostic.text"));

			GridData data2 = new GridData();
			data2.widthHint = 550;
			data2.horizontalSpan = 2;
			content.setLayoutData(data2);

			// A nested two-column composite keeps the path label and the button side by side,
			// centred as one full-width row of the outer grid.
			Composite c = new Composite(window.dialog, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;

			c.setLayout(gridLayout);
			GridData data3 = new GridData();
			data3.horizontalAlignment = SWT.CENTER;
			data3.horizontalSpan = 2;

			c.setLayoutData(data3);

			Label name = new Label(c, SWT.WRAP);
			name.setText(window.bundleFile.getAbsolutePath());
			GridData data4 = new GridData();
			data4.verticalAlignment = SWT.CENTER;

			name.setLayoutData(data4);

			Button show = new Button(c, SWT.NONE);
			show.setText("Show File");

			GridData data5 = new GridData();
			data5.verticalAlignment = SWT.CENTER;

			show.setLayoutData(data5);

			show.addSelectionListener(new ShowFileListener(window));

		}
		else {

			Label content = new Label(window.dialog, SWT.WRAP);
			content.setText(bundle.getString("dialog.diagnostic.bundlefailed"));

			GridData data2 = new GridData();
			data2.widthHint = 550;
			data2.horizontalSpan = 2;
			content.setLayoutData(data2);

		}

		if (!window.thankYouMode) {

			Label apology = new Label(window.dialog, SWT.WRAP);
			apology.setText(bundle.getString("dialog.diagnostic.apologies"));

			GridData data2 = new GridData();
			data2.horizontalSpan = 2;

			apology.setLayoutData(data2);

		}

		Label separator = new Label(window.dialog, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_IN);

		GridData data3 = new GridData();
		data3.widthHint = 550;
		data3.horizontalSpan = 2;
		separator.setLayoutData(data3);

		// The check box takes column one and the dismiss button column two of the same row;
		// without the check box the dismiss button spans both columns and is right-aligned, as set
		// below.
		if (window.showDontShowAgain) {
			window.dontShowAgainButton = new Button(window.dialog, SWT.CHECK);
			window.dontShowAgainButton.setText(Drarania.getUiContext()
				.getBundle().getString("dialog.diagnostic.dontshowagain"));
			
			window.dontShowAgainButton.addSelectionListener(new DontShowAgainListener(window));
		}

		window.dismissButton = new Button(window.dialog, SWT.NONE);
		window.dismissButton.setText(Drarania.getUiContext().getBundle()
				.getString("dialog.diagnostic.dismiss"));

		GridData pushGrid = new GridData();
		pushGrid.horizontalAlignment = SWT.RIGHT;
		if (!window.showDontShowAgain)
			pushGrid.horizontalSpan = 2;
		window.dismissButton.setLayoutData(pushGrid);
		window.dismissButton.addSelectionListener(new DismissListener(window));
		
		window.dialog.addShellListener(new ShellCloseListener(window));
		
		window.dialog.pack();
	}

	/**
	 * Switches buildDialog to the file-path layout by setting bundleCreated; the returned value is
	 * always true.
	 */
	static boolean markBundleCreated(DiagnosticDialog window, boolean success)
	{
		window.bundleCreated = true;
		return true;
	}

	/**
	 * Lets code on any thread queue the WindowReopenTask with asyncExec, which returns at once and
	 * later runs the task on the display's UI thread, where widgets may be touched.
	 */
	static void scheduleReopen(DiagnosticDialog window)
	{
		WindowReopenTask r = new WindowReopenTask(window);
		window.shell.getDisplay().asyncExec(r);
	}
	
}
