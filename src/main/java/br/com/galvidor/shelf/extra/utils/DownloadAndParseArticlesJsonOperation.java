/*
 * Downloads articles.json from a given server and parses it into article descriptors, blocking the
 * caller until the work is done. execute hands the HTTP work to the injected BackgroundExecutor
 * and waits on a one-count latch. The worker builds the request with HttpUtils and parses a
 * successful body with ArticlesJsonParser into the shared field. The caller returns that field
 * once the latch opens.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DownloadAndParseArticlesJsonOperation {

    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    ArticlesJsonParser _articlesJsonParser;

    private ArrayList<ArticleDescriptor> _articleDescriptors;


    public DownloadAndParseArticlesJsonOperation() {

    }

    public ArrayList<ArticleDescriptor> execute(final String server) {

        final CountDownLatch latch = new CountDownLatch(1);
        final String url = "http://" + server + "/articles.json";


        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Request request = null;
                Call call = null;
                Response response = null;

                ResponseBody body = null;
                try {
                    // request the articles.json file
                    request = _httpUtils.createRequestBuilder().url(url).build();

                    OkHttpClient client = _httpUtils.getHttpClient();
                    call = client.newCall(request);

                    response = call.execute();
                    body = response.body();

                    // pipe the articles.json contents through to the parser
                    if(response.isSuccessful()) {

                       // Only a successful status is parsed; on an IOException or a failure status
                       // the field keeps its earlier value, so a first call returns null.
                       _articleDescriptors = _articlesJsonParser.parse(body.byteStream());
                    }

                } catch (IOException io) {
                    // error during articles.json download and parse
                } finally {
                    if(body != null) {
                        try {
                            body.close();
                        } catch (IOException e) {
                            // error during articles.json download and parse
                        }
                    }

                    // Counting down in finally releases the waiting caller on every exit path of
                    // the task; without it execute would block forever after an IOException.
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // no need to throw an exception here
        }

        return _articleDescriptors;
    }
}
