/*
 * Parses a dashlane option on top of the base directory option and passes it to an
 * AutoLaunchManager during install.
 */
package drarania.util.install;

import java.io.File;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchManager;
import drarania.util.Logger;

/**
 * Class to handle install actions to follow from autolaunch options.
 */
public final class AutoLaunchInstallUtil extends InstallUtil {
    
    /** Logger instance for this class */
    private static final Logger logger = Logger.getInstance();
        
    /** dashlane value to use for launch. */
    private String dashlane;
    
    /**
     * The base constructor calls registerOptions and handleOption, so dashlane is set before this
     * body runs; the field has no initializer, which would otherwise reset it afterwards.
     */
    public AutoLaunchInstallUtil(final String[] args) {
        super(args);        
    }
    
    @Override
    public final void install() {
        try {
            // Both directories given to the manager come from the directory argument; an
            // AutoLaunchException is logged and not rethrown.
            AutoLaunchManager alManager = AutoLaunchManager.create(new File(this.getDirectory()), new File(this.getDirectory()));
            alManager.setDashlane(dashlane);
            alManager.install();
        } catch (AutoLaunchException e) {
            logger.error("Could not configure auto launch", e);
        }
    }

    @Override
    protected final void registerOptions() {
        this.addOption(new LongOpt("dashlane", LongOpt.REQUIRED_ARGUMENT, null, 'l'));       
    }

    @Override
    protected final void handleOption(final int c, final Getopt g) {
        logger.info("Parsing " + ((char) c));
        // Any other option character is only logged.
        if ('l' == c) {
            logger.info("Setting dashlane to " + g.getOptarg());
            dashlane = g.getOptarg();
            logger.info("Dashlane = " + this.dashlane); 
        }        
    }
}
