package drarania;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("EI_EXPOSE_REP")
public final class AboutDialog extends AppBase {

	private Shell shell;

	/**
	 * The version comes from Drarania.getVersion() each time a dialog is created.
	 */
	private final String aboutText =
		// Add a line to make the text more readable.
		"\n\nexamplevpn" +
		// Add the version number at runtime.
		"\nVersion " + Drarania.getVersion() + 
		"\n\n\n";
	
	/**
	 * Open either a legal document file or a third-party license file
	 * and write it to a read-only <code>Text</code> widget.
	 * 
	 * @param name The name of the file to open.
	 * @param textToWrite The <code>Text</code> widget to read the file to.
	 */
	private static void loadTextFile(final String name, final Text textToWrite) {
		final StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;

		try{
			// Make a BufferedReader and FileReader around the file
			final FileReader input =
					new FileReader(Drarania.getWorkingDir()
					+ System.getProperty("file.separator") + name);
			reader = new BufferedReader(input);
			
			// Read the lines 1 at a time and append them to the string buffer
			String line = null;
			// Every line, the last included, gets "\n", so lines "a" and "b" give "a\nb\n".
			while((line = reader.readLine()) != null)
				buffer.append(line + "\n");

		// Catch an error, probably a file IO error, and print for debugging
		}catch(final IOException ex){
			// Log where the file was looked for and print the stack trace.
			Drarania.getLogger().info("Looked in " + Drarania.getWorkingDir()
					+ System.getProperty("file.separator") + name
					+ " when stayed in " + Drarania.getWorkingDir());
			ex.printStackTrace();

		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch(final IOException ex){
					Drarania.getLogger().info("Could not close text file");
				}
			}
		}
		// Put the text in the file into the Text widget
		textToWrite.setText(new String(buffer));
	}
	
	public AboutDialog(final Shell parent){
		
		shell = new Shell(parent, 
				SWT.TITLE|SWT.MODELESS|SWT.APPLICATION_MODAL|
				SWT.DIALOG_TRIM|SWT.MODELESS|SWT.CLOSE);
		shell.setImage(Drarania.getUiContext().getImage("main16x16"));
		shell.setText(Drarania.getUiContext().getMessages().getString("dialog.about"));
		// The size must be set before reading the shell bounds for centering.
		shell.setSize(405, 385);
		
		// Center the shell
		final Monitor primary = shell.getMonitor();
		final Rectangle bounds = primary.getBounds();
		final Rectangle shellRect = shell.getBounds();
		// With a monitor 1920 wide at x 0 and a shell 405 wide, x = (1920 - 405) / 2 = 757.
		final int x = bounds.x + (bounds.width - shellRect.width) / 2;
		final int y = bounds.y + (bounds.height - shellRect.height) / 2;
		shell.setMinimized(false);
		shell.setMaximized(false);
		shell.setLocation(x, y);
		shell.setVisible(true);
		
		// Put the banner graphic in the dialog
		final Label iconLabel = new Label(shell, SWT.NONE);
		iconLabel.setImage(Drarania.getUiContext().getImage("banner"));
		final GridData image = new GridData(400, 120);
		iconLabel.setLayoutData(image);
		iconLabel.setSize(400, 120);
		
		final CTabFolder tabFold = new CTabFolder(shell, SWT.NONE);
		tabFold.setSimple(false);
		// The tab folder starts at y 121, just below the 120-pixel banner.
		tabFold.setLocation(0, 121);
		tabFold.setSize(400, 235);
		
		final CTabItem firstTab = new CTabItem(tabFold, SWT.NONE);
		firstTab.setText("About examplevpn");
		
		// A control given to CTabItem.setControl must have the tab folder as its parent.
		final Composite composite = new Composite(tabFold, SWT.BORDER);
		composite.setLayout(new GridLayout(1,false));
		
		final Label version = new Label(composite, SWT.CENTER);
		version.setText(aboutText);
		version.setVisible(true);
		final GridData gridDataLabel = new GridData();
		gridDataLabel.widthHint = 385;
		version.setLayoutData(gridDataLabel);
		
		// Add a link to the website
		final Link link = new Link(composite, SWT.NONE);
		link.setText("<a href=\"http://www.examplevpn.example\">http://www.examplevpn.example</a>");
		link.setToolTipText("examplevpn on the Internet");
		link.setVisible(true);
		// For a Link, event.text is the href of the clicked anchor.
		link.addListener(SWT.Selection, new LinkListener(this));
		final GridData gridDataLink = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		link.setLayoutData(gridDataLink);
		gridDataLink.horizontalAlignment = SWT.CENTER;
		link.setLayoutData(gridDataLink);

		firstTab.setControl(composite);
		
		final CTabItem secondTab = new CTabItem(tabFold, SWT.NONE);
		secondTab.setText("Legal Copyright");
		
		// Parented to the tab folder, as setControl requires.
		final Text copyRightText = new Text(tabFold, 
				SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		copyRightText.setLayoutData(new GridData(395, 235));
		copyRightText.setLocation(0, 121);
		copyRightText.setSize(395, 235);
		copyRightText.setEditable(false);
		// A missing COPYING file leaves this tab empty.
		loadTextFile("COPYING", copyRightText);

		secondTab.setControl(copyRightText);
		
		shell.open();
		// Brings the dialog to the front after opening.
		shell.forceActive();
	}
	
	public Shell getShell(){
		return shell;
	}
	
	/**
	 * Opens the target with the program the system associates with it.
	 */
	public static void openExternal(final String url){
		Program.launch(url);
	}
}
