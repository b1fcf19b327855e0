/*
 * Gives each installation of the app a lasting identifier. The first call writes the current epoch
 * time in milliseconds, as text, to a file in the app's private files directory, and every later
 * call reads that file back. The class-level lock on Id stops concurrent first calls in one
 * process from both writing the file.
 */
package com.dalradex.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InstallationUtils {

    private static String sID = null;
    private static final String INSTALLATION = "SWY_INSTALLATION";

    /**
     * 获取安装标识，首次调用时生成并写入文件
     */
    public synchronized static String Id(Context context) {
        String filesDir = context.getFilesDir().getAbsolutePath();
        File installation = new File(filesDir, INSTALLATION);
        try {
            if (!installation.exists())
                writeInstallationFile(installation);
            return readInstallationFile(installation);
        } catch (Exception e) {
            // Any I/O failure becomes an unchecked RuntimeException, so callers do not have to
            // catch IOException.
            throw new RuntimeException(e);
        }
    }

    private static String readInstallationFile(File installation)
            throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read into one array sized from its length, which is only the short id
        // written below.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the platform default charset; the id is all ASCII digits, so common
        // charsets give the same text.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation)
            throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        boolean written = false;
        try {
            // The id is milliseconds since the epoch, so two installs that write it in the same
            // millisecond get the same value.
            String id = String.valueOf(System.currentTimeMillis());
            out.write(id.getBytes());
            written = true;
        } finally {
            try {
                out.close();
            } finally {
                // If the write failed, the partial file is deleted so that the next call finds no
                // file and writes again, instead of reading a truncated id.
                if (!written)
                    installation.delete();
            }
        }
    }
}
