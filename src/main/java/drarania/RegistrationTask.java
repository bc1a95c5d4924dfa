/*
 * Runs device setup on its own thread: registers the device with the web API unless it already is,
 * fetches the device certificate and key unless both files exist, then has the tray menu check the
 * account and start. The tray menu shows each stage before its network step. Both network steps
 * retry I/O failures after a one-second pause but give up at once on request or response errors,
 * and any failure ends the sequence so the later steps never run. The constructor only prepares
 * the thread; start() launches it.
 */
package drarania;

import java.io.File;
import java.io.IOException;

import drarania.util.Environment;
import drarania.util.Logger;
import drarania.webapi.DraraniaWebApiV2;
import drarania.webapi.errors.RequestException;
import drarania.webapi.errors.ResponseException;

public final class RegistrationTask implements Runnable {
	private static final Logger logger = Logger.getInstance();

	private Thread thread = null;

	private ConnectionController registrationState;
	
	private DraraniaWebApiV2 webApi;

	public RegistrationTask() {
		// The thread runs this object's run(), but only once start() is called.
		this.thread = new Thread(this);
		// The tray menu acts as the ConnectionController that displays each setup stage.
		this.registrationState = Drarania.getTrayMenu();
		this.webApi = DraraniaWebApiV2.getInstance();
	}

	/**
	 * Registers new device under the customers account this is a synchronous
	 * call.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred
	 */
	private void registerDevice(int retries) throws IOException, RequestException, ResponseException {
		if (this.webApi.isRegistered())
			return;
		
		this.registrationState.showRegistering();
		try {
			this.webApi.registerDevice();
		} catch (IOException e) {
			logger.logError("Error loading API", e);
			// With retries of 5 from run(), an I/O failure allows up to six attempts, each a
			// recursive call one lower that shows the registering stage again; only the last
			// attempt notifies the user, and its exception passes back out through every earlier
			// call.
			if (retries > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					logger.logMessage("Interrupted trying to register, exiting");
					ConnectionController.showNotification("Could not register device", "error.generic");
					// An interrupted pause rethrows the original I/O error, not the interruption.
					throw e;
				}
				registerDevice(retries - 1);
			} else {
				ConnectionController.showNotification("Could not register device", "error.generic");
				throw e;
			}
		} catch (ResponseException e) {
			logger.logError("Error loading API", e);
			ConnectionController.showNotification("Could not register device", "error.generic");
			throw e;
		} catch (RequestException e) {
			logger.logError("Error loading API", e);
			ConnectionController.showNotification("Could not register device", "error.generic");
			throw e;
		}
	}

	/**
	 * Download certificates.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred
	 */
	private void downloadCertificates(int retries) throws IOException, RequestException, ResponseException {
		boolean bFoundCertificates;
		File certificateFile, privateKeyFile;

		certificateFile = Environment.getDeviceCertificate();
		privateKeyFile = Environment.getDeviceKey();

		/**
		 * If certificates exist do not download
		 */
		bFoundCertificates = certificateFile.exists() && privateKeyFile.exists();

		// A missing certificate or a missing key file alone is enough to request both files again.
		if (bFoundCertificates) {
			return;
		} else {
			this.registrationState.showRequestingCerts();
			try {
				this.webApi.writeCertificates(certificateFile, privateKeyFile);
			} catch (IOException e) {
				logger.logError("Error loading API", e);
				if (retries > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						logger.logMessage("Interrupted trying to download certificates, exiting");
						ConnectionController.showNotification("Could not download certificates",
								"error.generic");
						throw e;
					}
					// Same retry scheme as registration: up to six attempts with one-second
					// pauses.
					downloadCertificates(retries - 1);
				} else {
					ConnectionController.showNotification("Could not download certificates",
							"error.generic");
					throw e;
				}
			} catch (ResponseException e) {
				logger.logError("Error loading API", e);
				ConnectionController.showNotification("Could not download certificates",
						"error.generic");
				throw e;
			} catch (RequestException e) {
				logger.logError("Error loading API", e);
				ConnectionController.showNotification("Could not download certificates",
						"error.generic");
				throw e;
			}
		}
	}

	public void run() {
		try {
			this.registerDevice(5);
			this.downloadCertificates(5);
			registrationState.showCheckingAccount();
			registrationState.refreshAccountType();
			registrationState.onStart();
		} catch (Exception e) {
			logger.logMessage("Dropped out of registration process");
		}
	}

	public void start() {
		this.thread.start();
	}
}
