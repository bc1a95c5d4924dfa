/*
 * Sets up launch at login on POSIX systems by passing the installed directory to
 * AutoLaunchManager, and accepts no extra options of its own.
 */
package drarania.util.install;

import java.io.File;

import gnu.getopt.Getopt;
import drarania.config.autolaunch.AutoLaunchException;
import drarania.config.autolaunch.AutoLaunchManager;
import drarania.util.Logger;

/**
 * Install actions on POSIX systems: launch at login for the installed folder.
 */
public final class PosixInstallUtil extends InstallUtil {

    private static final Logger logger = Logger.getInstance();

    public PosixInstallUtil(final String[] args) {
        super(args);
    }

    @Override
    public final void install() {
        try {
            // The same installed directory is given as both arguments; an AutoLaunchException is
            // only logged, so install returns normally.
            AutoLaunchManager.create(new File(this.getDirectory()), new File(this.getDirectory())).install();
        } catch (AutoLaunchException e) {
            logger.error("Could not configure auto launch", e);
        }
    }

    @Override
    protected final void registerOptions() {
    }

    /**
     * registerOptions adds nothing, so any option arriving here is just logged as its character
     * and otherwise ignored.
     */
    @Override
    protected final void handleOption(final int c, final Getopt g) {
        logger.info("Ignoring option " + ((char) c));
    }
}
