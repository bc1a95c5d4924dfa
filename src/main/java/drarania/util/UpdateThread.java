/*
 * Downloads an update manifest, gathers the archive and config entries it lists, and fetches,
 * verifies and stages each one on a background thread. run first saves the manifest under the
 * owner's directory. It reads the first dist node's archive entries and the first config node's
 * config entries through UpdateChecker.collectEntries, then processes them in list order. Archives
 * are downloaded, checked, extracted into dist and flagged with an updates-pending marker, while
 * config files land directly in dist and their names go to a config-list file. Only after every
 * entry passes does it call UpdateChecker.applyUpdates, delete the manifest and notify the
 * callback.
 */
package drarania.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import drarania.resources.download.ArchiveExtractor;
import drarania.resources.download.ChecksumVerifier;
import drarania.resources.download.UpdateManifest;
import drarania.config.ConfigurationManager;
import drarania.resources.download.BannerDownloader;
import drarania.update.UpdateCallback;

final class UpdateThread extends Thread {
	private UpdateCallback callback;
	private UpdateChecker owner;
	
	/**
	 * Compares canonical paths, so segments such as ".." and links are resolved first; the
	 * trailing separator stops a base of /u/dist from accepting /u/distx/a.zip, while
	 * /u/dist/a.zip still passes.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * The owner supplies the directory and base URL used by run; the callback is asked for consent
	 * and told when updates are ready.
	 */
	UpdateThread(UpdateChecker owner, String name, UpdateCallback callback) {
		super(name);
		
		this.owner = owner;
		this.callback = callback;
	}
	
	@Override
    public final void run() {
    	UpdateChecker.logger.info("Updating");
    	
        BannerDownloader downloader = new BannerDownloader();
        ChecksumVerifier verifier = new ChecksumVerifier();
    	
    	/* Will contain a list of updates to apply */
    	List updateEntries = new LinkedList();
    	
    	try {
    		// The manifest is saved into the owner's directory before it is parsed; a download
    		// failure throws IOException and ends the run in the catch below.
    		downloader.download(owner.directory + System.getProperty("file.separator") + "", owner.baseUrl + "");

            /* Open the downloaded manifest and process its dist and config entries */ 
            File updateManifest = new File(owner.directory, "");
            UpdateManifest manifest = new UpdateManifest(updateManifest.getAbsolutePath());
            Document manifestDocument = manifest.getDocument();
            NodeList nodeList = manifestDocument.getElementsByTagName("dist");
            
            /* Copy dist archive files to local list of archives to process */
            if (nodeList != null) {
            	// Only the first dist node is read, and its entries are used only when its type
            	// attribute is archive.
            	Node updateNode = nodeList.item(0);
            	if (updateNode != null) {
	            	NamedNodeMap attributes = updateNode.getAttributes();
	            	
	            	/* All dist archives must have a type of "archive" */
	            	if (attributes.getNamedItem("type") != null && attributes.getNamedItem("type").getNodeValue().equals("archive")) {
	            		/* Get the source of the archive from this node */
	            		String baseUrl = attributes.getNamedItem("source").getNodeValue();
	            		
		            	List archiveEntries = UpdateChecker.collectEntries(owner, updateNode, attributes, baseUrl, UpdateType.ARCHIVE);
		            	updateEntries.addAll(archiveEntries);
	            	}
            	}
            }
            
            /* Copy config files to local list of files to process */
            nodeList = manifestDocument.getElementsByTagName("config");
            if (nodeList != null) {
            	/* Only the first config node is used */
            	Node updateNode = nodeList.item(0);
            	if (updateNode != null) {
	            	NamedNodeMap attributes = updateNode.getAttributes();
	            	/* Get the source of the config files from this node */
	        		String baseUrl = attributes.getNamedItem("source").getNodeValue();
	        		
	            	List configEntries = UpdateChecker.collectEntries(owner, updateNode, attributes, baseUrl, UpdateType.CONFIG);
	            	updateEntries.addAll(configEntries);
            	}
            }
            
            // With no entries, nothing is downloaded, applied or reported to the callback.
            if (updateEntries.size() > 0) {
            	/* Does the user perhaps not want the updates? */
            	if (ConfigurationManager.getInstance().getUpdatesMode().equals("") && !callback.promptForUpdate()) {
            		return;
            	}
            	
            	FileWriter configListWriter = null;
            	
	            /* Loop through all the available updates */
            	for (Iterator i = updateEntries.iterator(); i.hasNext();) {
            		UpdateEntry updateEntry = (UpdateEntry)i.next();
            		
            		if (updateEntry.type == UpdateType.ARCHIVE) {
		            	File archive = new File(owner.directory, updateEntry.fileName);
		            	
		            	if (!isInside(new File(owner.directory + ""), archive)) {
		            		UpdateChecker.logger.info("Ignoring update with invalid file name: " + updateEntry.fileName);
		            		// Returning here ends the whole run: later entries are skipped, and
		            		// applyUpdates and the callback are never reached.
		            		return;
		            	}
		            			      
		            	/* Download update */
		            	downloader.download(archive.getAbsolutePath(), updateEntry.baseUrl + "/" + updateEntry.fileName);
		            					
		            	/* Verify update directly after downloading */
		            	if (!verifier.verify(archive.getAbsolutePath(), updateEntry.checksum)) {
		            		// A checksum mismatch stops the run the same way, and the downloaded
		            		// archive is left in place.
		            		return;
		            	}
		            	
		            	ArchiveExtractor extractor = new ArchiveExtractor();
		            	File extractDir = new File(owner.directory, "dist");
		            	
		            	if (!extractDir.exists()) {
		            		// mkdir creates only the last level; the owner's directory already
		            		// exists because the manifest was written there.
		            		extractDir.mkdir();
		            	}
		            	
		            	/* Extract into the dist directory */
		            	extractor.extract(extractDir.getAbsolutePath(), archive.getAbsolutePath());
		            	
		            	/* Remove the archive, no longer needed */
		            	archive.delete();
		            	
		            	/* Mark that updates are waiting to be applied */
		            	File updatesPending = new File(owner.directory, "updates-pending");
		            	
		            	if (!updatesPending.exists()) {
		            		// One marker file is shared by all archives, so it is created only if
		            		// absent.
		            		updatesPending.createNewFile();
		            	}
            		}
            		else if (updateEntry.type == UpdateType.CONFIG) {
            			if (configListWriter == null) {        			      
			      			  // Opened on the first config entry only; FileWriter truncates the
			      			  // file then, so it lists just this run's verified names.
			      			  configListWriter = new FileWriter(owner.directory + System.getProperty("file.separator") + "config-list");
            			}
            			
            			String filePath = owner.directory + System.getProperty("file.separator") + "dist" + System.getProperty("file.separator") +  updateEntry.fileName;
            			
            			// Config files are checked against dist rather than the owner's directory,
            			// and the writer is closed before each early return.
            			if (!isInside(new File(owner.directory + System.getProperty("file.separator") + "dist"), new File(filePath))) {
            				UpdateChecker.logger.info("Ignoring update with invalid file name: " + updateEntry.fileName);
            				configListWriter.close();
            				return;
            			}
            			/* Download update */
            			downloader.download(filePath, updateEntry.baseUrl + "/" + updateEntry.fileName);
            			
            			/* Verify update directly after downloading */
		            	if (!verifier.verify(filePath, updateEntry.checksum)) {
		            		configListWriter.close();
		            		return;
		            	}
		            	
		            	// A name is recorded only after its checksum passes, one name per line.
		            	configListWriter.write(updateEntry.fileName + "\n");
            		}
            	 }
		            
            	 if (configListWriter != null) {
            		 configListWriter.close();
            	 }
            	
	            // Runs only after every entry has been downloaded and verified, and it receives
	            // the parsed manifest.
	            UpdateChecker.applyUpdates(owner, manifestDocument);
	            
	            /* No longer need to keep the manifest around after we've processed it */
	            updateManifest.delete();
	            
	            /* Since we haven't thrown any exceptions, call notifyUpdateReady callback */
	            callback.notifyUpdateReady();
            }
    	}

    	catch (IOException e) {
            // Each caught failure is logged, and the run ends without applyUpdates or
            // notifyUpdateReady.
            UpdateChecker.logger.error("IOException retrieving updates", e);
        }
        catch (SAXException e) {
            UpdateChecker.logger.error("SAXException retrieving updates", e);
        }
        catch (ParserConfigurationException e) {
            UpdateChecker.logger.error("ParserConfigurationException retrieving updates", e);
        }
    	
    	
    }
}
