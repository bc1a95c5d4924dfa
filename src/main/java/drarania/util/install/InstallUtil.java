package drarania.util.install;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import drarania.util.ClientIDManager;
import drarania.util.Environment;
import drarania.util.Logger;

/**
 * Abstract parent of classes providing OS-specific install utilities.
 */
public abstract class InstallUtil {
    
    /** Logger instance for this class. */
    private static final Logger logger = Logger.getInstance();
    
    /** Collection of options for this subclass. */
    private List options = new LinkedList();

    /** Options string for GNU Getopt. */
    private StringBuilder optionString = new StringBuilder();

    /** The appDataPath directory. */
    private String directory;
    
    public InstallUtil(final String[] args) {
        this.addOption(new LongOpt("directory", LongOpt.REQUIRED_ARGUMENT, null, 'd'));
        this.registerOptions();
        this.parseArgs(args);
    }
    
    public final String getDirectory() {
        return directory;
    }
    
    /**
     * Adds the option to the list of options to look for.
     *
     * @param option the option
     */
    protected final void addOption(final LongOpt option) {
        options.add(option);
    }
    
    /**
     * This method should be declared by subclasses. Options for the subclass
     * should be added via {@link #addOption(LongOpt)} from here.
     */
    protected abstract void registerOptions();
    
    /**
     * Parses the command line arguments.
     *
     * @param args the command line arguments
     */
    private void parseArgs(final String[] args) {
        LongOpt[] longOptions = (LongOpt[])options.toArray(new LongOpt[options.size()]);
        Getopt g = new Getopt ("drarania", args, optionString.toString(), longOptions);
        g.setOpterr(false);
        int c;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'd':
                    directory = g.getOptarg();
                    break;
                default:
                    handleOption(c, g);
            }
        }
    }
    
    /**
     * Handle option.
     *
     * @param c option as seen by GETOPT
     * @param g GETOPT instance
     */
    protected abstract void handleOption(int c, Getopt g);
	
	
	/**
	 * This method should be implemented by the subclass to perform
	 * the platform specific install.
	 */
	protected abstract void install();
	
	/**
	 * Main entry point.
	 *
	 * @param args the command line arguments
	 */
	public static void main(final String[] args) {
		InstallUtil installer = null;
		Logger.useLogFile("InstallUtil.log", true);

        logger.info("=== Install actions started ===");
        logger.info(Arrays.toString(args));

		if (Environment.getOsType() == 0) {
			installer = new AutoLaunchInstallUtil(args);
		}
		else {
			installer	= new PosixInstallUtil(args);
		}
		
		System.out.println("Directory: " + installer.getDirectory());
		
		/* Get the client ID (this will create it if needed) */
		ClientIDManager manager = new ClientIDManager();
		UUID clientId;
		try {
		    clientId = manager.getClientId();
		} catch (IOException e) {
		    logger.error("Could not retrieve client ID", e);
		    logger.info("=== Install actions ended ===");
		    return;
		}
		logger.info("Client ID generated was: " + clientId);
		installer.install();
		logger.info("=== Install actions ended ===");
	}
}
