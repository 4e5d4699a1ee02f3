/*
 * Supplies Dagger field injection for FilteredCollection. attach asks the linker for the
 * DatabaseUtils binding and for the members binding of the parent Collection, and getDependencies
 * reports both. injectMembers sets _databaseUtils and then lets the Collection binding fill the
 * inherited fields. attach must run before injectMembers, because both binding fields start out
 * null.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {

	private Binding<Collection> supertype;
	
	private Binding<DatabaseUtils> _databaseUtils;

    public FilteredCollection$$InjectAdapter() {
		      // The null provide key and the "members/" key mean this binding only fills fields of
		      // an existing object and never constructs one.
		      super(null, "members/br.com.galvidor.shelf.extra.model.FilteredCollection", false, FilteredCollection.class);
    }

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
    public void attach(Linker linker) {	
		_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());

		supertype = (Binding<Collection>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.Collection", FilteredCollection.class, getClass().getClassLoader(), false, true);
    }

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) { 	
		injectMembersBindings.add(_databaseUtils);
		injectMembersBindings.add(supertype);

    }

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
    public void injectMembers(FilteredCollection object) {
		object._databaseUtils = _databaseUtils.get(); 
        // Runs after the own field is set, so the inherited Collection fields are injected on the
        // same object.
        supertype.injectMembers(object);
    }

}
