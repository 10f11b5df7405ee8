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
        // dst is opened inside the try, so the source is closed even when dst cannot be opened.
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // Copies from offset zero up to the source size read at this call; dst was truncated
            // when opened, so it ends with exactly those bytes.
            inChannel.transferTo(0, inChannel.size(), outChannel); 
        } finally {
            inStream.close();
            if (outChannel != null) outChannel.close();
        }
    }
}
