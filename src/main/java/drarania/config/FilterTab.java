/*
 * Builds the filters tab of the settings dialog, choosing its content once by whether the tray
 * menu reports a premium account. Premium users get two radio buttons, preset from the stored VPN
 * only flag. Their listeners start VpnPlusThread or VpnOnlyThread, so the filter change runs off
 * the UI thread and then calls the FilterChangeListener given here. Other users get a description
 * and an upgrade button. Either way, the built composite becomes the tab's control.
 */
package drarania.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import drarania.Drarania;
import drarania.util.Logger;

/**
 * Filters tab of the settings dialog.
 * 
 */
public final class FilterTab {
	
	/**
	 * Shared with the listener and thread classes of this package, which log through it.
	 */
	static final Logger LOG = Logger.getInstance();
	
	/* UI */
	private Composite container = null;
	
	private Button vpnOnlyButton = null;
	private Button vpnPlusButton = null;
	private Button upgradeButton = null;
	
	private final TabItem tab;
	
	/**
	 * Package-private so the radio button listeners can hand it to the threads they start. It is
	 * notified from those threads, not from the UI thread.
	 */
	FilterChangeListener listener;
	
	public FilterTab(final TabFolder parent, FilterChangeListener listener) {
		this.listener = listener; 
		
		this.tab = new TabItem(parent, SWT.NONE);
		this.tab.setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.settings.tab.filters"));

		if(drarania.Drarania.getTrayMenu().isPremium()) {
			// The composite's parent is the tab folder, not the tab item, because SWT accepts only
			// a child of the folder itself in TabItem.setControl.
			this.container = new Composite(tab.getParent(), SWT.NONE);
			
			final GridLayout containerLayout;
			(containerLayout = new GridLayout()).numColumns = 1;
			containerLayout.verticalSpacing = 20;
			containerLayout.marginBottom = 10;
			containerLayout.marginTop = 10;
			containerLayout.marginLeft = 5;
			containerLayout.marginRight = 5;
			this.container.setLayout(containerLayout);
		
			{
				final GridData labelData;
				
				(labelData = new GridData()).horizontalAlignment = SWT.FILL;
				labelData.verticalAlignment = SWT.FILL;
				labelData.grabExcessHorizontalSpace = true;
				
				final Label label;
		
				(label = new Label(this.container, SWT.WRAP)).setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.description.1"));
				label.setLayoutData(labelData);
			}
			
			{
				final GridData labelData;
				
				(labelData = new GridData()).horizontalAlignment = SWT.FILL;
				labelData.verticalAlignment = SWT.FILL;
				labelData.grabExcessHorizontalSpace = true;
				
				final Label label;
		
				(label = new Label(this.container, SWT.WRAP)).setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.description.2"));
				label.setLayoutData(labelData);
			}
			
			/* VPN Plus button */
			{
				final GridData buttonData;
				(buttonData = new GridData()).horizontalAlignment = GridData.CENTER;
				buttonData.grabExcessHorizontalSpace = true;
				
				// Radio buttons that share this composite are mutually exclusive under SWT, so
				// selecting one clears the other.
				this.vpnPlusButton = new Button(this.container, SWT.RADIO);
				this.vpnPlusButton.setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.opt.vpnplus"));
				this.vpnPlusButton.addListener(SWT.Selection, new VpnPlusListener(this));
				
				this.vpnPlusButton.setLayoutData(buttonData);
			}
			
			/* VPN only button */
			{
				final GridData buttonData;
				(buttonData = new GridData()).horizontalAlignment = GridData.CENTER;
				buttonData.grabExcessHorizontalSpace = true;
				
				this.vpnOnlyButton = new Button(this.container, SWT.RADIO);
				this.vpnOnlyButton.setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.opt.vpnonly"));
				this.vpnOnlyButton.addListener(SWT.Selection,
					new VpnOnlyListener(this));
				
				this.vpnOnlyButton.setLayoutData(buttonData);
			}
			
			/* Set state */
			if(ConfigurationManager.getInstance().isVpnOnly()) {
				this.vpnOnlyButton.setSelection(true);
			} else {
				this.vpnPlusButton.setSelection(true);
			}
		} else {
			// The non-premium layout uses the same grid settings as the premium one.
			this.container = new Composite(tab.getParent(), SWT.NONE);
			
			final GridLayout containerLayout;
			(containerLayout = new GridLayout()).numColumns = 1;
			containerLayout.verticalSpacing = 20;
			containerLayout.marginBottom = 10;
			containerLayout.marginTop = 10;
			containerLayout.marginLeft = 5;
			containerLayout.marginRight = 5;
			this.container.setLayout(containerLayout);
		
			{
				final GridData labelData;
				
				(labelData = new GridData()).horizontalAlignment = SWT.FILL;
				labelData.verticalAlignment = SWT.FILL;
				labelData.grabExcessHorizontalSpace = true;
				
				final Label label;
		
				(label = new Label(this.container, SWT.WRAP)).setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.description.free"));
				label.setLayoutData(labelData);
			}
			
			/* Upgrade button */
			{
				final GridData buttonData;
				(buttonData = new GridData()).horizontalAlignment = GridData.CENTER;
				buttonData.grabExcessHorizontalSpace = true;
				
				// A push button; each press starts a fresh UpgradeThread through UpgradeListener.
				this.upgradeButton = new Button(this.container, SWT.NONE);
				this.upgradeButton.setText(drarania.Drarania.getUiContext().getTranslations().getString("dialog.filters.opt.upgrade"));
				this.upgradeButton.addListener(SWT.Selection, new UpgradeListener());
				
				this.upgradeButton.setLayoutData(buttonData);
			}
		}
		
		// Attaching the composite here is what makes either layout appear when the tab is
		// selected.
		this.tab.setControl(this.container);
	}
}
