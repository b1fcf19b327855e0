/*
 * Stream and image-compression helpers. readStream drains an InputStream into a byte array.
 * compressLuban runs the Luban library on a single image path, copies the first compressed file to
 * a fixed name under GlobalVar's external storage path, and returns that path, or null if any step
 * fails.
 */
package com.dalradex.utils;

import android.content.Context;

import com.dalradex.fork.GlobalVar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.Luban;

public class BitmapUtils {
	/**
	 * Reads in 1024-byte chunks until read returns -1, then closes both streams. The caller's
	 * stream is therefore closed on return and cannot be reused.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;

	}
	
	public static String compressLuban(Context context, String imgpath){
		String ret = null;
    	try {
    	    List<File> files;
    	    List<String> pathlist = new ArrayList<>();
    	    pathlist.add(imgpath);

    	    // get() compresses on the calling thread and returns the output files.
    	    files = Luban.with(context)
                    .load(pathlist)
                    .get();

    	    // Only the first result is used. An empty or null result skips the copy and returns
    	    // null.
    	    if(null!=files && files.size()>0){
                byte[] data = readStream(new FileInputStream(files.get(0)));
                // The output name is fixed, so each call overwrites the previous compressed image.
                ret = GlobalVar.getExternalStorageUri() + "/swy_compress_imag.jpg";
                FileOutputStream fileOutputStream = new FileOutputStream(new File(ret));
                try {
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
    	    }

        } catch (Exception e) {
        	e.printStackTrace();
        	// Any failure while compressing, reading or writing makes the method return null.
        	ret = null;
        }
        return ret;
	}
}
