/*
 * Builds a multipart/form-data body by hand: one part per text field, then one per file, and a
 * closing boundary. It streams the body to the server, then reads a 200 reply as UTF-8 and
 * URL-decodes it. A non-200 status gives "". I/O errors reach the caller, and the connection is
 * always disconnected.
 */
package com.dalradex.updownload;

import com.dalradex.server.WebPostAndroidWorker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;

/** Posts form fields and files as multipart/form-data and returns the reply, URL-decoded like every reply. */
public class UploadFiles {

    public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        // A random UUID as the boundary, so it is very unlikely to appear inside the field values
        // or file bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(WebPostAndroidWorker.REQUEST_TIMEOUT);
        conn.setReadTimeout(WebPostAndroidWorker.REQUEST_TIMEOUT);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            try {
                for (Map.Entry<String, String> field : params.entrySet()) {
                    // Field values are written raw in UTF-8, with no escaping; a value containing
                    // the boundary line would break the body.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
                for (Map.Entry<String, File> file : files.entrySet()) {
                    // The file part takes the file's own name as filename and is always sent as
                    // application/octet-stream.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + file.getValue().getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream is = new FileInputStream(file.getValue());
                    try {
                        copy(is, out);
                    } finally {
                        is.close();
                    }
                    // The CRLF ends the file's bytes before the next boundary line.
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The trailing "--" marks the last boundary, so the server knows the body is over.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                // Closing the output finishes the request before getResponseCode below reads the
                // reply.
                out.close();
            }

            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // A non-200 status returns "" and discards the body, so callers cannot tell it
                // apart from an empty 200 reply.
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream is = conn.getInputStream();
            copy(is, reply);
            is.close();
            // URL-decoding turns a '+' into a space and throws IllegalArgumentException on a stray
            // '%'.
            return URLDecoder.decode(reply.toString("UTF-8"), "utf-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream is, java.io.OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }
}
