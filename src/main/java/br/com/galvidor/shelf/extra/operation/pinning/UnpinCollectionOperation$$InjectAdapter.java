/*
 * Provides Dagger field injection for UnpinCollectionOperation. attach asks the Linker for
 * bindings of PurgeManager, PinUtils and the members of the Operation superclass. getDependencies
 * reports all three as members-injection dependencies. injectMembers fills the two fields and then
 * lets the superclass binding inject the inherited members. attach has to run before
 * injectMembers, because the binding fields stay null until it does.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class created by dagger
 * 
 */ 
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation>
		implements MembersInjector<UnpinCollectionOperation>
{
	private Binding<PurgeManager> _purgeManager;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;
	
	public UnpinCollectionOperation$$InjectAdapter ()
	{
		// The null provide key and the "members/" key make this a members-only binding: it injects
		// fields into an instance built elsewhere, which fits because the operation's constructor
		// needs a FilteredCollection argument.
		super(null, "members/br.com.galvidor.shelf.extra.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach (Linker linker)
	{
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
		// The extra flags on this request tell the Linker how strictly to resolve the superclass
		// binding, so Operation does not need injected members of its own for linking to succeed.
		supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
	}
	
	@Override
	public void getDependencies (Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}
	
	@Override
	public void injectMembers (UnpinCollectionOperation object)
	{
		object._purgeManager = _purgeManager.get();
		object._pinUtils = _pinUtils.get();
		// The subclass fields are set first, and then the inherited members of Operation are
		// injected through the superclass binding.
		supertype.injectMembers(object);
	}

}
