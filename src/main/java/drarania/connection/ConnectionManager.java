package drarania.connection;

import core.CoreService;
import core.ProcessLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drarania.Drarania;
import drarania.config.ConfigurationManager;
import drarania.config.ProxySettings;
import drarania.connection.config.ConfigList;
import drarania.connection.errorhandling.ErrorEntry;
import drarania.connection.errorhandling.ErrorHandlerImpl;
import drarania.connection.preflight.NoServersException;
import drarania.connection.preflight.ServerConfigManager;
import drarania.events.DispatchedEvent;
import drarania.events.EventDispatcher;
import drarania.events.TypedListener;
import drarania.session.filtering.FilterException;
import drarania.session.filtering.FilterManagement;
import drarania.session.filtering.FilterManagementImpl;
import drarania.util.TickListener;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.POSIX;
import drarania.util.ProcessException;
import drarania.util.ProcessUtility;
import drarania.util.events.EventLogger;
import drarania.util.events.OpenVpnWillRecoverEvent;
import drarania.util.events.StartConnectEvent;
import drarania.util.i18n.Localizer;

/**
 * This class manages the shell openvpn process behaviour and its corresponding configuration
 * settings.
 */
public final class ConnectionManager {
  
  static final Logger log = Logger.getInstance();
  static final EventLogger eventBus = EventLogger.getInstance();

  /**
   * Eagerly created singleton. Its constructor registers the console status command, so that
   * happens once, at class load.
   */
  private static ConnectionManager instance = new ConnectionManager();

  Thread watcherThread = null;
  boolean watcherStopRequested;
  boolean watcherActive = true;
  
  int timeoutMillis = 0;
  Lock stateLock = null;
  long failedIpChecks = 0;
  TickListener restoreTask = null;

  private boolean recovering = false;
  
  /**
   * One lock for the whole application. runPreflight returns early while it is held.
   */
  private static ProcessLock processLock = new ProcessLock();
  
  /**
   * The configured timeout is in seconds, so 30 becomes 30000 ms.
   */
  public final void resetTimeout() {
    this.failedIpChecks = 0L;
    this.timeoutMillis = Drarania.getConfig().getConnectTimeout() * 1000;
  }
  
  public final boolean isRecovering() {
    return recovering;
  }
  
  public final void setRecovering(boolean recovering) {
    this.recovering = recovering;
  }
  
  /**
   * Copy-on-write, so listeners can be added while onProcessExited iterates over them.
   */
  final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
  public final void addConnectionListener(ConnectionListener l) {
    log.info("Adding ConnectionListener");
    listeners.add(l);
  }
  
  /**
   * The lock must be held for createCondition, await and signal. Condition throws
   * IllegalMonitorStateException otherwise.
   */
  public final void createCondition() {
    this.condition = lock.newCondition();
  }
  
  public final void acquireLock() {
    this.lock.lock();
  }
  
  /**
   * Returns at once if no condition was created or it was already signalled.
   */
  public final void await() throws InterruptedException {
    if(this.condition != null)
      this.condition.await();
  }
  
  public final void signal() {
    if(this.condition != null) {
      this.condition.signal();
      // One-shot: once cleared, later awaits return immediately until createCondition runs again.
      this.condition = null;
    }
  }
  
  public final void releaseLock() {
    this.lock.unlock();
  }
  
  
  /** OpenVpn process. */
  private Process openvpnProcess;

  /** Interprocessor communication mechanism (OpenVpn management interface client). */
  private ManagementClient managementClient = null;
  
  /** Reference to named temporary file to keep (OpenVpn) connection profile. */
  private File configFile = null;
  
  /** Internal event listener registry. */
  private EventDispatcher localListeners = new EventDispatcher();
  
  /** Reference to application settings. */
  private ConfigurationManager settings;
  
  private String remoteAddress;
  
  public String localAddress;
  
  public String protocol = null;
  
  private String workingDirectory = null;
  
  /** Preprocessed server list. */
  private ConfigList serverConfig = null;
  
  ProxySettings profile = null;
  
  
  private static final ErrorHandlerImpl errorHandler = ErrorHandlerImpl.create();
  
  private boolean paused = false;

  private ErrorEntry lastError;
  
  String ipBeforeConnect = null;
  
  final ConnectionStateMachine stateMachine = new ConnectionStateMachine(this);
  
  boolean restoring = false;

  int retryCount = 0;
  
  private Lock lock = new ReentrantLock();
  
  private Condition condition;
  
	/**
   * @return the remote address
   */
  public final String getRemoteEndpoint() {
    return remoteAddress;
  }
	
  private ConnectionManager() {
    this.workingDirectory = Environment.getWorkingDirectory();
    this.stateLock = new ReentrantLock();
    
    CoreService.getInstance().registerCommand(new ConnectionStatusCommand(this));
    this.restoreTask = new LostConnectionHandler(this);
    
    log.info("Set application working directory to: " + this.workingDirectory);
  }
  
  public final synchronized boolean isInProgress() {
    return this.stateMachine.isInState(ConnectionStatus.IN_PROGRESS);
  }
  
  public final synchronized boolean isAlive() {
    return this.stateMachine.isInState(ConnectionStatus.ALIVE);
  }

  public final boolean isConnected() {
    return isAlive();
  }
  
  /**
   * Dispatches particular event. 
   * @param e Event reference.
   * @see #removeEventListener(TypedListener)
   */
  public final void dispatchEvent(DispatchedEvent e) {
    this.localListeners.notifyListeners(e);
    
  }

  /**
   * Remove listener from map of listeners. 
   * @param l Reference to the internal listener installed once connection procedure takes place.
   * @see #dispatchEvent(DispatchedEvent)
   */
  public final void removeEventListener(TypedListener l) {
	  if(ConfigurationManager.getInstance().isDebugConsole()){
		  Logger.logStatic(this);
	  }
    this.localListeners.removeListener(l);
  }
  
  /**
   * Property: Application settings.
   * @param settings Object wrapping application settings.
   */
  public final void setSettings(ConfigurationManager settings) {
    this.settings = settings;
  }
  
  /**
   * @return The single instance.
   */
  public static ConnectionManager getInstance() {
    return ConnectionManager.instance;
  }
  
  /**
   * A connect that succeeds within 200 ms means something listens, so the port is taken. Any
   * IOException, including a timeout or refusal, counts as free. The socket is closed in every
   * case.
   */
  private static boolean isPortAvailable(short port) {
    Socket s = new Socket();
    boolean ret = true;
    InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
    try {
      s.connect(addr, 200);
      ret = false;
    }
    catch(IOException ex) {
      ret = true;
    }
    finally {
      try {
        s.close();
      } 
      catch (IOException e) {
      }
    }
    return ret;
  }
  
  /**
   * Fetches the server list used for the next connection attempt.
   * @throws NoServersException 
   */
  public final void runPreflight() throws NoServersException {
	Logger.logStatic(this);
	
	// Returns without fetching servers while openvpn holds the process lock, so serverConfig keeps
	// its previous value.
	if (processLock.busy()) {
		log.info("plock is aready held [" + processLock.getName() + "]");
		return;
	}
	
	eventBus.log(new StartConnectEvent());
	  
	// Addresses are cleared only after both early-return checks pass.
	if(this.stateMachine.isInState(ConnectionStatus.IN_PROGRESS)) {
		  log.info("Connection already in progress. Ignoring.");
	      return;
	}
	  //clean up
	  this.remoteAddress = null;
	  this.localAddress = null;
	ServerConfigManager manager = new ServerConfigManager();
    // UDP servers are requested only when TCP is not forced and the proxy profile is disabled.
    // settings and profile must be set first, or this throws NullPointerException.
    boolean udp = !this.settings.isUseTcp() && !this.profile.isEnabled();
  this.serverConfig = manager.getServers(udp);
  }
  
  /**
   * connect() should only be used to restore the connection 
   * as in case of timeout or wakeup, and it should assume that runPreflight()
   * has already been run
   */
  public final void connect() { 
	  launchOpenVpn();
  }
  
  /**
   * Establishes OpenVPN connection on a separate thread.
   */
  public final void onConnectButtonPressed() {
	// The caller returns immediately; the work runs on NetworkWaitThread.
	Thread t = new NetworkWaitThread(this, "ConnectButtonPressed");
	t.start();

  }
  
	/**
	 * Resets the local listeners, installs the finalizing listener and
	 * starts the connection thread.
	 * 
	 * @param authenticate passed on to the connection thread.
	 * @see drarania.connection.ServerLocateThread
	 */
	void startConnectionThread(boolean authenticate) {
		Logger.logStatic(this);

    ConnectionManager manager = Drarania.getConnectionManager();
    ConnectOutcomeListener listener = new ConnectOutcomeListener(this);
    log.info("Adding finalized listener to ConnectionManager");
    // Listeners from an earlier attempt are removed, so only the new finalizer receives this
    // attempt's events.
    manager.localListeners.clear();

  	 if(ConfigurationManager.getInstance().isDebugConsole()){
  	  Logger.logStatic(manager);
    }
    
    manager.localListeners.addListener(listener);
    Thread t = new ServerLocateThread(this, "conn", authenticate);
    t.start();
	}

	
	/**
	 * Ends an attempt that could not start: ERROR state, and the message to the listeners.
	 */
	final void connectionFailed(String msg) {
		log.info("Connection failed: " + msg);
		this.stateMachine.setState(ConnectionStatus.ERROR);
		for (ConnectionListener l : this.listeners) {
			l.onErrorMessage(msg);
		}
	}

	/**
	 * Stops the IP watcher; the code, if any, is logged.
	 */
	final void stopWatcher(Integer code) {
		log.info("Stopping IP watcher (" + code + ")");
		this.watcherStopRequested = true;
		Drarania.getSessions().remove("watcher");
		if (this.watcherThread != null) {
			this.watcherThread.interrupt();
		}
	}

	public final void abortConnection() {
	    // Nothing is done when already DISCONNECTED, SHOULD_STOP or ERROR. Otherwise the
	    // disconnect runs on its own thread.
	    if(!stateMachine.isInState(ConnectionStatus.DISCONNECTED, ConnectionStatus.SHOULD_STOP, ConnectionStatus.ERROR)) {
	      Thread t = new DisconnectThread(this, "AbortConnection");
	      t.start();
	    }
	    else
	      log.info("Connection already stopped, aborting abort");
	}
	
	/**
	 * Spawns the openvpn process with a temporary configuration file and a
	 * free local management port, then reads its output until the connection
	 * is established, an error is recognised or the process ends.
	 */
	  public final void launchOpenVpn() {
		log
				.info("Pre-connection network state:"
						+ Environment.getNetworkState());

	    // Set first so that runPreflight rejects a second attempt while this one starts.
	    this.stateMachine.setState(ConnectionStatus.IN_PROGRESS);
	    
		List<String> cmd = new LinkedList<String>();

		/** Prepare command line arguments: first of all the path to openvpn executable. */
		String ovpn = "openvpn";
		String op = ConfigurationManager.getInstance().getOpenVpnDir();
		// The configured directory is used only if it exists. The separator is added only when
		// missing, e.g. "/opt/ovpn" gives "/opt/ovpn/openvpn". Otherwise, on Windows the working
		// directory is used; elsewhere bare "openvpn" is left to the system lookup.
		if((op != null) && new File(op).exists()) {
		  if(!op.endsWith(System.getProperty("file.separator")))
		    ovpn = op + System.getProperty("file.separator") + ovpn;
		  else
		    ovpn = ConfigurationManager.getInstance().getOpenVpnDir() + ovpn;
		}
		// OS type 0 is Windows
		else if(Environment.getOsType() == 0) {
		  ovpn = this.workingDirectory + System.getProperty("file.separator") + ovpn;
		}

			// fall back to the default profile name if none is set or it does not exist
			String configFilename = ConfigurationManager.getInstance().getConfigFile();
			
			// Only the stored profile name is reset. The file openvpn reads is the temp file
			// written below.
			if ((configFilename == null) || !(new File(Environment.getAppDataPath(), configFilename)).exists()) {
				ConfigurationManager.getInstance().setConfigFile("spotfluxm.ovpn.spf");
			}

		  try {
			OpenVpnConfigBuilder builder = new OpenVpnConfigBuilder();
			builder.servers = this.serverConfig;
			builder.proxy = this.profile;
			builder.caFile = new File("ca");
			builder.certFile = Environment.getDeviceCertificate();
			builder.keyFile = Environment.getDeviceKey();

			File appDataPath = new File(Environment.getAppDataPath());
			if (!appDataPath.exists())
				appDataPath.mkdir();
			// The temp config lives in the app data directory. It is deleted after a successful
			// connect; deleteOnExit covers the other paths.
			File tempConfig = File.createTempFile("sfovpn", ".ovpn", appDataPath);
			tempConfig.deleteOnExit();

			PrintWriter pw = new PrintWriter(tempConfig);
			pw.print(builder.toString());
			pw.close();
			this.configFile = tempConfig;
		} catch (IOException e) {
			log.info("Could not create config file as required: " + e.getMessage());
			return;
		}

		log.info("Trying configuration: " + this.configFile.getAbsolutePath());
		
		/** Tell openvpn to read configuration file from specified path. */
		cmd.add(ovpn);
		cmd.add("--config");
		// Only the file name is passed. openvpn resolves it against its working directory, which
		// is switched to the app data directory before exec.
		cmd.add(ConnectionManager.escapePath(this.configFile.getName()));

		// pick a free management port between 9000 and 20000
		short port = 0;
		do {
			// nextInt(11001) yields 0..11000, so the port is 9000..20000, which fits a short. The
			// draw repeats until the probe finds nothing listening.
			port = (short) (new Random().nextInt(11001) + 9000);
		} while(!isPortAvailable(port));
		
		// Stored so the ManagementClient created below connects to the same port.
		this.settings.setManagementPort(port);
		
	cmd.add("--script-security");
	// Level 2 lets openvpn run the user-defined --up and --down scripts added below.
	cmd.add("2");
    cmd.add("--verb");
    cmd.add(String.valueOf(this.settings.getVerbosityLevel()));
    cmd.add("--tmp-dir");
    cmd.add(Environment.getAppDataPath());

    cmd.add("--writepid");
    cmd.add("openvpn.pid"); // relative to the working directory, which is the app data directory

		String prepscript = null;
		
		String upscript = null;
		
		String downscript = null;
		
        // Scripts are used only with DHCP disabled. Each is added only if getScriptPath found its
        // file.
        if(ConfigurationManager.getInstance().isDhcpDisabled()) {
			log.info("Will disable DHCP.");

      prepscript = getScriptPath("prepare");
      
      upscript = getScriptPath("up");
      
      downscript = getScriptPath("down");

	          if(upscript != null) {
	            cmd.add("--up");
	            cmd.add(ConnectionManager.escapePath(upscript));
	          }
	          
	          if(downscript != null) {
	            cmd.add("--down");
	            cmd.add(ConnectionManager.escapePath(downscript));
	          }
		} else { 
			log.info("Not disabling dhcp");
		  }
		
		/** Tunnel related command-line options. */

		cmd.add("--management");
		cmd.add("127.0.0.1"); //don't allow access from outside 
		cmd.add(this.settings.getManagementPort() + "");
		// openvpn then asks for credentials over the management interface instead of the console.
		cmd.add("--management-query-passwords");
		
		log.info("OpenVPN executable: " + ovpn + " ("
				+  ConfigurationManager.getInstance().getOpenVpnDir() + ")");

		if (ConfigurationManager.getInstance().isDebugOpenVpn()) {
			log.info("Trying out: " + cmd);
		}

		try {
			/**
			 * Run openvpn from the app data directory so that relative paths
			 * resolve there; the current working directory is restored afterwards.
			 */
			String updir = POSIX.getcwd();
			log.info("POSIX.getcwd(): " + updir);

			// The child inherits this directory. The config name, openvpn.pid and the prepare
			// script all resolve against it.
			POSIX.chdir(Environment.getAppDataPath());
			
			 if(prepscript != null) {
		            ProcessUtility.startProcess(new String[] { prepscript }, null, "prep", "prep (ERR)");
		          }
			
			this.lastError = null;
      Process p = null;
      // The field is cleared before destroying the process, so the old process's exit report fails
      // the identity check in onProcessExited and is ignored.
      if(this.openvpnProcess != null) {
        log.info("Found an existing openvpn process, will destroy.");
        p = this.openvpnProcess;
        this.openvpnProcess = null;
        if(p != null)
          p.destroy();
      }
      
      String[] cmdLine = new String[cmd.size()];
	    this.openvpnProcess = Runtime.getRuntime().exec(cmd.toArray(cmdLine));
	    // Ties the process lock to the new process; runPreflight refuses to start while it is
	    // held.
	    processLock.grab(this.openvpnProcess);

	    log.info("plck grabbed: target pid " + processLock.getOwnerPid() +", plck threat "+processLock.getName());

	    // Reports the exit asynchronously through onProcessExited.
	    OpenVpnExitWatcher wf = new OpenVpnExitWatcher (this.openvpnProcess, this);
	    Thread t = new Thread(wf);
	    t.setName("ovpnmon");
	    t.start();

	    log.info("Reverting back to "+updir+" from "+POSIX.getcwd());
	    POSIX.chdir(updir);
			
	    this.stateMachine.setState(ConnectionStatus.IN_PROGRESS);

	      if(this.openvpnProcess != null) {	    
	          InputStreamReader isr = new InputStreamReader(this.openvpnProcess.getInputStream());
	          BufferedReader br = new BufferedReader(isr);
	          
	          try {
	            String line = null;
	            
	            // Reading blocks the calling thread. On end of stream the method returns at once
	            // and skips the cleanup after the loop.
	            while(!stateMachine.isInState(ConnectionStatus.SHOULD_STOP) && !stateMachine.isInState(ConnectionStatus.HANDLED_ON_RESTART)) {
	              if((line = br.readLine()) == null)
	                return;
	              // openvpn lines are logged without decoration; decoration is restored after each
	              // line.
	              log.setDecorated(false);
	              log.logLine(line);
	              log.setDecorated(true);

				  // On Windows 6.2, when openvpn waits for the TUN/TAP interface,
				  // open the network connections panel and retry.
				  if((line.indexOf("Waiting for TUN/TAP interface to come up...") != -1) && (Environment.getOsType() == 0) && "6.2".equals(System.getProperty("os.version"))) {
				    log.info("TUN/TAP is not available, displaying control panel window and retrying.");
				    Runtime.getRuntime().exec("cmd.exe /c start /min c:\\windows\\system32\\control.exe ncpa.cpl",null, null);
				    try {Thread.sleep(1000);} catch (InterruptedException ie){
				    	log.info("Interrupted waiting for ncpa");
				    }
				    ErrorRetryThread retry = new ErrorRetryThread(this);
				    retry.start();
				  }
				  
	              
	              if (line
	                      .indexOf("MANAGEMENT: TCP Socket listening") != -1) {
	                // Created only after openvpn reports that its management socket is listening,
	                // so the connect does not precede the listener.
	                this.managementClient = new ManagementClient(this.openvpnProcess, this.settings.getManagementPort());
	                this.managementClient.addListener(new ConnectionEventListener(this));
	                if (this.managementClient.connect()) {
	                  this.managementClient.start(); 
	                }
	                continue;
	              }
	              
	              if((line.indexOf("Initial packet from ") != -1)) {
	                // the remote endpoint is reported as ip[:port]
	                String TCPEndpointPatternStr = "\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?";
	                final Pattern TCP_ENDPOINT_PATTERN = Pattern.compile(TCPEndpointPatternStr);
	                final Matcher m = TCP_ENDPOINT_PATTERN.matcher(line);
	                while(m.find()){
	                    this.remoteAddress = m.group();
	                  }
	                continue;
	              }
	              
                  if((line.indexOf("UDPv4 link local") != -1)) {
                    this.protocol = "UDP";
                    continue;
                  }
                  else if((line.indexOf("TCPv4_CLIENT link local") != -1)) {
                    this.protocol = "TCP";
                    continue;
                  }
	              
	              if(line
	                      .indexOf("Initialization Sequence Completed") != -1) {
	                log
	                        .info("ConnectionManager: openvpn reported: Initialization sequence completed successfully.");
                    
	                try {
	                  Thread.sleep(500);
	                } catch (InterruptedException ie) {}
	                
	                this.onConnected();
	                this.configFile.delete();
	                return;
	              }
	              // A recognised error ends reading. onProcessExited then turns lastError into the
	              // ERROR state and notifies listeners. lastError is cleared before each launch,
	              // so a stale error is not reported.
	              ErrorEntry error = errorHandler.findError(line);
	              if (error != null) {
	                this.lastError = error;
	                return;
	              }
	              
	              // These lines end reading without recording an error.
	              if((line.indexOf("Options error") != -1) || (line.indexOf("Exiting") != -1)) {            
	                return;
	              }
	              
			  }
	          // Reached only when the loop stops on a state change. While recovering, the process
	          // and streams are left as they are.
	          if(!this.isRecovering()) {
	            if(this.openvpnProcess != null) {
	              this.openvpnProcess.destroy();
	            }
	            br.close();
	            isr.close();

	            this.stateMachine.setState(ConnectionStatus.DISCONNECTED);
	            
	            this.dispatchEvent(new DispatchedEvent("unconnected"));
	          } else {
	            log.info("OpenVPN logging ended, but connection recovering, ignore.");
	          }
	        } catch (IOException e)  {
	          log.error("Caught IOException in IOStreams.start().", e);
	        } 
	      }
		} catch (IOException e) {
			// Also reached when starting openvpn fails; the state becomes ERROR.
			log.error("openvpn process died: " + e.getMessage(), e);

			Drarania.getUncaughtHandler().uncaughtException(Thread.currentThread(), e);
			
	        this.stateMachine.setState(ConnectionStatus.ERROR);
			
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs the platform's down script, if present, from the app data directory.
	 * 
	 * @throws InterruptedException
	 * @see drarania.util.ProcessUtility#executeChecked(String[], File)
	 */
	public static void runDownScript() throws InterruptedException {
		String downscript = null;
		if ((downscript = getScriptPath("down")) == null) {
			return;
		}
		try {
			// Runs from the app data directory; failures are only logged.
			ProcessUtility.executeChecked(new String[] { downscript },
			    new File(Environment.getAppDataPath()));
		}
		catch (IOException ex) {
			log .info("Error running down script " + downscript + " :" + ex.getMessage());
			
		} 
		catch (ProcessException ex) {
			log .info("Error running down script " + downscript + " :" + ex.getMessage());
		}
	}
	
	/**
	 * Resolves lib/<platform>-<name>.<ext> under the working directory, e.g. "win-up.exe",
	 * "osx-down.sh", or "osx-lion-down.sh" when os.version is older than 10.8. Other OS types
	 * produce "null-up.null", and null is returned unless that file exists.
	 */
	private static String getScriptPath(String scriptName) { 
		String cwd = Environment.getWorkingDirectory();
        
        String scriptPath  = null;
        String ext = null;
        String platform = null;
        
        switch(Environment.getOsType()) {
          case 0 : // Windows
            platform = "win";
            ext = "exe";
            break;
          case 2 : // macOS
              if (Environment.isVersionOlder(System.getProperty("os.version"), "10.8"))
                  platform = "osx-lion";
              else
                  platform = "osx";
              ext = "sh";
              break;
        }

        // look for the scripts in this path
        File librootdir = new File(cwd
            + System.getProperty("file.separator") + "lib"
            + System.getProperty("file.separator"));

        File scriptToRun = new File(librootdir, platform + "-" +
            scriptName + "." + ext);
	    if(scriptToRun.exists()) scriptPath = scriptToRun.getAbsolutePath();
	    
	    return scriptPath;
	}
	
	/**
	 * Destroy connection completely.  
	 */
	public final void requestShutdown() {		
		// Repeated calls while SHUTTING_DOWN do nothing. This only changes state and notifies; it
		// does not stop openvpn.
		if (!stateMachine.isInState(ConnectionStatus.SHUTTING_DOWN)) {
			// Push events onto local listeners to notify about current
			// application halt state.
			stateMachine.setState(ConnectionStatus.SHUTTING_DOWN);
			
		        this.dispatchEvent(new DispatchedEvent("unconnected"));
		}
	}
	
	/**
	 * Called asynchronously by the OpenVpnExitWatcher when the 
	 * ovpn process exits.
	 * @param pr 
	 */
	public final void onProcessExited(Process pr, int exitValue) {
	  // Exit reports for a process already replaced, or cleared by shutdownOpenVpn, are ignored.
	  if (this.openvpnProcess != pr) {
	    log.info("OpenVPN process exited, but already discarded");
	    return;
	  }
	  // The down script runs on Windows only, and not during a deliberate shutdown.
	  if(!stateMachine.isInState(ConnectionStatus.SHUTTING_DOWN))
	    if(Environment.getOsType() == 0) {
	      try {
	        ConnectionManager.runDownScript();
	      } catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	    }
	  
	  //in cases where the connection failed to start to begin with, last error will carry the reason 
	  if(this.lastError != null) {
	    this.stateMachine.setState(ConnectionStatus.ERROR);
	    
	    for(ConnectionListener l : this.listeners) {
	      l.onError(Localizer.getInstance().translate("error.heading", this.lastError.getCode())
	          + "\n" + Localizer.getInstance().translate(this.lastError.getMessage()), this.lastError.getCode(),
	          false);
	    }
	    return;
	  }
	  // An exit before the tunnel came up, outside recovery, is a failure shown to the user.
	  if(!this.recovering && this.stateMachine.isInState(ConnectionStatus.IN_PROGRESS)) {
	    log.info("Did not expect OpenVPN process to drop. Notify user");
	    this.shutdownOpenVpn();
	    stateMachine.setState(ConnectionStatus.ERROR);
	    dispatchEvent(new DispatchedEvent("error"));
      
	    for(ConnectionListener l : this.listeners) {
	      l.onErrorMessage("Unexpected connection error");
	    }
	    return;
	  }
	  // An exit while ALIVE moves to RECOVERING and logs the buffered openvpn output.
	  if(stateMachine.isInState(ConnectionStatus.ALIVE)) {
      this.stateMachine.setState(ConnectionStatus.RECOVERING);
	    this.shutdownOpenVpn();
      OpenVpnWillRecoverEvent ev = new OpenVpnWillRecoverEvent(exitValue, this.remoteAddress, this.localAddress);
      ev.addAttribute("OpenVPNLog", Logger.drainBuffer(400));
      eventBus.log(ev);
	    recovering = true;
      Drarania.getMainWindow().onConnectionRecovering();
	  }
	  else {
	    log.info("OpenVPN exited as expected");
      this.stateMachine.setState(ConnectionStatus.DISCONNECTED);
	  }
	}

  
  /**
   * @return process instance or <em>null</em> if such instance hasn't been created yet.
   */

  public final Process getProcess() {
    return this.openvpnProcess;
  }
	
	/**
	 * Quotes or escapes a path for the command line; OS types 1 and 2 escape
	 * spaces, the others quote paths with spaces and double backslashes.
	 */
	private static String escapePath(String pathOrig) {
		// With spaces: OS types 1 and 2 give "/a b" -> "/a\ b"; others give "C:\a b" -> "\"C:\a
		// b\"". Without spaces, others double backslashes: "C:\a" -> "C:\\a".
		String path = pathOrig;

		if (path.indexOf(" ") != -1) {
			if ((Environment.getOsType() == 2)
					|| (Environment.getOsType() == 1)) {
				path = path.replace(" ", "\\ ");
			} else {
				path = "\"" + path + "\"";
			}
		} else {
			if ((Environment.getOsType() != 2)
					&& (Environment.getOsType() != 1)) {
				path = path.replace("\\", "\\\\");
			}
		}
		return path;
	}
	
	/**
	 * Shuts the openvpn process down: drains its output, asks the management
	 * client to stop it and destroys the process if it is still alive.
	 */
	public final void shutdownOpenVpn(){
	    // Set first so onProcessExited skips the down script.
	    stateMachine.setState(ConnectionStatus.SHUTTING_DOWN);
		
	    Logger.logStatic(this);
	    
		log.info("ConnectionManager: shutdown ()");
		
	// Drains openvpn output so the process does not block on a full pipe while stopping.
	ProcessOutputReader drainer = new ProcessOutputReader("output_drainer", this.openvpnProcess);
	drainer.setDaemon(true);
	drainer.start();
			
		// Without a management client, the process is destroyed at once.
		if (this.managementClient != null) {
		  this.managementClient.disconnect();
			//block this thread until the drainer dies
			try {
				drainer.join();
			} catch (InterruptedException e) {
				log.info("Interrupted waiting for drainer");
				Thread.currentThread().interrupt();
			}

				if (this.isProcessRunning()) {
					log
							.info("ConnectionManager: shutdown (): openvpn daemon is still alive. Doing hard termination.");
				  if(this.openvpnProcess != null) {
	          this.openvpnProcess.destroy();
	          this.openvpnProcess = null;
				  }
				}
				
				this.managementClient.interrupt();
			} else if (this.openvpnProcess != null) {
				this.openvpnProcess.destroy();
			}
		//the tunnel is down. no remote address now 
        this.remoteAddress = null;
        this.localAddress = null;
        this.protocol = null;
        this.stateMachine.setState(ConnectionStatus.DISCONNECTED);
        
        // Nulling the field makes the watcher's later exit report for this process return early.
        this.openvpnProcess = null;
	}
	public final boolean isProcessRunning() {
		boolean ret = false;
		if(this.openvpnProcess != null) {
		  try {	
		    // exitValue throws IllegalThreadStateException while the process runs. Any exit code
		    // means not running.
		    this.openvpnProcess.exitValue();
            ret = false;
          } catch (IllegalThreadStateException e) {
            ret = true;
          }
	    }
        return ret;
	}
	
	public final void markRestoring() {
		this.restoring = true;
	}
	
	public final void clearRestoring() {
		this.restoring = false;
	}
	
	public final boolean isRestoring() {
		return this.restoring;
	}
	
	public final void pause() {
		this.paused = true;
	}
	
	public final void resume() {
		this.paused = false;
	}
	
	public final boolean isActive() {
		return (this.paused == false);
	}
	
	/**
	 * Sends signal code 3 over the management interface.
	 */
	public final void sendManagementSignal() {
	     // Requires the management client, which exists only after openvpn reported its management
	     // socket.
	     this.managementClient.sendSignal(3);
	}
	
	/**
	 * Handles a connection error reported by the management interface on a separate thread.
	 */
	public final void onConnectionError() {
	    Thread th = new ConnectErrorThread(this);
	    th.start();      
	}

	/**
	 * Restores a dropped connection: on Windows by restarting openvpn,
	 * elsewhere by running the connection thread again.
	 */
	public final void restoreConnection() {
		if(Environment.getOsType() == 0) {
			this.markRestoring();
			
			if(this.isRestoring()) {
		      log.info("Restoring connection...");
              // Set before the old process is stopped, so the old read loop's cleanup does not
              // mark the connection DISCONNECTED.
              recovering = true;
			  this.shutdownOpenVpn();
			  this.onConnectButtonPressed();
			  this.clearRestoring();
			}
		}
		else {
	      // Outside Windows, openvpn is not restarted here; the connection thread reruns with
	      // authenticate false.
	      this.stateMachine.setState(ConnectionStatus.IN_PROGRESS);
		   recovering = true;
        this.startConnectionThread(false);
		}
	}

	public final void startMonitoring() {
	  Logger.logStatic(this);
	  Thread event = new Thread(new EnvironmentLogger(this));
	  event.start();
	  this.stateMachine.setState(ConnectionStatus.ALIVE);
	  Thread t = new Thread(new PostConnectIpCheck(this));
	  t.start();
	}

	public final void onConnected() {
		log.info("onConnected");
		log.logWithBacktrace(this);
		// Reset on every call, including a duplicate that returns below.
		this.retryCount = 0;
		
		// Both the stdout reader and the management "connected" event call this, so the second
		// call returns here.
		if (this.isAlive()) {
		  log.info("CONNECTED should've been handled already. returning.");
		  return;
		}
		this.stateMachine.setState(ConnectionStatus.ALIVE);
		
		log.info("ConnectionManager: Mark connection 'alive'.");
		
		this.dispatchEvent(new DispatchedEvent("connected"));
	
		log.info("ConnectionManager: Notify finalizers.");

		// In VPN-only mode filtering on the network interface is suppressed.
		boolean vpno = ConfigurationManager.getInstance().isVpnOnly();
		// In VPN-only mode filters are disabled. A failure is only logged, and the connection
		// stays ALIVE.
		if (vpno) {
			log.info("Disabling filters for VPN-only mode");
			FilterManagement filters = FilterManagementImpl.create();
			try {
				filters.reconfigure();
			} catch (FilterException e) {
				log.error("Could not disable filters.", e);
			}
		} else {
			log.info("VPN + web filter mode");
		}
	}
	
  /**
   * Start IP watcher, unless one is already registered.
   */
  protected final void startWatcher()
  {
    // The "watcher" session entry keeps one watcher per session registry. It is registered after
    // start.
    Thread thr = (Thread) Drarania.getSessions().get("watcher");
    if (thr != null) {
      return;
    }
    
    this.watcherActive = Drarania.getConfig().isIpWatcherEnabled();
    this.watcherThread = new IpWatcherThread(this, "watcher");
    this.watcherThread.setDaemon(true);
    this.watcherThread.start();
    Drarania.getSessions().put("watcher", this.watcherThread);
    
    log.info("created watcher instance " + watcherThread);
  }

}
