/*
 * Fills the injected members of SharedResourceDownloadOperation. When linked, it looks up a
 * PurgeManager binding and the members binding of FileListDownloadOperation, and reports both as
 * members-injection dependencies. On injection it sets the purge manager field, then hands the
 * same object to the superclass binding.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link SharedResourceDownloadOperation}. Note that this
 * does not back any concrete binding keys. Instead, this is used to track
 * dependencies for {@code @Inject} annotated members.
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	public SharedResourceDownloadOperation$$InjectAdapter() {
		super(null, "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		// Both lookups must happen in attach before injectMembers runs, since the binding fields
		// stay null until then. The "members/" key asks for the superclass's field injector rather
		// than an instance provider.
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourceDownloadOperation object) {
		// The subclass field is set first, then the inherited @Inject fields are filled through
		// the supertype binding.
		object._purgeManager = _purgeManager.get();
		supertype.injectMembers(object);
	}
}
