/*
 * Renders pages of one PDF through a PageView bound to this document when it is constructed.
 * getPageBitmapAsync allows one render at a time through the inherited _renderPending flag. Until
 * onOpened sets _opened, a request opens the document; after that it asks for the page bitmap
 * directly. Worker-thread posts and cache trims are forwarded to the owning TetraPdfLibrary.
 */
package br.com.galvidor.shelf.extra.pdf;

import br.com.galvidor.shelf.extra.image.RefCountedBitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

public class TetraPdfDocument extends PdfDocument {

	private final PageView _pageView;

	public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath) {
		super(pdfLib, filePath);
		
		_pageView = new PageView(this);
	}

	@Override
	public synchronized void close() {
		super.close();
		_pageView.closeDocument();
	}

	public void postToWorkerThread(Runnable runnableObj) {
		if(_pdfLibrary != null) {
			((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnableObj);
		}
		else {
			throw new IllegalStateException("_pdfLibrary is null");
		}
	}

	@Override
	public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
		// The atomic check-and-set means a second request while one is pending throws instead of
		// overlapping.
		if (!_renderPending.compareAndSet(false, true)) {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		_pdfLibrary.onGetPageBitmap(this);
		if(!_opened) {
			_pageView.openDocument(request);
		}
		else {
			_pageView.getPageBitmap(request);
		}
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(
			PdfPageBitmapRequest request) {
		return null;
	}	
	
	@Override
	public void cancelGetPageBitmap() {
		// getAndSet clears the flag and reports its old value, so a cancel with nothing pending
		// does nothing.
		if (_renderPending.getAndSet(false)) {
			_pageView.cancelGetPageBitmap();			
		}
	}

	public void trimCache(ARDocViewManager docViewManagerExcluded) {
		if(_pdfLibrary != null) {
			((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManagerExcluded);
		}
	}

	public void onOpened() {
		_opened = true;
	}

	public PageView getPageView() {
		return _pageView;
	}

	@Override
	public LinkInfo[] getPageLinks(int pageNum) {
		return null;
	}

}
