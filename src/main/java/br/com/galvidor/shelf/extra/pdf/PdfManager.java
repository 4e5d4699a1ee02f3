/*
 * Supplies the PDF rendering library and a task scheduler built on the injected background
 * executor. getPdfLibrary picks one of two implementations on each call from the
 * PdfUtils.enableMuPDF flag. Each holder class builds its library from the application context
 * only when it is first read, so an implementation that is never selected is never constructed.
 */
package br.com.galvidor.shelf.extra.pdf;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.utils.PdfUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
	
	@Inject
	BackgroundExecutor _backgroundExecutor;
	
	PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler;
	
	@Inject
	public PdfManager(BackgroundExecutor backgroundExecutor) {
		_backgroundExecutor = backgroundExecutor;
		_taskScheduler = 
				new PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>>(backgroundExecutor, 1);
	}

	public PdfLibrary getPdfLibrary() {
		return PdfUtils.enableMuPDF? 
				MuPdfLibraryHolder.muPdfLibraryInstance :
				TetraPdfLibraryHolder.tetraPdfLibraryInstance;
	}

	/**
	 * The JVM runs this class's static initializer on first access to muPdfLibraryInstance, which
	 * gives thread-safe lazy creation without locking.
	 */
	private static class  MuPdfLibraryHolder {
		public static final MuPdfLibrary muPdfLibraryInstance = 
				new MuPdfLibrary(MainApplication.getAppContext());
	}

	// Lazy initialization
	private static class  TetraPdfLibraryHolder {
		public static final TetraPdfLibrary tetraPdfLibraryInstance = 
				new TetraPdfLibrary(MainApplication.getAppContext());
	}

}
