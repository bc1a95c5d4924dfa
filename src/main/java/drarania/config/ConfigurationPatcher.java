package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import drarania.util.Environment;
import drarania.util.Logger;

/**
 * Parses an OpenVPN client configuration into options and extracts inline blocks into spawn files.
 */
public final class ConfigurationPatcher {

	/**
	 * Maps option name to value. Flag options map to an empty string, and repeated "remote" lines
	 * are joined with commas. Any other repeated option keeps its last value.
	 */
	private Hashtable options;
	private int separatorIndex = 4;

	private String filePath = null;
	private String profileName = null;
	private int spareCounter = 0;

	private short remotePort = -1;
	private int devType = -1;
	private int protoType = -1;

	public ConfigurationPatcher(String filePath) {
		this.filePath = filePath;
		this.profileName = null;
		this.options = new Hashtable();
	}

	/**
	 * Checks whether a letter is a vowel.
	 */
	private static boolean isVowel(char ch) {
		ch = Character.toLowerCase(ch);
		return (ch == 'a' || ch == 'e' || ch == 'i' || ch == 'o' || ch == 'u');
	}

	/**
	 * Reads filePath line by line into options. Blank lines and lines starting with '#' or ';' are
	 * skipped, inside inline blocks too. Read errors are printed, and whatever was parsed so far
	 * is kept.
	 */
	public final void apply() {
		String tag = null;
		boolean inTag = false;

		try {
			FileWriter fileWriter;
			fileWriter = null;
			FileReader confFreader = new FileReader(this.filePath);
			BufferedReader br = new BufferedReader(confFreader);

			String str = null;

			File tagFile;

			/* Tokenize file */

			// Derive device type, protocol and port from the profile name.
			if (this.profileName != null) {
				this.separatorIndex = this.profileName.substring(0, this.profileName.indexOf('.')).length() - 1;
				if (Character.isDigit(this.profileName.charAt(0))) {
					if (Character.getNumericValue(this.profileName.charAt(0)) % 2 == 0) {
						this.devType = 0;
					} else {
						this.devType = 1;
					}
				} else if (isVowel(this.profileName.charAt(0))) {
					this.devType = 0;
				} else {
					this.devType = 1;
				}

				if (Character.isDigit(this.profileName.charAt(this.separatorIndex))) {
					if (Character.getNumericValue(this.profileName.charAt(this.separatorIndex)) % 2 != 0) {
						this.protoType = 0;
					} else {
						this.protoType = 1;
					}
				} else if (isVowel(this.profileName.charAt(this.separatorIndex))) {
					this.protoType = 0;
				} else {
					this.protoType = 1;
				}

				this.remotePort = Short.valueOf(this.profileName.substring(1, this.separatorIndex));
			}

			// For each line we read from the config
			while ((str = br.readLine()) != null) {
				// Check if not empty and not a comment
				if (!str.isEmpty() && str.charAt(0) != '#' && str.charAt(0) != ';') {
					// Inside a block, lines go to the spawn file until one starts with the closing
					// tag, which closes the writer.
					if (inTag && tag != null) {
						if (str.startsWith(tag)) {
							inTag = false;
							tag = null;
							fileWriter.close();
						} else {
							fileWriter.write(str + "\n");
						}
						continue;
					}

					/* Inline blocks go to spawn files; without a spawn file the line is parsed as an option */
					if (str.startsWith("<ca>")) {
						if ((tagFile = this.createSpawnFile("ca.crt", ConfigurationPatcher.FILE_CA)) != null) {
							inTag = true;
							tag = "</ca>";
							fileWriter = new FileWriter(tagFile);
							continue;
						}
					} else if (str.startsWith("<cert>")) {
						if ((tagFile = this.createSpawnFile("cert.crt", ConfigurationPatcher.FILE_PUB_CERT)) != null) {
							inTag = true;
							tag = "</cert>";
							fileWriter = new FileWriter(tagFile);
							continue;
						}
					} else if (str.startsWith("<key>")) {
						if ((tagFile = this.createSpawnFile("host.key", ConfigurationPatcher.FILE_PRIV_KEY)) != null) {
							inTag = true;
							tag = "</key>";
							fileWriter = new FileWriter(tagFile);
							continue;
						}
					}

					String opt = null;
					String val = null;
					int spi = 0;

					/* Process the option line here */

					if ((spi = str.indexOf('\u0020')) > 0) {
						// Splits at the first space: "remote a.example 1194 # main" gives "remote"
						// -> "a.example 1194". A line starting with a space fails the > 0 test and
						// is stored whole, trimmed, as a flag.
						opt = str.substring(0, spi).trim();
						val = str.substring(spi + 1).trim();

						/* Strip trailing comment */
						if (val.indexOf('#') != -1 || val.indexOf(';') != -1) {
							// '#' wins over ';' even when ';' comes first.
							spi = val.indexOf('#');

							/* Fall back to ';' if no '#' found */
							if (spi < 0) {
								spi = val.indexOf(';');
							}
							val = val.substring(0, spi).trim();

						}
						if (opt.equals("remote") && this.options.containsKey("remote")) {
							// For example, two remote lines give "a.example 1194,b.example 1194".
							val = (String) this.options.get("remote") + "," + val;
						}
						this.options.put(opt, val);
					} else {
						opt = str.trim();
						/* Only option, no value */
						this.options.put(opt, "");
					}
				}
			}
			if (inTag) {
				fileWriter.close();
			}
			br.close();
		} catch (FileNotFoundException fNFE) {
			fNFE.printStackTrace();
		} catch (IOException iOE) {
			iOE.printStackTrace();
		}

		if (this.devType != -1) {
			/* Apply setting */
			switch (this.devType) {
				case 1:
					this.options.put("dev", "tap");
					break;
				case 0:
					this.options.put("dev", "tun");
					break;
				default:
					break;
			}
		}

		if (this.protoType != -1) {
			/* Apply setting */
			switch (this.protoType) {
				case 1:
					this.options.put("proto", "udp");
					break;
				case 0:
					this.options.put("proto", "tcp");
					break;
				default:
					break;
			}
		}

		if (this.remotePort != -1) {
			String[] remotes = ((String) this.options.get("remote")).split(",");
			StringBuffer buff = new StringBuffer();

			buff.append(remotes[0].split("\\s")[0] + " " + this.remotePort);

			/* Append remaining remotes */
			for (int i = 1; i < remotes.length; i++) {
				buff.append(" --remote " + remotes[i].split("\\s")[0] + " " + this.remotePort);
			}

			/* Apply new remote */
			this.options.put("remote", buff.toString());
		}
	}

	/** File and tag types. */
	private final static int FILE_PUB_CERT = 1;
	private final static int FILE_PRIV_KEY = 2;
	private final static int FILE_CA = 0;

	/**
	 * Aid generating spawn file
	 * @param filePart
	 * @param fileType
	 */
	private File createSpawnFile(final String filePart, int fileType) {
		// Creates a new file with a random name in the temp directory, readable by its owner only,
		// which is removed when the JVM exits. Returns null if the file cannot be created.
		File outFile;

		try {
			outFile = Files.createTempFile(Paths.get(Environment.getTempPath()), "spwnd", filePart).toFile();
		} catch (IOException iOE) {
			return null;
		}

		/* Defer deletion */
		outFile.deleteOnExit();
		Logger.getInstance().logMessage("ConfigurationPatcher: spawn file " + outFile.getPath());

		return outFile;
	}
}
