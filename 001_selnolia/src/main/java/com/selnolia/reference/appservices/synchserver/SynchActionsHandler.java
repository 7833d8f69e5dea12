/*
 * Handles file-transfer actions for sync. Children named action carry perform, name and timestamp.
 * send writes the accompanying Reader to a file and stamps it with the client's time. get and
 * update return the file's time stamp and an open stream to it, or an error node when it is
 * missing. With a directory argument, names resolve under that directory; without one, they are
 * adjusted by legacy rules and must lie below the deployed directory.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchActionsHandler extends BaseSynchHandler {
	
	private static final Logger log = LogManager.getLogger(SynchActionsHandler.class);
	
	public String m_stripPath = null;
	public String m_baseDir = null;
	
	public SynchActionsHandler() {
	}
	
	/**
	 * Only directory is used. m_stripPath is the adjusted path with a trailing slash, and once it
	 * is non-null, execute switches to base-directory resolution.
	 */
	public void handleArgument(String argument, String parameter) {
		if (argument.equals("directory")) {
			m_baseDir=(LegacyFileUtils.adjustFileName(parameter, true, true,
					false)).replace('\\', '/');
			m_stripPath=(LegacyFileUtils.adjustFileName(parameter + "/", true,
					true, false)).replace('\\', '/');
		}
		log.debug("Argument="+argument+" parameter="+parameter);
	}

	/**
	 * The canonical path must equal the base or start with base plus separator; the separator
	 * stops a sibling such as /data2 from matching base /data. For example, base /srv/sync with
	 * name ../x resolves to /srv/x and is rejected.
	 */
	private File resolveInBaseDir(String fileName) throws IOException {
		File file = new File(m_stripPath + fileName);
		String basePath = new File(m_stripPath).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath)
				&& !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * Unlike resolveInBaseDir, this rejects the deployed directory itself; only paths strictly
	 * below it pass.
	 */
	private File keepInDeployedDir(String fileName) throws IOException {
		File file = new File(fileName);
		String basePath = ResourceLocator.getDeployedDir().getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}
	
	public SynchResponse execute(SynchNode request, Reader extraContent)
			throws Exception {
		
		SynchResponse ret = new SynchResponse();
		
		ArrayList children = request.getChildren();
		
		for (int i = 0; i < children.size(); i++) {
			SynchNode action = (SynchNode) children.get(i);
			String name = action.getName();
			String perform = action.getProperty("perform");
			if (name.equals("action") && perform != null) {
				String fileName = action.getProperty("name");
				String timeStampString = action.getProperty("timestamp");
				
				if (perform.equals("send") && extraContent != null) {
					// save the file. 
					SynchNode result = new SynchNode("results");
					File file = null;
					Writer output = null;
					char[] buf = new char[1024 * 4];
					int bytesRead = 0;
					// Parsed before anything is written, so a missing or non-numeric timestamp
					// throws NumberFormatException and leaves the file untouched.
					long ts = Long.parseLong(timeStampString);
					if(m_stripPath==null)
					{
						fileName = LegacyFileUtils.adjustFileName(fileName, true, true, false);
					    file = keepInDeployedDir(fileName);
					}
					else
					   file = resolveInBaseDir(fileName);
						
					
					if (file.exists()) {
						file.delete();
					} else {
						file.getParentFile().mkdirs();
					}

					output = new FileWriter(file);

					try {
						while ((bytesRead = extraContent.read(buf)) > 0)
							output.write(buf, 0, bytesRead);
					} finally {
						output.close();
					}
					
					// put the timestamp from the client on the file
					if(m_stripPath==null)
					{
						String adjustedFileName = LegacyFileUtils.adjustFileName(fileName, true, true, false);
					    file = new File(adjustedFileName);
					}
					else
						file = resolveInBaseDir(fileName);
					// The file carries the client's time, while the result node reports server
					// time.
					file.setLastModified(ts);

					result.setProperty("status", "ok");
					result.setProperty("timestamp",
							System.currentTimeMillis());
					result.addChild(action);
					
					ret.setHeader(result);
				} else if (perform.equals("get") || perform.equals("update")) {
					File file = null;
					if(m_stripPath==null)
					{
						String adjustedFileName = LegacyFileUtils.adjustFileName(fileName, true, true, false);
					    file = keepInDeployedDir(adjustedFileName);
					}
					else
					  file = resolveInBaseDir(fileName);
					
					if (file.exists()) {
						SynchNode fileNode = new SynchNode("file");
						InputStream is = new FileInputStream(file);
						
						fileNode.setProperty("name", fileName);
						fileNode.setProperty("timestamp",
								file.lastModified());
						
						ret.setHeader(fileNode);
						// The open stream is handed to the response; nothing here closes it.
						ret.setBody(is);
					} else {
						SynchNode error = new SynchNode("error");
						error.setProperty("message", "file does not exist");
						error.setProperty("filename", fileName);
						error.setProperty("fullpath", file.getAbsolutePath());
						error.setProperty("basedir", m_baseDir);
						error.setProperty("stripdir", m_stripPath);
						ret.setHeader(error);
					}
				}
			}
		}
		return ret;
	}
}
