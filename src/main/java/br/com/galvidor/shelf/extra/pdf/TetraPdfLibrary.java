/*
 * Wraps the native reader library. The constructor loads the shared library from the app's lib
 * directory, then initializes the app layer and creates the static viewer only if loading
 * succeeded. newPdfDocument returns one shared TetraPdfDocument per path and adds a reference on
 * every call. Posts and trims are dropped when no viewer exists.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.content.Context;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

public class TetraPdfLibrary extends PdfLibrary {
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context context) {
		super(context);

		_initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
		
		if(_initialized) {
			ARApp.init(_appContext);
			
			_arViewer = new ARViewer(_appContext, this);
		}
		else {
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}

	@Override
	public synchronized PdfDocument newPdfDocument(String filePath) {
		// The path is checked before _initialized, so a bad path throws even when the library is
		// unusable.
		if(filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}
		PdfDocument pdfDoc = null;

		if(!_initialized) {
			// A failed native load yields null here rather than an exception, so callers must
			// check the result.
			return null;
		}

		ARApp.getBitmapPool().onNewPDFDocument();

		pdfDoc = _pdfDocMap.get(filePath);
		if(pdfDoc == null) {
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDoc = new TetraPdfDocument(this, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();

		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnableObj) {
		if(_arViewer != null) {
			_arViewer.postToWorkerThread(runnableObj);
		}
	}

	public synchronized void trimCache(ARDocViewManager docViewManagerExcluded) {
		if(_arViewer != null) {
			_arViewer.trimCache(docViewManagerExcluded);
		}
	}
}
