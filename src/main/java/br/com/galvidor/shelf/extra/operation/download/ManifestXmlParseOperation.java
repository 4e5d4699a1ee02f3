/*
 * Parses the downloaded manifest.xml of a dynamic content item and stores the resulting descriptor
 * on it, doing nothing when a manifest is already set. For content not yet installed, it first
 * looks up other versions of the same content in the database. It copies over files whose MD5
 * matches a resource in the new manifest, holding a purge blocker on each other version while
 * reading it. For HTML index manifests every resource is also exposed as a shared resource. The
 * injected PurgeManager must be in place before doWork runs.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress>
{
	/**
	 * Injected after construction by ManifestXmlParseOperation$$InjectAdapter; doWork uses it to
	 * block purging of other versions and to update the purgeable size.
	 */
	@Inject PurgeManager _purgeManager;

	private final DynamicContent _dynamicContent;
	private final FileUtils _fileUtils;
	private final DatabaseUtils _databaseUtils;
	private final StreamFactory _streamFactory;
	private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

	public ManifestXmlParseOperation(DynamicContent dynamicContent, FileUtils fileUtils,
	                                 DatabaseUtils databaseUtils, StreamFactory streamFactory,
	                                 DynamicContentManifestXmlReader dynamicContentManifestXmlReader)
	{
		super(true);
		_isCancelable = true;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;
		_streamFactory = streamFactory;
		_dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
		// A non-null manifest skips the whole body, so running the operation again neither
		// re-reads the file nor copies anything.
		if(_dynamicContent.getManifest() == null)
		{
			String basePath = _dynamicContent.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s",
					_dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);

			// parse content manifest
			File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
			InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
			DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);

			// copy in any resources where possible (for example images when updating previously downloaded dynamicContent)
			if (_dynamicContent.isInstalled() == false)
			{
				// The new manifest's resources are the copy targets for every other version in the
				// loop below.
				final Collection<Resource> resources = manifest.resources.values();
				List<DynamicContent> otherDynamicContents = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
				if (!otherDynamicContents.isEmpty())
				{
					DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s", otherDynamicContents.size(), _dynamicContent.getId());
					boolean wasFileCopied = false;
					// One less than the href's length, so a 20-character href gives 19; it is
					// passed to the copy helper together with the source version's own value.
					int hrefDestinationFrontTrim = _dynamicContent.getManifestHref().length() - 1;
					for (DynamicContent otherDynamicContent : otherDynamicContents)
					{
						// Registered before the other version is read and released in the finally
						// block, so the version is held against purging exactly while its files
						// and manifest are in use, even if copying throws.
						_purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);
						try
						{
							// Versions whose manifest part was never marked downloaded are
							// skipped, since there is nothing of theirs to match against.
							if (otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML))
							{
								DpsLog.v(DpsLogCategory.CONTENT_PROCESSING, "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s",
											otherDynamicContent.getLocalStorageId(),  _dynamicContent.getLocalStorageId());
								// grab the old/existing resources
								DynamicContentManifestDescriptor priorDescriptor = otherDynamicContent.getManifest();
								// A version with no manifest held in memory falls back to parsing
								// the manifest.xml in its own root.
								if (priorDescriptor == null)
								{
									String otherBasePath = otherDynamicContent.getRoot().getAbsolutePath();
									DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest xml parse of old other version dynamicContent \"%s\" at path \"%s\"", otherDynamicContent.getId(), otherBasePath);

									// fall back to the other version's manifest.xml file
									File manifestJsonFile = _fileUtils.createFile(otherBasePath + File.separatorChar + "manifest.xml");
									InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
									priorDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isManifestJson);
								}
								HashMap<String, Resource> priorResourceMap = new HashMap<>();
								for (Resource priorResource : priorDescriptor.resources.values())
								{
									// Keyed by MD5 so files are matched by content rather than
									// path; when two prior resources share an MD5, the later one
									// overwrites the earlier in the map.
									priorResourceMap.put(priorResource.md5, priorResource);
								}
								int hrefSourceFrontTrim = otherDynamicContent.getManifestHref().length() - 1;
								// OR-accumulated, so one successful copy from any version triggers
								// the size update after the loop.
								wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent, priorResourceMap, hrefSourceFrontTrim,
																									_dynamicContent, resources, hrefDestinationFrontTrim);
							}
						}
						catch (Exception e)
						{
							// A failure on one version is logged and the loop moves on, so one
							// broken version neither stops copying from the rest nor fails the
							// parse.
							DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
						}
						finally
						{
							_purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
						}
					}
					if (wasFileCopied)
					{
						// Recomputed once after all versions, and only when at least one file was
						// copied.
						_purgeManager.updatePurgeableSize(_dynamicContent);
					}
				}
				else
				{
					DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,"Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId());
				}
			}

			if (manifest.isHtmlIndexType())
			{
				Collection<Resource> resources = manifest.resources.values();
				// Every resource becomes a shared resource, in the map's iteration order.
				manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
			}

			// Stored only after copying, so an exception earlier in the body leaves the manifest
			// null and a later run parses again.
			_dynamicContent.setManifest(_key, this, manifest);
        
			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s",
					_dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
		}
	}
    
    @Override 
    public String getThreadDescription()
    {
        // The content id labels the thread this operation runs on.
        return _dynamicContent.getId();
    }
}
