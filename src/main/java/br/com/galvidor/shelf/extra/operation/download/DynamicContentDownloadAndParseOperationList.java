/*
 * Brings one piece of dynamic content to a parsed state in three steps: download its manifest XML,
 * parse that manifest, then download and parse the content itself. Each step checks its own need
 * against the content's state and, when needed, gets its operation from the OperationFactory and
 * starts it. cancel, pause and resume log the content's class and id before delegating to
 * OperationList.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList
{
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final String _dynamicCardClass;
    private final String _dynamicContentId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    private final OperationFactory _operationFactory;

    public DynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch,
                                                       OperationFactory operationFactory)
    {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // The class name and id are captured once at construction, so the log lines in cancel,
        // pause and resume do not read the content again.
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem manifestDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Only the MANIFEST_XML part is checked, so an existing manifest file skips the
                // download even when the content is not yet parsed.
                boolean needsOperation = !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException
            {
                // The manifest is downloaded for the element's collection, so _collectionElement
                // must not be null when this step runs.
                Operation operation = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement.getCollection());
                operation.start();
                return operation;
            }
        };

        OperationListItem manifestParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Parsing runs only when no manifest is loaded and the content is not a
                // legacy-folio Article. For example, a legacy-folio Article with no manifest
                // returns false, so that format never goes through manifest parsing in this list.
                boolean needsOperation = _dynamicContent.getManifest() == null && !(_dynamicContent instanceof Article &&((Article)_dynamicContent).isLegacyFolioFormat());
                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
            {
                Operation operation = _operationFactory.createManifestXmlParse(_dynamicContent);
                operation.start();
                return operation;
            }
        };

        OperationListItem articleDownloadAndParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Prefetch always skips this step, so a prefetch only fetches and parses the
                // manifest. Otherwise the step runs when the pre-downloaded assets are missing or
                // the content is not parsed.
                boolean needsOperation = !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_dynamicContent.isParsed());
                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException
            {
                // The progress listener given at construction is passed only to this step, so the
                // two manifest steps report nothing through it.
                Operation operation = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _progressListener);
                operation.start();
                return operation;
            }
        };

        return new OperationListItem[] {
                manifestDownload,
                manifestParse,
                articleDownloadAndParse,
        };
    }

    @Override
    public boolean cancel()
    {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        // The log line is written before delegation, so it appears even when the base cancel
        // returns false.
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContent.getId();
    }
}
