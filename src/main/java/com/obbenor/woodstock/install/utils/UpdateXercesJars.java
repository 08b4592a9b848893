/*
 * Replaces an installation's bundled XML parser and XSLT jars with the JDK's own. updateXerces
 * reads properties/sandbox.cfg under the install directory and resolves an OS object from its
 * MATRIX_FILE entry. It then prepends the JDK's xml.jar to dynamicclasspath.cfg.in and deletes the
 * xerces, xslt4j and endorsed jars. Non-Windows hosts delete each jar and then strip the lines
 * naming it from that file. Windows hosts remove each entry through DynamicClassLoader before
 * deleting the jar. The directories come from INSTALL_DIR, XERCES_VER and JAVA_HOME in
 * sandbox.cfg, not from the method arguments. Those properties must be loaded before any deletion
 * runs.
 */
package com.obbenor.woodstock.install.utils;

import com.obbenor.woodstock.install.antinstaller.validate.utils.InstallMatrixUtil;
import com.obbenor.woodstock.install.antinstaller.validate.utils.OSObject;
import com.obbenor.woodstock.install.antinstaller.validate.utils.OSObjectFactory;
import com.obbenor.woodstock.install.antinstaller.validate.utils.WindowsObject;
import com.obbenor.woodstock.ldr.DynamicClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * update the woodstock and sandbox classpath with the jdk xerces
 * 
 */
public class UpdateXercesJars {
	/**
	 * Set from the first caller-supplied directory or by loadSandboxProps, but the deletion
	 * methods read INSTALL_DIR from sandboxCfg instead.
	 */
	String installDir = null;
	/**
	 * Loaded once by loadOSObject and then shared by every deletion method.
	 */
	Properties sandboxCfg = null;
	/**
	 * Never reset, so once one run reports a deletion, later runs on the same instance also return
	 * true.
	 */
	Boolean deleteSuccess = false;

	/**
	 * Only call for java xerces to PATH Try and delete the woodstock or
	 * sandbox xerces/xslt jars
	 */
	public boolean updateXerces(String installDir, String jdkDir) {
		return doIt(installDir, jdkDir);
	}// doit

	/**
	 * Only call for java xerces to PATH Try and delete the woodstock or sandbox
	 * xerces/xslt jars
	 */
	public static void main(String[] args) {

		// Exactly two arguments (install directory, then JDK directory) trigger the update; any
		// other count exits with status 0 and does nothing.
		if (args.length == 2) {
			UpdateXercesJars uxj = new UpdateXercesJars();
			if (uxj.updateXerces(args[0], args[1])) {
				System.out.println("Java Xerces changes in " + args[1]
						+ " are successfully updated ");
			} else {

				System
						.out
						.println("Java Xerces changes in "
								+ args[1]
								+ " are not updated, So have to perform manually ");
				// Status 1 signals that no jar deletion was reported; success falls through to
				// status 0.
				System.exit(1);
			}
		}
		System.exit(0);
	}

	private boolean doIt(String installDir, String jdkDir) {
		// Loading the OS object also loads sandboxCfg, which the three-argument doIt depends on.
		return doIt(installDir, jdkDir, this.loadOSObject(installDir));
	}

	/**
	 * try and delete the woodstock or sandbox xerces/xslt jars
	 * 
	 * @param installDir
	 * @param jdkDir
	 * @param osObject
	 * @return true if any of the xerces/xslt jar deletions succeeded
	 */
	private boolean doIt(String installDir, String jdkDir, OSObject osObject) {
		// Keeps a directory already stored by loadSandboxProps; updateDCLentryForXML below still
		// receives the argument itself.
		if (this.installDir == null)
			this.installDir = installDir;

		System.out.println("Performing the xerces/xalan changes");
		this.updateDCLentryForXML(jdkDir, installDir);

		// Non-Windows deletions return true when their directory is missing, because they start
		// from true, so a missing directory counts as success here.
		if (!(osObject instanceof WindowsObject)) {
			if (this.deleteXercesJars(sandboxCfg)) {
				deleteSuccess = true;
			}
			if (this.deleteXSLTJars(sandboxCfg)) {
				deleteSuccess = true;
			}

			// The endorsed-jar result plays no part in the returned value.
			this.deleteEndorsedJars(sandboxCfg);
		}
		else if (osObject instanceof WindowsObject) {

			// The Windows methods return true only when at least one jar was actually deleted.
			if (this.deleteXercesJarsWindows(sandboxCfg)) {
				deleteSuccess = true;
			}
			if (this.deleteXSLTJarsWindows(sandboxCfg)) {
				deleteSuccess = true;
			}
			this.deleteEndorsedJarsWindows(sandboxCfg);

		}
		return deleteSuccess;
	}// doit

	/**
	 * loads the set of sandbox properties
	 */
	private void loadSandboxProps(String installDir) {

		if (IInstallG.DEBUG)
			System.out.println("Saving installDir: " + installDir);
		this.installDir = installDir;
		System.out.println("Loading: " + installDir + File.separator
				+ "properties" + File.separator + "sandbox.cfg");
		sandboxCfg = CommonUtils.LoadPropertiesFile(installDir + File.separator
				+ "properties" + File.separator + "sandbox.cfg");
	}// loadSandboxProps

	/**
	 * loads the set of OS object and check for OS
	 */
	private OSObject loadOSObject(String installDir) {

		// Skips reloading when a previous call already read sandbox.cfg.
		if (sandboxCfg==null)
			loadSandboxProps(installDir);

		// The MATRIX_FILE path is handed to InstallMatrixUtil, and OSObjectFactory chooses the OS
		// object from that matrix.
		String matrixFile = sandboxCfg.getProperty("MATRIX_FILE");
		OSObject osObject;
		osObject = OSObjectFactory.getOSObject(new InstallMatrixUtil(
				matrixFile));

		return osObject;
	}// loadOSObject

	/**
	 * updates the entry for xml.jar on jdk install
	 * 
	 * @param jdkDir
	 * @param installDir
	 * @return always 0
	 */
	private int updateDCLentryForXML(String jdkDir, String installDir) {
		DynamicClassLoader dcl = DynamicClassLoader.getLoader();
		boolean jarexist = false;
		// jre/lib/endorsed is searched first; jre/lib is consulted only when no xml.jar was found
		// there.
		File dir = new File(jdkDir+ File.separator+"jre"+File.separator+"lib"+File.separator+"endorsed");
		if (dir.exists()) {
			File files[] = dir.listFiles();
			for (int j = 0; j < files.length; j++) {
				if (files[j].getName().equals("xml.jar")) {
					System.out.println("Prepending xml.jar to the dcl file ");
					// Both calls use the same jar path and the same
					// properties/dynamicclasspath.cfg.in target, the remove before the prepend.
					dcl.removeFromSearchPathAndFile(files[j].getAbsolutePath(), installDir + File.separator+ "properties" + File.separator + "dynamicclasspath.cfg.in", 3);
					dcl.prependToSearchPathAndFile(files[j].getAbsolutePath(), installDir + File.separator+ "properties" + File.separator + "dynamicclasspath.cfg.in", 3);
					jarexist = true;
				}
			}
		}
		// If both directories hold xml.jar, only the endorsed copy is prepended.
		if (!jarexist) {
			dir = new File(jdkDir + File.separator + "jre" + File.separator+ "lib");
			if (dir.exists()) {
				File files[] = dir.listFiles();
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().equals("xml.jar")) {
						System.out.println("Prepending xml.jar to the dcl file ");
						dcl.removeFromSearchPathAndFile(files[j].getAbsolutePath(),installDir + File.separator + "properties" + File.separator + "dynamicclasspath.cfg.in", 3);
						dcl.prependToSearchPathAndFile(files[j].getAbsolutePath(), installDir + File.separator + "properties" + File.separator + "dynamicclasspath.cfg.in", 3);
						jarexist = true;
					}
				}
			}
		}
		// The result is constant and doIt ignores it.
		return (0);
	}

	/**
	 * this deletes the jars in xerces directory pointed to by XERCES_VER from
	 * the sandbox.cfg
	 */
	private boolean deleteXercesJars(Properties siEnvProps) {
		// Starts true, so a missing xerces directory yields true and only a failed delete or an
		// exception turns it false.
		Boolean passValue = true;
		try {
			String installDir = siEnvProps.getProperty("INSTALL_DIR");
			String xercesVersion = siEnvProps.getProperty("XERCES_VER");
			// With XERCES_VER = "2_9_1" and INSTALL_DIR = "/opt/app", this is
			// "/opt/app/jar/xerces/2_9_1".
			File dir = new File(installDir + File.separator + "jar"
					+ File.separator + "xerces" + File.separator + xercesVersion);
			DynamicClassLoader.getLoader();
			if (dir.exists()) {
				dir.setWritable(true);
				File files[] = dir.listFiles();
				System.out.println("Started deleting the Xerces jars");
				for (int j = 0; j < files.length; j++) {

					if (files[j].getName().endsWith(".jar")) {
						// Opening a FileOutputStream truncates the jar to zero bytes, so even a
						// jar that then fails to delete is left empty.
						FileOutputStream fos = new FileOutputStream(files[j]);
						fos.close();
						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " deleted from the xerces jar directory ");
						} else {
							System.out
									.println("Cannot delete the jar :"
											+ files[j].getName());
							passValue = false;
						}
						// remove the jars from dcl file
						isOK = updatePropertyFile(installDir + File.separator
								+ "properties" + File.separator
								+ "dynamicclasspath.cfg", files[j].getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error on deleting the xerces jar file");
			passValue = false;
		}
		return passValue;
	}

	/**
	 * this deletes the jars in the xslt4j/2_7_19 directory under INSTALL_DIR
	 * from the sandbox.cfg..Only returns false if the delete was attempted and failed
	 */
	private boolean deleteXSLTJars(Properties siEnvProps) {
		// Same rule as deleteXercesJars: true unless a delete fails or an exception occurs.
		Boolean passValue = true;
		String installDir = siEnvProps.getProperty("INSTALL_DIR");
		// The xslt4j version directory is fixed rather than read from sandbox.cfg.
		File dir = new File(installDir + File.separator + "jar"
				+ File.separator + "xslt4j" + File.separator + "2_7_19");
		DynamicClassLoader.getLoader();
		try {
			if (dir.exists()) {
				dir.setWritable(true);
				File files[] = dir.listFiles();
				System.out.println("Started deleting the Xslt jars");
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().endsWith(".jar")) {
						FileOutputStream fos = new FileOutputStream(files[j]);
						fos.close();
						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " deleted from the xslt jar directory ");
						} else {
							System.out
									.println("Cannot delete the jar :"
											+ files[j].getName());
							passValue = false;
						}
						// remove the jars from dcl file
						isOK = updatePropertyFile(installDir + File.separator
								+ "properties" + File.separator
								+ "dynamicclasspath.cfg", files[j].getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error on deleting the xslt jar file");
			passValue = false;
		}
		return passValue;
	}

	/**
	 * this deletes the xerces/xslt jars in the endorsed, pointed to by
	 * JAVA_HOME from the sandbox.cfg
	 */
	private void deleteEndorsedJars(Properties siEnvProps) {
		String installDir = siEnvProps.getProperty("INSTALL_DIR");
		// Uses JAVA_HOME from sandbox.cfg with forward slashes, e.g. "/usr/java/jre/lib/endorsed".
		String endorsedDir = siEnvProps.getProperty("JAVA_HOME")+"/jre/lib/endorsed";
		try {
			File dir = new File(endorsedDir);
			if (dir.exists()) {
				dir.setWritable(true);
				File files[] = dir.listFiles();
				System.out
						.println("Started deleting the xerces/xslt jars from endorsed directory");
				for (int j = 0; j < files.length; j++) {

					// A jar qualifies when its name contains any of four substrings, so
					// "xalan-2.7.1.jar" matches while "xml.jar" does not.
					if (files[j].getName().endsWith(".jar")
							&& (files[j].getName().contains("xercesImpl")
									|| files[j].getName().contains("xml-apis")
									|| files[j].getName().contains("xalan") || files[j]
									.getName().contains("serializer"))) {
						// Unlike the other non-Windows methods, these jars are not truncated
						// first, and failures are only printed.
						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " deleted from the endorsed directory ");
						} else {
							System.out
									.println("Cannot delete the jar :"
											+ files[j].getName());
						}
						// remove the jars from dcl file
						isOK = updatePropertyFile(installDir + File.separator
								+ "properties" + File.separator
								+ "dynamicclasspath.cfg", files[j].getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error on deleting the xerces/xslt jar file");
		}

	}

	/**
	 * this deletes the jars in the xslt4j/2_7_19 directory under INSTALL_DIR
	 * for windows only
	 * Only returns true if the delete was true
	 */
	private boolean deleteXSLTJarsWindows(Properties siEnvProps) {
		// Starts false and becomes true only after at least one successful delete.
		Boolean jarDeleted = false;
		try {
			String installDir = siEnvProps.getProperty("INSTALL_DIR");
			DynamicClassLoader dcl = DynamicClassLoader.getLoader();
			String jarPath = installDir + File.separator + "jar"
					+ File.separator + "xslt4j" + File.separator + "2_7_19";
			File dir = new File(jarPath);
			if (dir.exists()) {
				File files[] = dir.listFiles();
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().endsWith(".jar")) {
						System.out
								.println("Performing the xslt jar entry removal from dcl.in file for entry:"
										+ jarPath
										+ File.separator
										+ files[j].getName());
						// The entry is removed by absolute path before the delete, so it leaves
						// dynamicclasspath.cfg.in even if the file cannot be deleted.
						dcl.removeFromSearchPathAndFile(jarPath
								+ File.separator
								+ files[j].getName(), installDir
								+ File.separator + "properties" + File.separator
								+ "dynamicclasspath.cfg.in",
								3, false,
								installDir);

						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is deleted from the jar directory");
							jarDeleted = true;
						} else {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is not able to delete ");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop, and the count of deletions made so far decides the
			// result.
			System.out.println("Error on deleting the xslt jar file"
					+ e.getMessage());// this is just a warning message
		}
		return jarDeleted;
	}

	/**
	 * this deletes the jars in the INSTALL_DIR/jdk/jre/lib/endorsed directory
	 * from the sandbox.cfg for windows only
	 */
	private boolean deleteEndorsedJarsWindows(Properties siEnvProps) {
		Boolean jarDeleted = false;
		try {			
			String installDir = siEnvProps.getProperty("INSTALL_DIR");
			// Backslashes become forward slashes, e.g. "C:\app" becomes "C:/app", giving
			// "C:/app/jdk/jre/lib/endorsed/".
			installDir = installDir.replace("\\","/");
			String endorsedDir = installDir + "/jdk/jre/lib/endorsed/";
			DynamicClassLoader dcl = DynamicClassLoader.getLoader();
			String jarPath = endorsedDir.replace("\\","/");
			File dir = new File(jarPath);
			if (dir.exists()) {
				File files[] = dir.listFiles();
				/**
				 *Remove the property if the folder is empty
				 */
				if(files.length == 0 ){
					String[] jars = {"xercesImpl","xml-apis","xalan","serializer"};
					for(int i=0;i<jars.length;i++){
						String nameString = "&INSTALL_DIR;/jdk/jre/lib/endorsed/"+jars[i]+".jar";
						dcl.removeFromSearchPathAndFile(nameString, installDir
								+ File.separator + "properties" + File.separator
								+ "dynamicclasspath.cfg.in", 3, true,
								installDir);
					}
				}
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().endsWith(".jar")
							&& (files[j].getName().contains("xercesImpl")
							|| files[j].getName().contains("xml-apis")
							|| files[j].getName().contains("xalan") 
							|| files[j].getName().contains("serializer"))) {
						System.out
								.println("Performing the xerces/xalan jars of endorsed dir,  entry removal from dcl.in file for entry:"
										+ jarPath
										+ "/"
										+ files[j].getName());
						// Entries here are matched in the "&INSTALL_DIR;" token form with the flag
						// true, unlike the absolute paths used for the xerces and xslt4j
						// directories.
						String nameString = "&INSTALL_DIR;/jdk/jre/lib/endorsed/"+
						files[j].getName();
						dcl.removeFromSearchPathAndFile(nameString, installDir
								+ File.separator + "properties" + File.separator
								+ "dynamicclasspath.cfg.in", 3, true,
								installDir);

						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is deleted from the jar directory");
							jarDeleted = true;
						} else {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is not able to delete ");
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Error on deleting the xerces/xslt jar file"
					+ e.getMessage());// this is just a warning message
		}
		return jarDeleted;
	}
	
	
	
	/**
	 * this deletes the jars in xerces directory pointed to by INSTALL_DIR/jar
	 * from the sandbox.cfg for windows only
	 */
	private boolean deleteXercesJarsWindows(Properties siEnvProps) {
		// Mirrors deleteXSLTJarsWindows but for INSTALL_DIR/jar/xerces/XERCES_VER.
		Boolean jarDeleted = false;
		try {
			String installDir = siEnvProps.getProperty("INSTALL_DIR");
			String xercesVersion = siEnvProps.getProperty("XERCES_VER");
			DynamicClassLoader dcl = DynamicClassLoader.getLoader();

			String jarPath = installDir + File.separator + "jar"
					+ File.separator + "xerces" + File.separator
					+ xercesVersion;
			File dir = new File(jarPath);
			if (dir.exists()) {
				File files[] = dir.listFiles();
				for (int j = 0; j < files.length; j++) {
					if (files[j].getName().endsWith(".jar")) {
						System.out
								.println("Performing rhe xerces jar entry removal from dcl.in file for entry:"
										+ jarPath
										+ File.separator
										+ files[j].getName());
						dcl.removeFromSearchPathAndFile(jarPath
								+ File.separator
								+ files[j].getName(), installDir
								+ File.separator + "properties" + File.separator
								+ "dynamicclasspath.cfg.in",
								3, false,
								installDir);

						Boolean isOK = files[j].delete();
						if (isOK) {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is deleted from the jar directory");
							jarDeleted = true;
						} else {
							System.out.println("jar name: "
									+ files[j].getName()
									+ " is not able to delete ");
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Error on deleting the xerces jar file"
					+ e.getMessage());// this is just a warning message
		}
		return jarDeleted;
	}

	/**
	 * Rewrites filename + ".in" without the lines containing key, going through a ".backup" copy
	 * that is then renamed over the original.
	 */
	private boolean updatePropertyFile(String filename, String key)
			throws IOException {
		boolean success = false;
		String DotIn = filename + ".in";
		String[] fileArray = { DotIn };
		int i = 0;
		for (i = 0; i < fileArray.length; i++) {
			String tmpFileName = fileArray[i] + ".backup";
			File tmpFile = new File(tmpFileName); // temp file
			File file = new File(fileArray[i]); // original file
			PrintWriter pw = new PrintWriter(tmpFile);
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					// Matching is by substring, so key "xalan.jar" also drops a line naming
					// "myxalan.jar".
					if (!line.trim().contains(key)) {
						pw.println(line);
						pw.flush();
					}
				}
			} finally {
				// Closing all files
				if (br != null) {
					br.close();
				}
				pw.close();
			}
			// The returned value is this first rename's result; the outcome of the renameFile
			// fallback does not change it.
			success = tmpFile.renameTo(file);
			if (!success) {
				renameFile(tmpFileName, fileArray[i]);
			}
		}
		return success;
	}// updateProperty

	/**
	 * rename file, deleting an existing destination file first
	 * 
	 * @param oldFileName
	 * @param newFileName
	 * @throws IOException
	 */
	public void renameFile(String oldFileName, String newFileName)
			throws IOException {
		// Falls back to deleting the destination first, since File.renameTo can fail when the
		// target exists.
		File srcFile = new File(oldFileName);
		boolean bSucceeded = false;
		try {
			File destFile = new File(newFileName);
			if (destFile.exists()) {
				// need to delete the old file
				destFile.setWritable(true);
				if (!destFile.delete()) {
					System.out.println("Not able to delete the temp file: "
							+ srcFile + " before renaming");
				}
			}
			srcFile.setWritable(true);
			if (!srcFile.renameTo(destFile)) {
				System.out.println(oldFileName
						+ " was not successfully renamed to " + newFileName);
			} else {
				bSucceeded = true;
			}
		} finally {
			if (bSucceeded) {
				srcFile.delete();
			}
		}
	}
}
