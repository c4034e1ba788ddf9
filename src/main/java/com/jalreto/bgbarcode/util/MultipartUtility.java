/*
 * The constructor sets every request header and then opens the output stream, so no header can be
 * added afterwards. addFormField and addFilePart each write one part straight to that stream, in
 * the order they are called. finish must come last, because it writes the closing delimiter,
 * closes the stream and reads the reply. An instance can send only one request.
 */
package com.jalreto.bgbarcode.util;

import com.jalreto.bgbarcode.models.KeyValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends one multipart/form-data POST: open it with a constructor, add fields and files, then
 * finish() sends it and returns the response lines. A status outside 2xx throws IOException.
 */
public class MultipartUtility {

    private static final String LINE_END = "\r\n";

    /**
     * The same boundary goes into the Content-Type header, starts every part and, followed by
     * "--", ends the body; this lets the server split the parts.
     */
    private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        // The cast picks the List constructor, because a bare null would match both it and the
        // String one.
        this(requestURL, charset, (List<KeyValuePair<String, String>>) null);
    }

    /**
     * A non-null token goes as "Authorization: Bearer <token>".
     */
    public MultipartUtility(String requestURL, String charset, String token) throws IOException {
        // With a null token no extra header is set.
        this(requestURL, charset, token == null ? null
                : Collections.singletonList(new KeyValuePair<String, String>("Authorization", "Bearer " + token)));
    }

    public MultipartUtility(String requestURL, String charset, List<KeyValuePair<String, String>> headers)
            throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (headers != null) {
            for (KeyValuePair<String, String> header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Getting the stream fixes the request headers, which is why every setRequestProperty call
        // comes before it.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // For example, addFormField("a", "1") with charset UTF-8 writes --boundary, the
        // Content-Disposition line for name "a", "Content-Type: text/plain; charset=UTF-8", a
        // blank line, then 1 and CRLF.
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name's extension, so photo.jpg gives image/jpeg; an
        // unknown extension gives null and the part is sent as application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END
                + "Content-Transfer-Encoding: binary" + LINE_END + LINE_END);
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[8192];
            // File bytes are copied as they are in 8 KB chunks, not put through the charset.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // This CRLF ends the file data before the next delimiter.
        write(LINE_END);
    }

    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        out.close();
        List<String> response = new ArrayList<>();
        try {
            // Reading the status waits for the server's reply to the closed body.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Server returned status " + status);
            }
            // The reply is decoded with the same charset as the parts, and readLine leaves out the
            // line endings.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            for (String line; (line = reader.readLine()) != null; ) {
                response.add(line);
            }
            reader.close();
        } finally {
            // Disconnects whether the lines were read or the status check threw.
            connection.disconnect();
        }
        return response;
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
