/*
 * Performs one download for a ResourceRequest on an executor thread. run resolves the URL and
 * opens the stream through HttpHelper. XML is parsed into a response object, and any other format
 * is copied into a cache file whose Uri becomes the result. Each outcome inside run's try ends in
 * a manager notify call carrying null, an ErrorResponse or the result, which the manager fans out
 * to all waiting listeners.
 */
package com.calnera.api.cache;

import android.content.Context;
import android.net.Uri;

import com.calnera.api.response.BaseResponse;
import com.calnera.api.response.ErrorResponse;
import com.calnera.api.response.tree.TreeParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Download the files from the server, and save them in the local directory
 */
final class DownloadRunnable implements Runnable {
    private final Context context;
    private final CacheManager manager;
    final ResourceRequest request;
    private final Locale locale;
    private final DownloadFuture downloadTask;

    protected DownloadRunnable(Context context, CacheManager manager, ResourceRequest request,
            Locale locale) {
        if (null == context || null == manager || null == request || null == locale) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        this.manager = manager;
        this.request = request;
        this.locale = locale;
        // The future wraps this runnable with a null result, and cancel(true) interrupts it
        // through that future.
        this.downloadTask = new DownloadFuture(this, null);
    }

    /**
     * @return the request
     */
    protected ResourceRequest getRequest() {
        return request;
    }

    /**
     * When TreeParser produces both a result and an error, the result is preferred. With neither,
     * listeners get null, and any parse failure becomes a generic ErrorResponse.
     */
    BaseResponse parseResponse(InputStream in) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        BaseResponse response = null;
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            TreeParser handler = new TreeParser();
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(in);
            reader.parse(inputSource);
            BaseResponse baseResponse = handler.getResult();
            ErrorResponse error = handler.getError();
            if (baseResponse == null && error == null) {
                manager.notifyRequestsDirect(request, null);
            } else {
                BaseResponse result = baseResponse == null ? error : baseResponse;
                response = result;
                if(result instanceof ErrorResponse) {
                    manager.notifyRequestsDirect(request, result);
                }else {
                    manager.notifyRequestsLocale(request, result, locale);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorResponse error = new ErrorResponse(0, false);
            manager.notifyRequestsDirect(request, error);
        }
        return response;
    }

    /**
     * Copies the stream into a cache file named from the request's type and URL until read signals
     * the end. Listeners get the file's Uri on success and null for a null stream or a failed
     * copy.
     */
    File saveToFile(InputStream in) {
        File file = null;
        if (null != in) {
            OutputStream out = null;
            try {
                file = CacheFileUtil.createCacheFile(context, request.type, request.url);
                out = new FileOutputStream(file);
                int hasRead = 0;
                byte[] readBuf = new byte[1024];
                while ((hasRead = in.read(readBuf)) > 0) {
                    out.write(readBuf, 0, hasRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a partly written file is no result
                file = null;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null == file) {
            manager.notifyRequestsDirect(request, null);
        } else {
            manager.notifyRequestsLocale(request, Uri.fromFile(file), locale);
        }
        return file;
    }

    /**
     * Submits the future rather than this runnable, so cancel() reaches the same task.
     */
    protected void execute() {
        TaskExecutor.execute(downloadTask);
    }

    void cancel() {
        downloadTask.cancel(true);
    }

    @Override
    public void run() {
        ResourceRequest request = getRequest();
        Context context = this.context;
        StringResolver urlResolver = manager.getUrlResolver();
        String url = request.url;
        DataFormat type = request.type;
        int method = request.method;
        Locale locale = this.locale;
        List params = request.params;
        // The resolver turns the stored URL into the one actually requested. A null result is
        // thrown out of run before any stream is opened.
        url = urlResolver.resolve(context, url, method, locale);
        if (url == null) {
            throw new NullPointerException();
        }
        InputStream in = null;
        try {
            in = HttpHelper.openStream(context, url, type, params);
            // The GET/POST path returns a null stream for a non-OK status, a missing body or an
            // I/O error, and listeners then get null.
            if (null == in) {
                manager.notifyRequestsDirect(request, null);
            } else {
                // XML responses are parsed into objects, and every other format is stored as a
                // file.
                if (this.request.type == DataFormat.xml) {
                    parseResponse(in);
                } else {
                    saveToFile(in);
                }
            }
        } catch (Exception e) {
            // Any failure, including the RuntimeException thrown by the multipart upload, becomes
            // an ErrorResponse carrying the exception's message.
            e.printStackTrace();
            ErrorResponse error = new ErrorResponse(0, false);
            error.setMessage("request failed due to exception : "+ e.getMessage());
            manager.notifyRequestsDirect(request, error);
        } finally {
            // The stream is closed here for both branches, since parseResponse and saveToFile
            // leave it open.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
