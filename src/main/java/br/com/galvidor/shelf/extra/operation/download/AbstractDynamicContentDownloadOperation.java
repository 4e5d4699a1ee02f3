/*
 * Downloads the files of one dynamic content item, using the item's temp root and root as the two
 * directories handed to the file-list download base class. When the item has a manifest, its
 * resource map decides which sources may be downloaded and supplies the byte lengths summed into
 * the progress total. Subclasses start downloads through the prepareAndStartDownload overloads,
 * which resolve each href against the manifest delivery URL built in the constructor.
 * Legacy-format articles skip the progress calculation and report null progress.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the resources of a dynamic content (e.g., {@link br.com.galvidor.shelf.extra.model.joins.CollectionElement}, {@link br.com.galvidor.shelf.extra.model.Article}).  When the content has a manifest, only the resources listed in it are downloaded, relative to the manifest's delivery URL.
 */
public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation {
    protected final DynamicContent _dynamicContent;
    protected final String _dynamicContentId, _dynamicContentClass;
    /**
     * Null when the item has no manifest; shouldDownload then accepts every source, and no pending
     * task adds to the progress total.
     */
    protected final Map<String, Resource> _validResources;
    /**
     * Built once from the manifest href; every href passed to the two- and three-argument
     * prepareAndStartDownload overloads resolves against this base.
     */
    private final String _manifestDownloadUrl;

    // Legacy articles report no download progress.
    private final boolean _isLegacyArticle;

    public AbstractDynamicContentDownloadOperation(DynamicContent dynamicContent, DownloadTaskProgressListener downloadTaskProgressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService, boolean invokeStateChangeSignal) throws IOException {
        // The constructor may throw IOException, and the content's temp root and root are read
        // before any field of this class is set.
        super(invokeStateChangeSignal, dynamicContent.getTempRoot(), dynamicContent.getRoot(), downloadTaskProgressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        // The runtime subclass name, so an Article instance yields "Article".
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();

        DynamicContentManifestDescriptor dynamicContentManifest = _dynamicContent.getManifest();
        _validResources = (dynamicContentManifest == null ? null : dynamicContentManifest.resources);
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
        // The cast only runs after instanceof succeeds, so non-Article content is never cast and
        // is never treated as legacy.
        _isLegacyArticle = (dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat());
    }

    @Override
    protected Purgeable getPurgeable() {
        // The content item itself is what the base class purges.
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloadTasks) {
        // Stays null for legacy articles, so callers receive no progress object for them.
        FileListDownloadProgress fileListDownloadProgress = null;

        if (!_isLegacyArticle) {
            //we need to know ahead of time the total size of the download so we can show progress as an incrementing percent

            int totalLength = 0;

            // Only tasks that are still pending count; _taskToSourceMap, from the base class, maps
            // each task back to the href it was started for.
            for (DpsDownloadTask task : pendingDownloadTasks.values()) {
                String href = _taskToSourceMap.get(task);

                // A task with no recorded href is skipped without a warning.
                if (href != null) {
                    // Example: pending hrefs "a.html" (length 1200) and "b.png" (length 800) give
                    // a total of 2000; an href missing from the manifest adds nothing and logs the
                    // warning below.
                    Resource resource = (_validResources == null ? null : _validResources.get(href));

                    if (resource != null)
                        totalLength += resource.length;
                    else
                        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", href);
                }
            }

            fileListDownloadProgress = new FileListDownloadProgress(totalLength);
        }

        return fileListDownloadProgress;
    }

    @Override
    protected boolean shouldDownload(String src) {
        // With a manifest listing only "index.html", "index.html" returns true and "img.png"
        // false; with no manifest every source returns true.
        return (_validResources == null || _validResources.containsKey(src));
    }

    protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean prioritize) throws IOException {
        // A null resource starts nothing and returns null; otherwise its href and md5 are used.
        return (resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, prioritize));
    }

    protected final DpsDownloadTask prepareAndStartDownload(String href, String md5, boolean prioritize) throws IOException {
        // A null href returns null; otherwise the base class overload receives the manifest URL as
        // the base for the relative href.
        return (href == null ? null : prepareAndStartDownload(_manifestDownloadUrl, href, md5, prioritize));
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
