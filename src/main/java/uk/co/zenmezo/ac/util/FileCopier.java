package uk.co.zenmezo.ac.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Helper class for copying files.
  */
public final class FileCopier {

	/**
	 * Copy contents of one file to another.
	 * @param src Source file.
	 * @param dst Destination file.
	 * @throws IOException On error.
	 */
	public static void copy(File src, File dst) throws IOException {
        // Both streams are opened before the try, so a failure opening dst happens before any
        // channel exists.
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // Copies from offset zero up to the source size read at this call; dst was truncated
            // when opened, so it ends with exactly those bytes.
            inChannel.transferTo(0, inChannel.size(), outChannel); 
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }
}
