/*
 * Resolves file names against the external storage root and keeps deletes and downloads inside it.
 * Each public operation builds a File under getLocalFileRoot and passes it to isWithinRoot before
 * touching disk. That check compares canonical paths, so a name using ".." or a link that resolves
 * outside the root is refused.
 */
package com.renvoro.enterprise.utils;

import android.os.Environment;

import com.renvoro.enterprise.network.AndroidHTTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

public class FileUtilities
{
	private static final Logger _logger = Logger.getLogger(FileUtilities.class);

	/**
	 * Returns true if the file was deleted or was already absent. Returns false for an empty name,
	 * a path outside the root or a failed delete.
	 */
	static public boolean deleteLocalFile(String fileName)
        {
        	File f;

        	if (Utilities.isNullOrEmpty(fileName))
		{
			_logger.debug("Unable to deleteLocalFile, no path provided");
        		return false;
		}

                f = new File(getLocalFileRoot(), fileName);
		if (!isWithinRoot(getLocalFileRoot(), f))
		{
			_logger.debug("Unable to deleteLocalFile, path is outside the storage root");
			return false;
		}
        	if (!f.exists()) 
		{
			_logger.debug("Unable to deleteLocalFile, file does not exist");
        		return true;
		}
		return f.delete();
        }

    static public File getLocalFileRoot()
    {            
		 return Environment.getExternalStorageDirectory();
    }

    private static boolean isWithinRoot(File root, File file)
    {
		try {
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The added separator keeps a root of "/sdcard" from matching "/sdcard2/x". A path
			// equal to the root itself also fails, and a path that cannot be canonicalized counts
			// as outside.
			String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
    }
	
    /**
     * Returns the written file, or null when no stream comes back, the parent folder cannot be
     * made, or any exception occurs, including the out-of-root exception thrown below.
     */
    static public File downloadCFSFile (String fileUrl, String localPath, String cfsToken)
    {
    	InputStream input = null;
		OutputStream output = null;
		File localFile = null;

    	try {
			_logger.info(String.format("Attempting download of file: %s", fileUrl));
			input = AndroidHTTPClient.getDownloadStream(fileUrl, cfsToken);
			if (input != null) {
				localFile = new File(getLocalFileRoot(), localPath);
				if (!isWithinRoot(getLocalFileRoot(), localFile)) {
					throw new IOException(String.format(Locale.US, "Download path is outside the storage root: %s", localPath));
				}
				if (!(Objects.requireNonNull(localFile.getParentFile()).exists() || localFile.getParentFile().mkdirs())) {
					_logger.error(String.format(Locale.US, "Unable to create the download file path: %s", localFile.getAbsolutePath()));
					localFile = null;
				} else {
					output = new FileOutputStream(localFile);

					_logger.info(String.format("Downloading file to: %s", localFile.getAbsolutePath()));
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
				}
			}
		} catch (Exception e) {
			_logger.error("Error with download: " + e.fillInStackTrace());
			_logger.error(String.format("File %s has failed to download to the device, for reason %s.", fileUrl, e.fillInStackTrace().toString()));
			return null;
		}	
		finally 
		{
			// Output is closed before input; a close failure is only logged and does not change
			// the returned value.
			try 
			{
				if (output != null)	output.close();
				if (input != null) input.close();
			}
			catch (Exception ee)
			{
				_logger.error(ee);
			}
		}
		return localFile;
    }
}
