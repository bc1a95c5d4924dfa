package drarania.diagnostics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.ProcessException;
import drarania.util.ProcessUtility;

public class DiagnosticBundler {
	private static Logger log = new Logger(1);
	
	/**
	 * Reset at the start of each createBundle call. logLine fails if it is called before the
	 * buffer exists. The collected text becomes the last zip entry.
	 */
	private StringBuilder buffer;
	
	private void logLine(String line) {
		log.info(line);
		buffer.append(line);
		buffer.append("\n");
	}
	
	/*
	 * Adds the contents of a directory to zip file, without sub-directories.
	 * @param zd The directory to add
	 * @param recursive Currently ignored
	 */
	private void addDirectory(File zd, ZipOutputStream zo, boolean recursive)
	        throws IOException {

		// Passes a null filter, so every file except scripts and executables is added. The
		// recursive flag and entry path are not used.
		addDirectoryContents(null, zd, zo, false, null);
	}
	
	/*
	 * Adds the entire contents of a directory to zip file.
	 * @param entryPath The base path to add the contents to
	 * @param zd The directory to add
	 * @param recursive If enabled, will add the contents of sub-directories
	 */
	private void addDirectoryContents(String entryPath, File zd, ZipOutputStream zo, boolean recursive, List regexpList)
			throws IOException{
		if (zd == null) {
			logLine("addDir: Directory given is null. Ignoring.");
			return;
		}

		if (!zd.isDirectory()) {
			logLine("addDir: " + zd.getAbsolutePath() + " is not a directory. Ignoring.");
			return;
		}

		String[] list = zd.list();
		FileInputStream fi = null;
		BufferedInputStream bi = null;
		String dirname = (entryPath != null) ? (entryPath + System.getProperty("file.separator")) : "";
		dirname += zd.getName();
		// replace removes every dot, not only the leading one. For example, ".my.app" becomes
		// "myapp".
		if (dirname.startsWith(".")) {
			dirname = dirname.replace(".", "");
		}
		byte[] data = new byte[2048];
		int count;
		for (int i=0; i<list.length; i++) {
			File fisrc = new File(zd, list[i]);
			// Script and executable extensions are skipped before the filter is checked, so a
			// filter cannot bring them back in.
			if (list[i].endsWith(".sh") ||
				list[i].endsWith(".cmd") ||
				list[i].endsWith(".exe") ||
				list[i].endsWith(".bat") ||
				list[i].endsWith(".vbs")) {

				continue;
			}
			
			if (regexpList != null) {
				// we're using a filter
				boolean matches = false;
				for (Object o : regexpList) {
					String regexp = (String)o;
					// matches must cover the whole file name. "sf_.*log" matches "sf_openvpn.log"
					// but not "sf_openvpn.log.1".
					if (list[i].matches(regexp)) {
						matches = true;
						break;
					}
				}
				
				// skip files that aren't in the match list
				if (!matches) {
					continue;
				}
			}
			
			// Directories are logged as added even when they are not recursed into.
			logLine("Adding: " + dirname + System.getProperty("file.separator") + list[i]);
			if (fisrc.isDirectory()) {
				if (recursive) {
					// Subdirectory entries are nested under the current dirname.
					addDirectoryContents(dirname, fisrc, zo, recursive, regexpList);
				}
				continue;
			}
			
			fi = new FileInputStream(fisrc);
			bi = new BufferedInputStream(fi, 2048);
			// The entry name uses the platform file separator, so on a backslash platform the zip
			// names contain backslashes.
			ZipEntry entry = new ZipEntry(dirname + System.getProperty("file.separator") + list[i]);
			zo.putNextEntry(entry);
			try {
				while ((count = bi.read(data , 0, 2048)) != -1) {
					zo.write(data, 0, count);
				}
			} finally {
				bi.close();
			}
		}
	}
	
	/**
	 * Write a file tree (list of files and directories) to a writer
	 * stream.
	 * @param root
	 * @param w
	 */
	private void writeFileTree(File root, PrintWriter w) {
		// Recurses through every level. A directory whose list() returns null is written but not
		// descended into.
		w.write(root.getAbsolutePath());
		w.write("\n");
		if (root.isDirectory()) {
			String[] list = root.list();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					writeFileTree(new File(root, list[i]), w);
				}
			}
		}
	}
	
	private void addHostsFile(ZipOutputStream zo)
		throws IOException, InterruptedException, ProcessException {
		String hostfile = null;
		// Only OS types 2 and 0 get a hosts path. Any other type logs a message and adds no entry.
		if (Environment.getOsType() == 2) {
			hostfile = "/private/etc/hosts";
		} else if (Environment.getOsType() == 0) {
			String systemroot = ProcessUtility.runForOutput("cmd /c \"echo %SYSTEMROOT%\"").trim();
			hostfile = systemroot + "\\system32\\drivers\\etc\\hosts";
		}
		
		if (hostfile == null) {
			logLine("Could not determine hosts file location");
			return;
		}
		
		File hosts = new File(hostfile);
		if (!hosts.exists()) {
			logLine("Could not find hosts file: " + hosts.getAbsolutePath());
			return;
		}
		// The entry is created only after the existence check, so a missing hosts file leaves no
		// empty "hosts" entry.
		ZipEntry entry = new ZipEntry("hosts");
		zo.putNextEntry(entry);
		FileInputStream fi = new FileInputStream(hosts);
		BufferedInputStream bi = new BufferedInputStream(fi, 2048);
		int count = 0;
		byte[] data = new byte[2048];
		try {
			while ((count = bi.read(data , 0, 2048)) != -1) {
				zo.write(data, 0, count);
			}
		} finally {
			bi.close();
		}
	}
	
	/**
	 * Creates a Diagnostic Bundle, put into the given directory.
	 * 
	 * @param saveLocation
	 *            A directory to put the diagnostic bundle
	 * @return The File created
	 * 
	 * @throws IOException
	 *             If the diagnostic bundle could not be written.
	 */
	public final File createBundle(File saveLocation) throws IOException {
		
		// The location is checked before any file is created, so a bad location leaves nothing
		// behind.
		if (saveLocation == null || !saveLocation.exists()
		        || !saveLocation.isDirectory()) {
			
			throw new IOException(
			        "The diagnostic bundle save location ("
			                + (saveLocation != null ? saveLocation
			                        .getAbsolutePath() : "null")
			                + ") must be an existing directory.");
		}

		// initialize buffer
		buffer = new StringBuilder();
		
		// The name is unique only to the millisecond. Two bundles made in the same millisecond in
		// the same directory write to the same file.
		File outfile = new File(saveLocation, "drarania_diag_"
		        + System.currentTimeMillis() + ".zip");
		
		FileOutputStream out = new FileOutputStream(outfile);
		ZipOutputStream zo = new ZipOutputStream(new BufferedOutputStream(out));
		// The writer writes into whichever zip entry is current. It must be flushed before the
		// next putNextEntry, or its buffered text lands in the following entry.
		PrintWriter writer = new PrintWriter(zo);
		
		logLine("Opened output bundle: " + outfile.getAbsolutePath());
		
		// add temp files matching the below patterns:
		// sf_\.pid
		// sf_.*log
		// sfovpn.*
		List filters = new LinkedList();
		filters.add("sf_\\.pid");
		filters.add("sf_.*log");
		filters.add("sfovpn.*");
		// The temp directory is searched recursively but filtered. The app data and log
		// directories below are added flat and unfiltered.
		addDirectoryContents(null, new File(Environment.getTempPath()), zo,
				true, filters);
		
		// add logs
		addDirectory(new File(Environment.getAppDataPath()), zo, false);

		addDirectory(new File(Environment.getSharedDataPath()
		        + System.getProperty("file.separator") + "logs"), zo, false);
		
		ZipEntry entry = null;
		
		// system configuration dump
		entry = new ZipEntry("sysconfig.dump");
		zo.putNextEntry(entry);
		writer.write(Environment.getDiagnosticsDump());
		writer.flush();
		
		// program folder 
		entry = new ZipEntry("programdir.txt");
		zo.putNextEntry(entry);
		writeFileTree(new File(Environment.getWorkingDirectory()), writer);
		writer.flush();

		entry = new ZipEntry("processes.txt");
		zo.putNextEntry(entry);
		writeProcessList(writer);
		writer.flush();

		// An interrupt or process failure here is only logged and the bundle continues. Text
		// written before the failure stays in the "platform" entry.
		try {
			// platform information
			entry = new ZipEntry("platform");
			zo.putNextEntry(entry);
			writer.write("os:");
			switch (Environment.getOsType()) {
				case 0:
					writer.write("win");
					break;
				case 2:
					writer.write("osx");
					break;
				// For type 1 and unknown types, "os:" is written with an empty value.
				case 1:
				default:
					break;
			}
			writer.write("\n");
			writer.write("osver:");
			writer.write(System.getProperty("os.version"));
			writer.write("\n");
			writer.write("arch:");
			writer.write(Environment.getArchitecture());
			writer.write("\n");
			writer.flush();
		} catch (InterruptedException ex) {
			logLine("Error creating platform file: " + ex.getMessage());
		} catch (ProcessException e) {
			logLine("Error creating platform: " + e.getMessage());
		}
		
		try {
			// hosts file
			addHostsFile(zo);
		} catch (InterruptedException ex) {
			logLine("Error copying hosts file: " + ex.getMessage());
		} catch (ProcessException e) {
			logLine("Error copying hosts file: " + e.getMessage());
		}
		
		// write log
		entry = new ZipEntry("diagnostic_build.log");
		zo.putNextEntry(entry);
		writer.write(buffer.toString());
		writer.flush();
		
		writer.close();
		zo.close();

		return outfile;
	}

	/**
	 * Writes a list of all running processes
	 * @param writer the PrintWriter to output to
	 * @throws IOException 
	 */
	private void writeProcessList(PrintWriter writer) throws IOException {
		// get output of the following commands:
		// OS X / linux: ps -aexf
		// Windows: tasklist /nh

		List procs = new ArrayList();

		Process process = null;

		// Only types 0, 1 and 2 start a process. Any other type leaves process null and writes the
		// failure message instead.
		switch (Environment.getOsType()) {
			case 0:
				process = Runtime.getRuntime().exec("tasklist /nh");
				break;
			case 2:
			case 1:
				 process = Runtime.getRuntime().exec("ps -aexf");
				break;
		}

		BufferedReader in = null;
		if (process != null) {
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String cmd;
			// Only standard output is read until end of stream. The exit code is not checked.
			while ((cmd = in.readLine()) != null) {
				procs.add(cmd);
			}
			in.close();
		} else {
			procs = null;
		}

		if (procs == null) {
			writer.write("Failed to create process dump!");
			return;
		}

		Iterator i = procs.iterator();
		while (i.hasNext()) {
			writer.write(((String)i.next()) + "\n");
		}
	}

	/**
	 * For testing and development
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		DiagnosticBundler bundler = new DiagnosticBundler();
		
		File diag = bundler.createBundle(new File("."));
		System.out.println("Bundle written to: " + diag.getAbsolutePath());
	}
}
