/*
 * Copies, moves, deletes and empties files and folders for an installer, and edits configuration
 * files as text or as XML. Each file operation gets a CustomError service from the IAProxy, fills
 * in a description, remedy or errors, and ends by calling log(). Most methods are static. Only
 * copyDirectory and setFilePerm share the instance map filelist: copyDirectory records each
 * target's original writability and makes it writable, and setFilePerm, called afterwards on the
 * same instance, makes the recorded ones read-only again. The XML helpers parse a file into a DOM,
 * add missing elements or attributes, and write it back with a Transformer.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IAProxy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CopyUtils {
	/**
	 * Holds each target that copyDirectory visited, mapped to whether it could be written before
	 * the copy changed it. It starts empty for each instance, and no code here clears it, so
	 * setFilePerm sees every entry from every earlier copyDirectory call on this instance.
	 */
	HashMap<File, Boolean> filelist = new HashMap<File, Boolean>();
	
	/**
	 * Moves only when the source exists and the destination does not. If the destination already
	 * exists, nothing is moved, no error is appended, and log() still runs. An IOException from
	 * the move is reported with level 97.
	 */
	public static void moveFile(String source, String destination, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File srcFile = new File(source);
			File destFile = new File(destination);
			
			if (srcFile.exists() && !destFile.exists()) {
				FileUtils.moveFile(srcFile, new File(destination));
				customMsg.setLogDescription(installerProxy.getValue("MoveFile.Msg") + System.lineSeparator() +
									 		installerProxy.getValue("Source.Msg") + source + System.lineSeparator() +
									 		installerProxy.getValue("Destination.Msg") + destination);
			}
				
			
		} catch (IOException e) {
			customMsg.appendError(e.getMessage(), 97);
			e.printStackTrace();
		} 
		customMsg.log();
	}
	
	/**
	 * Overwrites an existing destination. A missing source is skipped without any error, and log()
	 * still runs.
	 */
	public static void copyFile(String source, String destination, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		// This starting value is always replaced by the branch below. A source path containing the
		// tested text reports failures at 98, and any other path reports them at 96.
		int errorLevel = 98;
		
		if (source.contains("PDFgServlet")) {
			errorLevel = 98;
		} else {
			errorLevel = 96;
		}
		
		try {			
			File srcFile = new File(source);
			
			if (srcFile.exists()) {
				FileUtils.copyFile(srcFile, new File(destination));
				customMsg.setLogDescription(installerProxy.getValue("CopyFile.Msg") + System.lineSeparator() +
									 		installerProxy.getValue("Source.Msg") + source + System.lineSeparator() +
									 		installerProxy.getValue("Destination.Msg") + destination);
			}
				
			
		} catch (IOException e) {
			// On failure the description becomes the backup-failure label, and two errors are
			// appended at the chosen level: the fixed message and then the exception text.
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), errorLevel);
			customMsg.appendError(e.getMessage(), errorLevel);
			
		} 
		customMsg.log();
	}

	/**
	 * Copies the contents of source into destination, merging with anything already there. The
	 * destination is created first, so a missing source still leaves an empty destination folder
	 * and still logs the copy message.
	 */
	public static void copyFolder(String source, String destination, IAProxy installerProxy) {
		File srcDir = null;
		File destDir = null;
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			srcDir = new File(source);
			destDir = new File(destination);
			// forceMkdir also creates missing parent folders, and it throws IOException if it
			// cannot, which ends in the error branch.
			if (!destDir.exists()) {
				FileUtils.forceMkdir(destDir);
			}
			if (srcDir.exists()) {
				// The writability is read before any change, so the read-only restore below only
				// happens when this method itself made the folder writable.
				boolean destWritable = destDir.canWrite();
				if (destWritable == false) {
					// The second argument limits the new write permission to the owner. The
					// boolean result is not checked, so a failure only shows up when copyDirectory
					// throws.
					destDir.setWritable(true, true);
				}
				FileUtils.copyDirectory(srcDir, destDir);	
				if (destWritable == false) {
					// A destination whose path contains the tested text stays writable after the
					// copy, even if it was read-only before.
					if (!destDir.toString().contains("hf-updates")) {
						destDir.setReadOnly();
					}
				}
			}
			customMsg.setLogDescription(installerProxy.getValue("CopyDir.Msg") + System.lineSeparator() +
										installerProxy.getValue("Source.Msg") + srcDir + System.lineSeparator() +
										installerProxy.getValue("Destination.Msg") + destination);
			
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorLabel") + srcDir);
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.ErrorMessage") + destDir, 96);
			customMsg.appendError(e.getMessage(), 96);
		} 
		customMsg.log();
	}
	
	/**
	 * Copies recursively without Commons IO. A directory gets its target created, its writability
	 * recorded in filelist, and write access turned on. Then each child name is copied into the
	 * matching child of the target. A file is streamed over its target, replacing it. Read-only
	 * targets stay writable until setFilePerm is called.
	 */
	public void copyDirectory(File sourceLocation, File targetLocation, IAProxy installerProxy) {

		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// mkdir creates only the last path level. Recursive calls satisfy this, because
				// the parent target is created before its children are visited.
				targetLocation.mkdir();
			}
			
			boolean targetWritable = targetLocation.canWrite();
			// The flag is stored before setWritable changes it, so setFilePerm can restore the
			// state the target had at the start.
			filelist.put(targetLocation, targetWritable);
			if (targetWritable == false) {
				boolean setTowrite = targetLocation.setWritable(true, true);
				if (setTowrite) {
					customMsg.setLogDescription(installerProxy.getValue("FolderPermission.ToWrite") + targetLocation);
				} else {
					customMsg.setLogDescription(installerProxy
							.getValue("FolderPermission.ToWriteFailed") + targetLocation);
				}
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), installerProxy);
			}
		} else {

			InputStream in = null;
			OutputStream out = null;

			try {
				// A target file that does not exist yet is not put in filelist, so setFilePerm
				// never makes a newly created file read-only.
				if (targetLocation.exists()){
					boolean targetWritable = targetLocation.canWrite();
					filelist.put(targetLocation, targetWritable);
					if (targetWritable == false) {
						targetLocation.setWritable(true, true);
					}
				}
				in = new FileInputStream(sourceLocation);
				// FileOutputStream truncates an existing target, so its old bytes are replaced
				// rather than merged.
				out = new FileOutputStream(targetLocation);

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, so the loop writes chunks of at most 1024
				// bytes until the source is used up. For example, a 2500-byte file is written as
				// 1024, 1024 and 452 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorLabel") + sourceLocation);
				customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorRemedy"));
				customMsg.appendError(installerProxy.getValue("CopyFile.ErrorMessage") + targetLocation, 96);
				customMsg.appendError(e.getMessage(), 96);

			} finally {
				// Each stream is closed in its own try, so a failure closing the input does not
				// stop the output from being closed. Close errors are ignored.
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
					}
			}

		}
		// This runs once for every call, recursive ones included, so a tree gives one log entry
		// per file and folder.
		customMsg.log();
	}
	
	/**
	 * Call this after copyDirectory on the same instance. Every entry recorded as not writable is
	 * set read-only again. Success or failure messages are appended only for directories, while
	 * files are restored without a message. HashMap order is unspecified, so the message order can
	 * vary between runs.
	 */
	public void setFilePerm(IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		for (File filePathKey : filelist.keySet()) {
			Boolean filePathWritable = filelist.get(filePathKey);
			if (filePathWritable == false) {
				boolean setToRead = filePathKey.setReadOnly();
				if (filePathKey.isDirectory()) {
					if (setToRead) {
						customMsg.appendMessage(installerProxy.getValue("FolderPermission.ToRead") + filePathKey + "\n");
					} else {
						customMsg.appendMessage(installerProxy.getValue("FolderPermission.ToReadFailed") + filePathKey + "\n");
					}
				}
			}
		}
		customMsg.log();
	}
	
	/**
	 * Moves the source folder into destination as a child of it. For example, source /a/b and
	 * destination /c end up as /c/b. The true argument lets Commons IO create the destination if
	 * it is missing. The move message is logged even when the source does not exist.
	 */
	public static void moveFolderToFolder(String source, String destination, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File srcDir = new File(source);
			File destDir = new File(destination);
			
			if (srcDir.exists()) {
				// Write access is turned on for the top source folder only. Read-only entries
				// inside it are not changed here.
				srcDir.setWritable(true, true);
				FileUtils.moveDirectoryToDirectory(srcDir, destDir, true);	
			}
			
			customMsg.setLogDescription(installerProxy.getValue("MoveDir.Msg") + System.lineSeparator() +
										installerProxy.getValue("Source.Msg") + srcDir + System.lineSeparator() +
										installerProxy.getValue("Destination.Msg") + destination);
			
		} catch (IOException e) {
			customMsg.appendError(e.getMessage(), 97);
		} 
		customMsg.log();
	}
	
	/**
	 * Unlike moveFolderToFolder, this merges the source's contents directly into destination. For
	 * example, /a/b/x ends up as /c/x. It then deletes the source through deleteDir, which writes
	 * its own log entry.
	 */
	public static void moveFilesToFolder(String source, String destination, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File srcDir = new File(source);
			File destDir = new File(destination);
			
			if (srcDir.exists()) {
				srcDir.setWritable(true, true);
				FileUtils.copyDirectory(srcDir, destDir);	
			}
			
			// If the copy throws, control jumps to the catch block and this line is skipped, so
			// the source is kept. If the source is missing, deleteDir finds nothing to delete.
			deleteDir(source, installerProxy);
			
			customMsg.setLogDescription(installerProxy.getValue("MoveDir.Msg") + System.lineSeparator() +
										installerProxy.getValue("Source.Msg") + srcDir + System.lineSeparator() +
										installerProxy.getValue("Destination.Msg") + destination);
			
		} catch (IOException e) {
			customMsg.appendError(e.getMessage(), 97);
		} 
		customMsg.log();
	}
	
	/**
	 * Deletes the folder and everything in it. Deleting a path that does not exist is not an
	 * error, and the delete message is still logged.
	 */
	public static void deleteDir(String delDir, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File delDirF = new File(delDir);
			if (delDirF.exists()) {
				delDirF.setWritable(true, true);
				FileUtils.deleteDirectory(delDirF);
			}
			customMsg.setLogDescription(installerProxy.getValue("Delete.Msg") + delDir);
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage") + delDir, 97);
			customMsg.appendError(e.getMessage(), 97);
		} 
		customMsg.log();
	}
	
	/**
	 * Handles both a directory and a plain file at the given path. An IOException gets the same
	 * report as deleteDir. Any other exception is caught without adding to the report, and log()
	 * still runs.
	 */
	public static void deleteFile(String delFile, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File delFileF = new File(delFile);
			if (delFileF.exists()) {
				delFileF.setWritable(true, true);
				if (delFileF.isDirectory()) {
					FileUtils.deleteDirectory(delFileF);
				} else {
					FileUtils.forceDelete(delFileF);
				}
			}
			customMsg.setLogDescription(installerProxy.getValue("Delete.Msg") + delFile);
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage") + delFile, 97);
			customMsg.appendError(e.getMessage(), 97);
		} catch (Exception e) {
			
		}
		customMsg.log();
	}
	
	/**
	 * Removes everything inside the folder and keeps the folder itself. The description is set
	 * only when the folder exists, so a missing folder logs an empty report.
	 */
	public static void cleanUpDir(String cleanUpDir, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File cleanUpDirF = new File(cleanUpDir);
			if (cleanUpDirF.exists()) {
				cleanUpDirF.setWritable(true, true);
				FileUtils.cleanDirectory(cleanUpDirF);		
				customMsg.setLogDescription(installerProxy.getValue("CleanDir.Msg") + cleanUpDir);	
			}
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("CleanDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CleanDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("CleanDir.ErrorMessage") + cleanUpDir, 97);
			customMsg.appendError(e.getMessage(), 97);
		} 
		
		customMsg.log();
	}
	
	/**
	 * Deletes regular files at every depth and leaves the folder tree in place. A missing folder
	 * makes getFileListing throw FileNotFoundException, which is printed and leaves files null, so
	 * nothing is deleted or logged. A non-directory or unreadable path makes it throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public static void cleanUpOnlyFilesInDir(String cleanUpDir, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		List<File> files = null;
		try {
			 files = getFileListing(new File(cleanUpDir));
		}
		catch (FileNotFoundException e) {
            e.printStackTrace();
       }
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					try {
						FileUtils.forceDelete(file);
					} catch (IOException e) {
						customMsg.setLogDescription(installerProxy.getValue("CleanDir.ErrorLabel"));
						customMsg.setRemedialText(installerProxy.getValue("CleanDir.ErrorRemedy"));
						customMsg.appendError(installerProxy.getValue("CleanDir.ErrorMessage") + cleanUpDir, 97);
						customMsg.appendError(e.getMessage(), 97);
					}
					// Runs once for every file, so each deletion, or each failed one, gets its own
					// log entry.
					customMsg.log();
				}
			}
		}
	}
	
	/**
	 * Copies the file into the folder under its own name, using the same temporary write access
	 * and read-only restore as copyFolder. The error level is chosen from the source path before
	 * any file work, so it is set when the catch block uses it.
	 */
	public static void copyFileToFolder(String sourceFile, String destinationDir, IAProxy installerProxy) {
		int errorLevel = 98;
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			if (sourceFile.contains("PDFgServlet")) {
				errorLevel = 98;
			} else {
				errorLevel = 96;
			}
			File srcFile = new File(sourceFile);
			File destDir = new File(destinationDir);
			
			if (srcFile.exists()) {
				boolean destWritable = destDir.canWrite();
				if (destWritable == false) {
					destDir.setWritable(true, true);
				}
				FileUtils.copyFileToDirectory(srcFile, destDir);
				if (destWritable == false) {
					if (!destDir.toString().contains("hf-updates")) {
						destDir.setReadOnly();
					}
				}
				customMsg.setLogDescription(installerProxy.getValue("CopyFileToFolder.Msg") + System.lineSeparator() +
						 					installerProxy.getValue("Source.Msg") + sourceFile + System.lineSeparator() +
						 					installerProxy.getValue("Destination.Msg") + destinationDir);
			}
			
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), errorLevel);
			customMsg.appendError(e.getMessage(), errorLevel);
		} 
		
		customMsg.log();
	}
	
	/**
	 * Makes the parent folder and the file writable so the move can remove the source.
	 * FileUtils.moveFile fails when the destination already exists, and that case ends in the
	 * error branch.
	 */
	public static void moveFileToNewFilePath(String sourceFile, String destinationFile, IAProxy installerProxy) {
		CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
		
		try {
			File srcFile = new File(sourceFile);
			File destFile = new File(destinationFile);
			
			if (srcFile.exists()) {
				srcFile.getParentFile().setWritable(true, true);
				srcFile.setWritable(true, true);
				FileUtils.moveFile(srcFile, destFile);
				customMsg.setLogDescription(installerProxy.getValue("MoveFileToNewPath.Msg")  + System.lineSeparator() +
											installerProxy.getValue("Source.Msg") + sourceFile + System.lineSeparator() +
										 	installerProxy.getValue("Destination.Msg") + destinationFile);
			}
		} catch (IOException e) {
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorBackupLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorBackupRemedy"));
			int errorLevel;
			// The level depends only on the source path. A path containing the tested text reports
			// 98, and any other path reports 96. Only one error line is appended, and it names
			// both paths.
			if (sourceFile.contains("PDFgServlet")) {
				errorLevel = 98;
			} else {
				errorLevel = 96;
			}
			customMsg.appendError(installerProxy.getValue("CopyFile.ErrorBackupMessage1") + " " + sourceFile + " " + installerProxy.getValue("CopyFile.ErrorBackupMessage2") + " "  + destinationFile, errorLevel);
		} 
		customMsg.log();
	}
	/**
	 * Lists with no filter, so every entry below the folder is returned.
	 */
	public static List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
		return getFileListing(aStartingDir, null);
	}
	
	/**
	 * Validates first, so a bad start folder throws instead of giving an empty list. The sort uses
	 * File's path ordering. A folder's path is a prefix of its entries' paths, so each folder
	 * comes before its contents.
	 */
	public static List<File> getFileListing(File aStartingDir, FileFilter filter) throws FileNotFoundException {
	    validateDirectory(aStartingDir);
	    List<File> result = getFileListingNoSort(aStartingDir, filter);
	    Collections.sort(result);
	    return result;
	}

	/**
	 * Walks depth first and adds every entry, folders included. When a filter is given it applies
	 * at every level, so a folder the filter rejects is neither returned nor searched.
	 */
	private static List<File> getFileListingNoSort(File aStartingDir, FileFilter filter) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = null;
		
		if (filter == null) {
			filesAndDirs = aStartingDir.listFiles();	
		} else {
			filesAndDirs = aStartingDir.listFiles(filter);
		}
		// Null for an entry that can't be listed, such as a broken link or an unreadable folder.
		if (filesAndDirs == null) {
			return result;
		}
		
		for (File file : filesAndDirs) {
			result.add(file);
			// Anything that is not a regular file is searched, folders included. An entry that
			// cannot be listed returns an empty list from the null check above.
			if (!file.isFile()) {
				List<File> deeperList = getFileListingNoSort(file, filter);
				result.addAll(deeperList);
			}
		}
		
		return result;
	}
	
	
	/**
	 * The checks run in this order: null, existence, type, readability. Only a missing path throws
	 * the checked FileNotFoundException. The other failures throw IllegalArgumentException.
	 */
	public static void validateDirectory (File aDirectory) throws FileNotFoundException {
         if (aDirectory == null) {
             throw new IllegalArgumentException("Directory should not be null.");
         }
         if (!aDirectory.exists()) {
             throw new FileNotFoundException("Directory does not exist: " + aDirectory);
         }
         if (!aDirectory.isDirectory()) {
             throw new IllegalArgumentException("Is not a directory: " + aDirectory);
         }
         if (!aDirectory.canRead()) {
             throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
         }
     }
	
	/**
	 * Finds the first line holding the empty-pathname Manager element and has updateFile add a
	 * commented-out Manager line after it. Reading stops at that first match. IOException is only
	 * printed.
	 */
	public static void updateContextXML(String filePath, String defaultInstName, String instanceName){
		FileReader confReader = null;
		BufferedReader confbuff = null;
		try {
			String line;

			if (!instanceName.equals(defaultInstName)) {
				// replace changes every occurrence. For example, default inst1 and instance inst2
				// turn /x/inst1/conf into /x/inst2/conf.
				filePath = filePath.replace(defaultInstName, instanceName);
			}
			
			File contextxmlfile = new File(filePath);
			confReader = new FileReader(contextxmlfile);
			confbuff = new BufferedReader(confReader);
	
			while ((line = confbuff.readLine()) != null) {
				if (line.contains("<Manager pathname=\"\" />")){
					// The new line is joined with a fixed CRLF, while updateFile joins the file's
					// lines with the platform separator.
					String s = line + "\r\n<!--<Manager notifyListenersOnReplication=\"true\" className=\"org.apache.catalina.ha.session.DeltaManager\" expireSessionsOnShutdown=\"false\"/>-->";
					// Passing false as the check flag means the line is added only while the
					// comment text is absent from the file, so running this again does not add a
					// second copy. Passing false for the instance flag skips the renaming branch.
					updateFile(filePath, line, s, "<!--<Manager notifyListenersOnReplication=\"true\" className=\"org.apache.catalina.ha.session.DeltaManager\" expireSessionsOnShutdown=\"false\"/>-->", false, false, defaultInstName, instanceName);
					break;
				}
			}
		}
		catch(IOException ioe) {
			System.err.println("Error: " + ioe.getMessage());
		} finally {
			try {
				if (confbuff != null) confbuff.close();
				if (confReader != null) confReader.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reads the whole file into memory, then truncates it and writes back one of four variants.
	 * The branches are checked in order. The instance rename comes first. Next, the target is
	 * replaced when the check text is present and the flag is true. Next, it is replaced when the
	 * check text is absent and the flag is false. Otherwise the text is written back unchanged.
	 */
	public static void updateFile(String filePath, String targetStr, String replaceWithStr, String checkPreExistStrOrDoesNotExistStr, boolean checkForExistStrOrNonExistStr, boolean replaceInstanceName, String defaultInstName, String currentInstanceName) {
		File confFile = new File(filePath);
		FileReader confReader = null;
		BufferedReader confbuff = null;
		FileWriter fileWriteConf = null;
		BufferedWriter outconf = null;
		
		try {
			confReader = new FileReader(confFile);
			confbuff = new BufferedReader(confReader);
			StringBuffer confsb = new StringBuffer();
			String line;
			
			while ((line = confbuff.readLine()) != null) {
				// Every line, including the last, gets the platform line separator. As a result,
				// line endings are normalized even when no replacement happens.
				confsb.append(line + System.lineSeparator());
			}
			
			fileWriteConf = new FileWriter(confFile);
			outconf = new BufferedWriter(fileWriteConf);
			
			String configUpdated = confsb.toString();
			// When this branch is taken, the targetStr replacement is skipped entirely.
			if (replaceInstanceName && !defaultInstName.equals(currentInstanceName)) {
				// This guard stops repeat runs from renaming twice. For example, with default a
				// and current ab, text already holding ab is not turned into abb.
				if (configUpdated.contains(defaultInstName) && !configUpdated.contains(currentInstanceName)) {
					configUpdated = configUpdated.replace(defaultInstName, currentInstanceName);
				}
				outconf.write(configUpdated);
			} else if (checkForExistStrOrNonExistStr && configUpdated.contains(checkPreExistStrOrDoesNotExistStr)) {
				configUpdated = configUpdated.replace(targetStr, replaceWithStr);
				outconf.write(configUpdated);
			} else if (!checkForExistStrOrNonExistStr && !configUpdated.contains(checkPreExistStrOrDoesNotExistStr)){
				configUpdated = configUpdated.replace(targetStr, replaceWithStr);
				outconf.write(configUpdated);
			} else {
				// The file is rewritten even when nothing matched, because the writer already
				// truncated it above.
				outconf.write(configUpdated);
			}
			
			outconf.flush();
			
		} catch (Exception e) {
            // Any failure is only printed, so callers cannot tell whether the file changed.
            System.err.println("Error: " + e.getMessage());
	    } finally {
	    	
	    	try {
    			if (confReader != null) confReader.close();
    			if (confbuff != null) confbuff.close();
    			if (fileWriteConf != null) fileWriteConf.close();
    			if (outconf != null) outconf.close();
    		} catch (IOException e) {
                System.err.println("Error: " + e.getMessage());
    		}	
    		
	    }
	}
	
	public static void updateWebXml(String webxmlPath) {
			Properties p = new Properties();
			InputStream fis = null;
			BufferedInputStream bis = null;
			try {
				// Both the DTD's public id and its file name map to one local path built from
				// webxmlPath. That map is the Properties handed to WebEntityResolver below. If
				// resolving the path fails, it is only printed.
				p.setProperty("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
				p.setProperty("web-app_2_3.dtd", new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			
			File fXmlFile = new File(webxmlPath);
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // Validation is off, so a document that breaks its DTD still parses.
	        dbFactory.setValidating(false);
	        try {
	            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	            dBuilder.setEntityResolver(new WebEntityResolver(p));

	            fis = new FileInputStream(fXmlFile);
	            bis = new BufferedInputStream(fis);

				Document document = dBuilder.parse(bis);
				Element webApp = document.getDocumentElement();
				// These three arrays are parallel: index i gives a mapping's id, its servlet name
				// and its URL pattern, so they must stay the same length.
				String[] servletMappingIds = {"coldfusion_mapping_24", "coldfusion_mapping_25", "coldfusion_mapping_26", "coldfusion_mapping_27", "coldfusion_mapping_28", "coldfusion_mapping_29"};
				String[] servletNames = {"CfmServlet", "CfmServlet", "CfmServlet", "CfmServlet", "CFCServlet", "CFCServlet"};
				String[] urlPatterns = {"*.CFML/*", "*.Cfml/*", "*.CFM/*", "*.Cfm/*", "*.CFC/*", "*.Cfc/*"};
				
				boolean updated = false;				
				for (int i=0; i<servletMappingIds.length; i++) {
					// Under the DOM rules, getElementById only finds id attributes typed as ID,
					// for example by a DTD. If none are typed that way, every lookup is null and
					// all six mappings are appended.
					Element servletMappingExt = document.getElementById(servletMappingIds[i]);
					if (servletMappingExt == null) {
						updated = true;
						// A missing mapping is appended at the end of the root element, with its
						// id attribute and its servlet-name and url-pattern children in that
						// order.
						Element servletMapping = document.createElement("servlet-mapping");
						webApp.appendChild(servletMapping);
						servletMapping.setAttribute("id", servletMappingIds[i]);
						
						Element servletName = document.createElement("servlet-name");
						servletMapping.appendChild(servletName);
						servletName.setTextContent(servletNames[i]);
						
						Element urlPattern = document.createElement("url-pattern");
						servletMapping.appendChild(urlPattern);
						urlPattern.setTextContent(urlPatterns[i]);
					}
				}
				// The file is written, and backed up, only when at least one mapping was added, so
				// an up-to-date file is left untouched.
				if (updated) {
	                writeXmlFile(document, webxmlPath);
				}
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                if(bis != null) bis.close();
	                if(fis != null) fis.close();
	            } catch (IOException e){
	            }            
	        }
	}
	
	/** write xml document to a file */
    public static void writeXmlFile(Document doc, String filename) {
        // The backup always goes to web.xml.bak in the target's folder, whatever the file's name,
        // so each call overwrites the previous backup.
        try {
        	try {
				FileUtils.copyFile(new File(filename), new File(new File(filename).getParent(), "web.xml.bak"));
			} catch (IOException e) {
				// Without its backup the file is left as it was.
				e.printStackTrace();
				return;
			}
            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The Transformer does not copy the DOCTYPE from a DOMSource on its own. Setting these
            // properties keeps the public and system ids, so later parses can still resolve the
            // DTD.
            DocumentType doctype = doc.getDoctype();
            if (doctype != null) {
            	xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
            	xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            xformer.transform(source, result);

        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the server XML, and for each Connector whose protocol is AJP/1.3 (any case) with no
     * requiredsecret or an empty one, fills a missing or empty secret with an uppercase random
     * UUID. A secret that is already set is kept. It returns false on any exception and true
     * otherwise, even when nothing changed.
     */
    public static boolean updateColdfusionAJPSecret(String coldFusionInstanceServerXMLPath){
    	File serverXml = null;
    	Document serverXmlDocument = null;
    	try {
    		serverXml = new File(coldFusionInstanceServerXMLPath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			serverXmlDocument = dBuilder.parse(serverXml);
			serverXmlDocument.getDocumentElement().normalize();
			NodeList ajpConnectorNodeList = serverXmlDocument.getElementsByTagName("Connector");
			for(int currNodeIndex=0; currNodeIndex < ajpConnectorNodeList.getLength(); currNodeIndex++){
				Node ajpNode = ajpConnectorNodeList.item(currNodeIndex);
				// Nodes from getElementsByTagName are elements, so getAttributes returns a map
				// rather than null.
				NamedNodeMap ajpNodeAttributes = ajpNode.getAttributes();
				Node protocolAttr = ajpNodeAttributes.getNamedItem("protocol");
				if (protocolAttr != null && protocolAttr.getTextContent().equalsIgnoreCase("AJP/1.3")) {
					// This is the AJP connector and we need to set security value.
					Node requiredSecretAttr = ajpNodeAttributes.getNamedItem("requiredsecret");
					if (requiredSecretAttr == null || requiredSecretAttr.getTextContent().isEmpty()) {
						// requiredsecret is missing we want to add a new secret value.
						Node secretAttr = ajpNodeAttributes.getNamedItem("secret");
						if (secretAttr == null) {
							// We need to create the attribute secret and then set it.
							((Element)ajpNode).setAttribute("secret", UUID.randomUUID().toString().toUpperCase());
							// The whole document is written after each change, so two connectors
							// needing a secret cause two writes. writeDomToFile's result is
							// ignored.
							writeDomToFile(serverXmlDocument, serverXml);
						} else if (secretAttr.getTextContent().isEmpty()) {
							// The attribute secret is found but the value is empty.
							String secret = UUID.randomUUID().toString().toUpperCase();
							secretAttr.setTextContent(secret);
							writeDomToFile(serverXmlDocument, serverXml);
						}
					}
				}
			}
    	}
    	catch(Exception e) {
    		return false;
    	}
    	return true;
    }
    

    /**
     * Writes the DOM with indentation and, unlike writeXmlFile, without setting DOCTYPE properties
     * or making a backup. It returns false for a null argument or any exception during the
     * transform, and true otherwise.
     */
    public static Boolean writeDomToFile(Document docOfFileToWrite, File fileToWrite) {
    	try {
    		if (docOfFileToWrite != null && fileToWrite != null) {
    			TransformerFactory transformerFactory = TransformerFactory.newInstance();
    			Transformer transformer = transformerFactory.newTransformer();
    			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

    			DOMSource source = new DOMSource(docOfFileToWrite);
    			StreamResult file = new StreamResult(fileToWrite);

    			transformer.transform(source, file);
    			
    		} else {
    			return false;
    		}
    	}catch(Exception e) {
    		return false;
    	}
    	
    	return true;
    }

	public static void main(String[] args) {
	}
	
}
