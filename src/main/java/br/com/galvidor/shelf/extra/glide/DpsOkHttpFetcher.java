/*
 * Downloads a GlideUrl for Glide as a raw byte stream. loadData copies the URL's headers onto an
 * OkHttp request, runs it synchronously on the injected client and returns the body's stream.
 * cleanup then closes that stream and the body, and cancel aborts the call that is running. The
 * client is injected from the application graph in the constructor, so that graph must exist
 * before Glide asks for a fetcher.
 */
package br.com.galvidor.shelf.extra.glide;

import br.com.galvidor.shelf.extra.MainApplication;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Glide data fetcher that downloads a GlideUrl, with its headers, through the application's
 * OkHttpClient.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    /**
     * Set by the application graph injection in the constructor, not by callers.
     */
    @Inject OkHttpClient _httpClient;

    private final GlideUrl _url;
    /**
     * Volatile because cancel reads it, possibly on another thread than the one blocked in
     * loadData.
     */
    private volatile Call _call;
    /**
     * Kept in a field so cleanup can close it even when loadData threw for an unsuccessful status.
     */
    private ResponseBody _responseBody;
    private InputStream _stream;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        // Stored before execute so that a cancel arriving while execute blocks can reach this
        // call.
        _call = _httpClient.newCall(requestBuilder.build());
        Response response = _call.execute();
        // The body is taken before the status check, so a failed response still has its body
        // closed by cleanup.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
        }
        // The stream reads from the response body and stays open until cleanup closes it.
        _stream = _responseBody.byteStream();
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException e) {
            // Ignored: the stream is done with either way.
        }
    }

    @Override
    public String getId() {
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // Copied to a local so the null check and the cancel act on the same call; before loadData
        // has made a call this does nothing.
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
