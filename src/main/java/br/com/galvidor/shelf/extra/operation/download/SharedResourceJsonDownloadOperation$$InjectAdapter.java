/*
 * Fills the injected members of SharedResourceJsonDownloadOperation. Linking looks up the
 * EntitlementService binding and the members binding of FileListDownloadOperation, and both are
 * reported as members-injection dependencies. Injection assigns the entitlement service before
 * delegating to the superclass binding for inherited fields.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link SharedResourceJsonDownloadOperation}. Note that this
 * does not back any concrete binding keys. Instead, this is used to track
 * dependencies for {@code @Inject} annotated members.
 */
public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<FileListDownloadOperation> supertype;

	public SharedResourceJsonDownloadOperation$$InjectAdapter() {
		super(null, "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		// attach has to run before getDependencies or injectMembers, because both binding fields
		// are null until these requests return.
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Nothing goes into getBindings, since the adapter provides no instances, only field
		// injection.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourceJsonDownloadOperation object) {
		// The entitlement service must be set here because doWork reads it for protected content.
		object._entitlementService = _entitlementService.get();
		supertype.injectMembers(object);
	}
}
