package com.selverel.makeup.base.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.io.IOUtils;

/**
 * Compresses and decompresses in the zlib format of java.util.zip. Both methods return null only
 * if the final copy of the stream fails.
 */
public class Compression {
	private static final String TAG = Compression.class.getSimpleName();
	
	private static final int BUFFER_SIZE = 1024;

    /**
     * This method compresses the given byte data.
     * 
     * @param data The byte data to be compressed
     * @return The compressed data
     */
    public static byte[] compress(final byte[] data) {
    	return compress(data, BUFFER_SIZE);
    }
    
    /**
     * This method compresses the given byte data.
     * 
     * @param data The byte data to be compressed
     * @return The compressed data
     */
    public static byte[] compress(final byte[] data, final int bufferSize) {
    	byte[] output = null;
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish() must come before the loop. Without it, deflate never reaches the end of the
        // stream and finished() stays false.
        deflater.finish();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize];
		try {
	        while (!deflater.finished()) {
	        	int count = deflater.deflate(buffer);
	        	outputStream.write(buffer, 0, count);
	        }
	        // end() frees the deflater's native memory. The instance cannot be used after this.
	        deflater.end();

	        outputStream.close();
	        output = outputStream.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(outputStream);
		}
        
        return output;
    }

    /**
     * This method decompresses the given byte data.
     * 
     * @param data The compressed byte data to be decompressed
     * @return The decompressed data
     */
    public static byte[] decompress(final byte[] data) {
    	return decompress(data, BUFFER_SIZE);
    }
    
    /**
     * This method decompresses the given byte data.
     * 
     * @param data The compressed byte data to be decompressed
     * @return The decompressed data
     */
    public static byte[] decompress(final byte[] data, int bufferSize) {
    	byte[] output = null;

        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
	        byte[] buffer = new byte[bufferSize];
	        while (!inflater.finished()) {
	        	int count = inflater.inflate(buffer);
	        	outputStream.write(buffer, 0, count);
	        	if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
	        		break;
	        	}
	        }
        }
        catch (DataFormatException e) {
        	Log.e(TAG, "Data was not compressed using Deflater.");
        	e.printStackTrace();
        }
        // This runs on both the success and the error path, so native memory is released either
        // way.
        inflater.end();

        try {
	        outputStream.close();
	        output = outputStream.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(outputStream);
		}
        
        return output;
    }
}
