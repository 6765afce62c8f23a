/*
 * Opens the response stream for a resource request. openGetOrPost splits off a parameter named
 * "file" and treats its value as a local path. When that path is present, postMultipart uploads it
 * with the remaining parameters through HttpURLConnection, saves the reply to a cache file and
 * returns a stream over that file. Otherwise DefaultHttpClient sends a GET when no parameters
 * remain, or a URL-encoded POST. That path returns the live entity stream, or null on a non-OK
 * status or an I/O failure.
 */
package com.calnera.api.cache;

import android.content.Context;
import android.util.Log;

import com.calnera.api.Constants;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Opens the HTTP streams for resource requests; a "file" parameter is uploaded
 * as multipart/form-data.
 */
class HttpHelper implements Constants {

    /**
     * The connection timeout is in milliseconds (30 seconds) and is applied only on the HttpClient
     * path.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    /**
     * The parameter name that marks an upload; its value is a file path.
     */
    private static final String FILE_FIELD = "file";
    /**
     * Each part starts with "--" plus this value on its own line, and the body ends with it
     * followed by "--".
     */
    private static final String BOUNDARY = "---------7d4a6d158c9";
    private static final String CHARSET = "utf-8";
    /**
     * The content type declared for the uploaded file part, whatever the file holds.
     */
    private static final String ZIP_MIME = "application/zip";
    private static final String MULTIPART_TYPE = "multipart/form-data";
    private static final int HTTP_OK = HttpURLConnection.HTTP_OK;

    /**
     * Any failure, a non-OK status included, is rethrown as a RuntimeException. Because the
     * finally block closes every stream and disconnects, the reply is first copied to a cache file
     * and a fresh stream over that file is returned.
     */
    private static InputStream postMultipart(Context context, String url, DataFormat type,
            String fileName, List params) {
        InputStream in = null;
        FileInputStream fileInputStream = null;
        DataOutputStream outputStream = null;
        FileOutputStream fos = null;
        InputStream result = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // the content and the reference will be follow the conventions of
            // multipart/form-data, if follow the conventions of the form-data,
            // the content will be encoded as UrlEncoded.
            conn.setRequestProperty("Content-Type", MULTIPART_TYPE + "; boundary=" + BOUNDARY);

            outputStream = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            // Each text parameter becomes its own part. For example, a name of "id" with the value
            // "7" writes the boundary line, Content-Disposition: form-data; name="id", a blank
            // line and then 7, each line ending in CRLF.
            for (int i = 0; i < params.size(); i++) {
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + ((NameValuePair) params.get(i)).getName() + "\"\r\n\r\n");
                sb.append(((NameValuePair) params.get(i)).getValue());
                sb.append("\r\n");
            }
            outputStream.write(sb.toString().getBytes(CHARSET));

            File file = new File(fileName);
            fileInputStream = new FileInputStream(file);

            // The whole file is mapped and copied into one array sized by casting file.length() to
            // int, so the file must fit in a single array.
            MappedByteBuffer buffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            byte[] fileContent = new byte[(int) file.length()];
            buffer.get(fileContent);

            sb = new StringBuffer();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\""
                    + FILE_FIELD + "\"; " + "filename=\"" + file.getName() + "\"\r\n");
            sb.append("Content-Type: " + ZIP_MIME + "\r\n\r\n");
            outputStream.write(sb.toString().getBytes(CHARSET));

            outputStream.write(fileContent);

            // The file part ends with CRLF, and the boundary followed by "--" closes the body.
            outputStream.write("\r\n".getBytes(CHARSET));
            byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes(CHARSET);
            outputStream.write(endData);
            outputStream.flush();

            // Reading the status code completes the request and waits for the server's reply.
            int response = conn.getResponseCode();

            // The reply is copied into a cache file chosen by type and URL. The FileInputStream
            // returned over it is the caller's to close.
            if (response == HTTP_OK) {
                in = conn.getInputStream();
                File destFile = CacheFileUtil.createCacheFile(context, type, url);
                byte[] readBuf = new byte[1024];
                int hasRead = 0;
                fos = new FileOutputStream(destFile);
                while ((hasRead = in.read(readBuf)) > 0) {
                    fos.write(readBuf, 0, hasRead);
                }
                result = new FileInputStream(destFile);
            } else {
                throw new RuntimeException("request failed");
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * The single entry point used by DownloadRunnable. The type is passed through so an upload can
     * pick its cache file.
     */
    static InputStream openStream(Context context, String url, DataFormat type, List params) {
        return openGetOrPost(context, url, type, params);
    }

    /**
     * Parameters other than "file" keep their order. If several "file" parameters appear, the last
     * path is used and none of them is sent as text.
     */
    private static InputStream openGetOrPost(Context context, String url, DataFormat type, List params) {
        boolean isUploadFile = false;
        String fileName = null;

        List newParams = new ArrayList();
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                if (((NameValuePair) params.get(i)).getName().equals(FILE_FIELD)) {
                    isUploadFile = true;
                    fileName = ((NameValuePair) params.get(i)).getValue();
                } else {
                    newParams.add(params.get(i));
                }
            }
        }
        if (isUploadFile) {
            return postMultipart(context, url, type, fileName, newParams);
        } else {
            InputStream in = null;
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
            HttpUriRequest request = null;
            try {
                // An empty list selects GET, and anything else a POST with a UTF-8 URL-encoded
                // form body.
                if (null == newParams || newParams.size() == 0) {
                    request = new HttpGet(url);
                } else {
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(newParams, "utf-8"));
                    request = post;
                }
                HttpResponse response = client.execute(request);
                HttpEntity entity = null;
                if (response != null) {
                    entity = response.getEntity();
                }

                // an error status's body is not the resource
                if (entity != null && response.getStatusLine().getStatusCode() == HTTP_OK) {
                    in = entity.getContent();
                }
            } catch (IOException e) {
                // Only IOException is caught here; it is logged and ends in a null return, while
                // other exceptions propagate to the caller.
                Log.e("eoeSDK", "Failed download file from URL=" + url, e);
            }

            return in;
        }
    }

}
