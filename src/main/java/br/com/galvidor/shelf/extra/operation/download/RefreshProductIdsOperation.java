/*
 * Fetches the current product ids for an article from the delivery service and writes them into
 * the article. doWork builds a request for the article's product-ids URL with an Accept header for
 * the product-ids media type and runs it synchronously. An unsuccessful status or wrong content
 * type is reported as an ArticleUpdateError event and thrown. Otherwise parseProductIds reads the
 * JSON body and the ids are applied through an ArticleDescriptor. The response body is closed on
 * every path.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
	/**
	 * Filled by RefreshProductIdsOperation$$InjectAdapter after construction; doWork needs all
	 * three.
	 */
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;
    private final Article _article;
    
    public RefreshProductIdsOperation(Article article)
    {
        super(true);
		_article = article;
    }

	@Override
    protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " + ((_article.getName() != null) ? _article.getName() : _article.getId()));
        String requestUrl = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
		Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                .url(requestUrl)
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS);
		final Request request;
		if (requestBuilder instanceof Request.Builder)
	    {
	        // The request is built through the instrumentation helper rather than directly on the
	        // builder.
	        request = OkHttp2Instrumentation.build(requestBuilder);
	    }
	    else
	    {
	        request = requestBuilder.build();
	    }
		final OkHttpClient client = _httpUtils.getHttpClient();
		// execute() runs the call on the current thread and returns once the response has arrived.
		final Response response = (client instanceof OkHttpClient?
									OkHttp2Instrumentation.newCall(client, request):
									client.newCall(request)
				).execute();
		ResponseBody body = response.body();
		try
		{
			// Both the HTTP status and the content type must pass, so a successful status with
			// another content type is rejected just like an error status.
			if (response.isSuccessful() == false ||
					_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS) == false)
			{
				String responseCode = Integer.toString(response.code());
				DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());
				LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
				clientEventPayload.httpStatusCode = responseCode;
				clientEventPayload.message = "Invalid product ids response";
				_loggingService.createLogBuilder()
						.setEntityId(_article.getId())
						.setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
						.setPayload(clientEventPayload)
						.send();
				// The body text becomes the exception message, and the finally block still closes
				// the body after it is read.
				throw new IOException(body.string());
			}

			ArticleDescriptor articleDescriptor = new ArticleDescriptor();
			articleDescriptor.productIds = parseProductIds(body.byteStream());
			// Only productIds is filled in the descriptor handed to updateWith.
			_article.updateWith(_key, this, articleDescriptor, false);
		}
		finally
		{
			if (body != null)
			{
				// A failure while closing is ignored so it cannot replace the result or the
				// exception already leaving the try block.
				try
				{
					body.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", ((_article.getName() != null) ? _article.getName() : _article.getId()));
	}

	/**
	 * Reads the whole stream as a JSON tree and returns the entries of its top-level productIds
	 * array, so {"productIds":["a","b"]} gives [a, b]. path returns a missing node when the field
	 * is absent, which iterates as empty, so such a body yields an empty list. textValue is null
	 * for non-string entries, so those become null elements.
	 */
	private List<String> parseProductIds(InputStream in) throws IOException
	{
		List<String> productIds = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readTree(in);
		for (JsonNode productIdNode : rootNode.path("productIds"))
		{
			productIds.add(productIdNode.textValue());
		}
		return productIds;
	}
}
