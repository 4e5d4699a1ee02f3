/*
 * Reads a shared resource's manifest.json from its root directory and stores the parsed descriptor
 * back on that resource. doWork only does this while the resource has no descriptor yet. It builds
 * the path from the root's absolute path, opens the file through the stream factory and hands the
 * stream to the manifest reader. It then passes the result to setManifestJson along with the
 * operation's key and the operation itself.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
	private final SharedResource _sharedResource;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;


	public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils,
											StreamFactory streamFactory, ManifestJsonReader manifestJsonReader)
	{
		super(true);
		// These flags are cleared after the base constructor runs, so the parse is marked as
		// neither cancelable nor pausable.
		_isCancelable = false;
		_isPausable = false;

		_sharedResource = sharedResource;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}


	@Override
	public void doWork() throws Throwable
	{
		// Once a descriptor has been stored, a later run of this operation does nothing and the
		// file is not read again.
		if (_sharedResource.getManifestJson() == null)
		{
			String basePath = _sharedResource.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

			// Create input stream to read manifest.json
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

			// Read manifest.json
			ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

			// Store the parsed manifest on the shared resource
			_sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

			// The completion message is logged only after the descriptor is set, so an exception
			// from the reader leaves only the "Beginning" message.
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
		}
	}


	@Override
	public String getThreadDescription()
	{
		// Log and thread labels use the shared resource id.
		return _sharedResource.getId();
	}
}
