package ca.zalredex.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileOps {
	
	/// Get the data from a file as its lines concatenated; returns the
	/// file name itself if nothing could be read
	public static String getFileData(String candidateFile,
			String payload)
	{
		String returnDataPayload = "";
		// Get a stream and read the whole file as a string 
		try (BufferedReader in = new BufferedReader(
					new FileReader(candidateFile))) {
			String line;
			while (null != (line = in.readLine()))
			{
				returnDataPayload += line;
			}
		}
		catch (FileNotFoundException e) {
			 e.printStackTrace();
		}
		catch (IOException e) {
			 e.printStackTrace();
		}
		/// If there's content, return it instead of the file name
		if (returnDataPayload.length() != 0)
			candidateFile = returnDataPayload;
	
		return candidateFile;
	}

	// Copy a file and return success flag
	public static boolean copyFile (StyledTextStream Status,
			File src, File dst)
	{
		boolean isOk = true;
		Object fIn = null, fOut = null;
		ByteBuffer buffer = ByteBuffer.allocateDirect(100*1024);
		try
		{
			FileChannel in;
			try
			{
				fIn = new FileInputStream(src);
				in = ((FileInputStream) fIn).getChannel();
			}
			catch (Exception e)
			{
				Status.addError(src.getAbsolutePath() + ": Unable to open: " + e.getMessage() + "\n");
				return false;
			}
	
			// If dst cannot be opened, the outer catch reports "Unable to copy" and deletes dst.
			fOut = new FileOutputStream(dst);
			FileChannel out = ((FileOutputStream) fOut).getChannel();
	
			// Copy the file a buffer at a time
			while (true)
			{
				buffer.clear();
				int length = in.read(buffer);
				if (-1 == length)
					break;
				if (length > 0)
				{
					// Rewind plus limit sets the buffer up to write exactly the bytes just read.
					buffer.rewind();
					buffer.limit(length);
					int n = out.write(buffer);
	
					// A short write counts as a failure, and the partial dst is removed.
					if (n != length)
					{		// Failed to write entire buffer?
						try {((FileInputStream) fIn).close(); } 
						catch (Exception e1) {}
						try {((FileOutputStream) fOut).close(); } 
						catch (Exception e1) {}
						dst.delete();
						Status.addError(dst.getAbsolutePath() + ": Write failed\n");
						return false;
					}
				}
			}
		}
		catch (Exception e)
		{
			Status.addError(dst.getAbsolutePath() + ": Unable to copy: " + e.getMessage() + "\n");
			try {((FileInputStream) fIn).close(); } catch (Exception e1) {}
			try {((FileOutputStream) fOut).close(); } catch (Exception e1) {}
			dst.delete();
			return false;
		}
	
		try {((FileInputStream) fIn).close(); } catch (Exception e) {}
		// A failed close of the output also counts as a failed copy and deletes dst.
		try {((FileOutputStream) fOut).close(); } catch (Exception e)
		{
			isOk = false;
			dst.delete();
		}
		return isOk;
	}

	/// Helper method to close stream (FileInputStream or FileOutputStream)
	static void close_stream(Object stream) {
		if (stream != null)
		{
			try
			{
				if (stream instanceof FileInputStream)
					((FileInputStream) stream).close();
				else
					((FileOutputStream) stream).close();
			}
			catch (Exception ex)
			{
				System.err.println("Failed to close a stream:" + ex);
			}
		}
	}
	
	/**
	 * Compares two files
	 */
	public static boolean compareFiles(File src, File dst) {
		FileInputStream fIn = null;
		FileInputStream fIn2 = null;
		boolean identical = false;
		long totalBytes = 0;
	
		try
		{
			fIn = new FileInputStream(src);
			fIn2 = new FileInputStream(dst);
			FileChannel in = fIn.getChannel();
			FileChannel in2 = fIn2.getChannel();
	
			// Compare the streams a chunk at a time
			ByteBuffer buffer = ByteBuffer.allocateDirect(256*1024);
			ByteBuffer buffer2 = ByteBuffer.allocateDirect(256*1024);
			while (true)
			{
				int numBytes;
				int numBytes2;
				try
				{
					buffer.clear();
					numBytes = in.read(buffer);
					
				}
				catch (IOException ex) {
					close_stream(fIn);
					close_stream(fIn2);
					return false;
				}
				buffer2.clear();
				numBytes2 = in2.read(buffer2);
				
				if (-1 == numBytes && -1 == numBytes2 )
				{
					identical = true;
					break;
				}
				else if (numBytes!=numBytes2)
				{
					break;
				}
	
				buffer.rewind();
				buffer2.rewind();
				buffer.limit(numBytes);
				buffer2.limit(numBytes2);
				// ByteBuffer.equals compares only the remaining bytes, so the limits confine the
				// check to what was read.
				if (!buffer.equals(buffer2))
				{
					break;
				}
	
				totalBytes += numBytes;
			}
		}
		catch (Exception e)
		{
			System.err.println("Unable to compare to dst: " + e.getMessage());
		}
	
		close_stream(fIn);
		close_stream(fIn2);
	
		return identical;
	}
	
	// Generate a list of the RCS Ids, their dates and revisions
	static String getRCSIDs() {
		String classID = "";
		try
		{
			String jarFile = System.getProperty("launch4j.exefile", "BankRegister.jar");
			Vector<String> classNames = new Vector<String>();
			JarFile jarResource = new JarFile(jarFile);
			for (Enumeration<JarEntry> e = jarResource.entries(); e.hasMoreElements();)
			{
				// Look through all the names in the jar for "ca/zalredex/bankregister/*.class" (no inner classes)
				String name = e.nextElement().getName();
				if (name.startsWith("ca/zalredex/bankregister/") && name.endsWith(".class") && -1 == name.indexOf('$'))
				{
					// Extract the class name without package path or ".class"
					classNames.add(name.substring("ca/zalredex/bankregister/".length(), name.indexOf(".class")));
				}
			}
			Collections.sort(classNames);
			
			for (Iterator<String> i = classNames.iterator(); i.hasNext();)
			{
				String cName = "ca.zalredex.bankregister." + i.next();
				Class<?> cls = Class.forName(cName);
				try
				{
					Field f = cls.getDeclaredField("rcsid");
					if (f != null && Modifier.isStatic(f.getModifiers()) && 
							f.getType() == String.class)
					{
						String rcsID = ((String)f.get(null));
						// Keeps the text from index 4 up to two characters past the last ':'.
						classID += rcsID.substring(4, rcsID.lastIndexOf(':')+3) + "\n";
					}
				} catch (Exception ex) {}
			}
			jarResource.close();
		}
		catch (Exception e)
		{
			classID = "Unable to extract build info!\n" + e;
		}
		
		return classID;
	}

}
