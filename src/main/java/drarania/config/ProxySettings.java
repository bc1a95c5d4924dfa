/*
 * Resolves the proxy to use from configuration and renders it as http-proxy configuration lines.
 * fromSettings maps the stored proxy choice to a mode. AUTO mode probes for a system proxy during
 * construction, so host and port are already filled, or left null, when the object is returned.
 * isEnabled and toString then read only the mode, host and port, and toString also consults
 * ProxyAuth in manual mode.
 */
package drarania.config;

import java.io.File;
import java.net.URISyntaxException;

import drarania.AppBase;
import drarania.util.Logger;
import drarania.util.proxy.ProxyIdentifier;

public final class ProxySettings {

	private static final Logger log = Logger.getInstance();
	
	private String host=null;
	private String port=null;
	private ProxyMode mode=null;
	
	
	/** Builds a new proxy detector from user settings */
	public static ProxySettings fromSettings() {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		String px = cm.getProxy();
		// A null or "none" setting disables the proxy, "custom" takes host, port and auth from
		// configuration, and any other value selects auto-detection.
		if (px == null)
			return new ProxySettings(ProxyMode.NONE);
		else if (px.equals("none"))
			return new ProxySettings(ProxyMode.NONE);
		else if (px.equals("custom"))
			return new ProxySettings(ProxyMode.MANUAL,cm.getProxyAddress(),cm.getProxyPort(),cm.getProxyAuth());
		else
			return new ProxySettings(ProxyMode.AUTO);
		
	}
	
	private ProxySettings(ProxyMode mode, String host, String port, String auth) {
		this.mode = mode;
		this.host = host;
		this.port = port;
	}
	
	private ProxySettings(ProxyMode mode) {
		this.mode = mode;
		this.host = null;
		this.port = null;
		
		if (mode == ProxyMode.AUTO) {
			try {
				this.detectSystemProxy();
			}
			catch (URISyntaxException ex) {
				log.error("Could not get proxy config for auto mode",ex);
			}
		}
	}
	
	private void detectSystemProxy()
	throws URISyntaxException
	{
		log.info("detecting system proxy if any");
		host = null;
		port = null;
		
		// Tries each test URL in order and keeps the first proxy detected; if none reports one,
		// host stays null and isEnabled returns false for AUTO.
		for (int i=0; i<AppBase.testUrls.length; i++) {
			log.info("trying target URL "+AppBase.testUrls[i]);
			if (ProxyIdentifier.detect(AppBase.testUrls[i])) {
				log.info("ProxyIdentifier: got proxy "+ProxyIdentifier.getHost()+":"+ProxyIdentifier.getPort());
				host = ProxyIdentifier.getHost();
				port = String.valueOf(ProxyIdentifier.getPort());
				return;
			}
			else {
				log.info("target URL "+AppBase.testUrls[i]+": either no proxy or target is blocked");
			}
		}
		
	}
	
	public final boolean isEnabled() {
		if (mode == ProxyMode.NONE)
			return false;
		
		if (mode == ProxyMode.MANUAL)
			return true;
		
		if (host != null)
			return true;
		else 
			return false;
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		// NONE mode, and AUTO mode with no host found, yield an empty string.
		if (mode != ProxyMode.NONE) {
			
			if (mode == ProxyMode.AUTO) {
				if (host == null) {
					log.info("auto proxy on, but no usable proxies found. passing by.");
				}
				else {
					String px = (host+" "+port);
					log.info("auto proxy on, found proxy address "+px);
					sb.append("http-proxy ").append(px).append("\n");
				}
			}
			else if (mode == ProxyMode.MANUAL) {
				sb.append("http-proxy ").append(host).append(" ").append(port);
				String auth = ConfigurationManager.getInstance().getProxyAuth();
				if (auth.equals("file")) {
					try {
						// Appends the decrypted credentials file path after host and port; for
						// example, C:\tmp\sfpa1.pxy is written as "C:\\tmp\\sfpa1.pxy". If the
						// export fails, the line is written without a path.
						File pa = ProxyAuth.exportToTempFile();
						// quote the path and escape backslashes
						sb.append(" \"").append(pa.getAbsolutePath().replace("\\","\\\\")).append("\"");
					}
					catch (Exception e) {
						log.info("Could not generate proxy config file: "+e.getMessage());
					}
				}
				sb.append("\n");
			}
			
		}
		
		return sb.toString();
	}	 
}
