/*
 * Dagger binding that builds OperationManager. attach resolves bindings for its three constructor
 * dependencies by class name. getDependencies reports those bindings to the graph. get constructs
 * an instance from their values. attach has to run before get, or the dependency fields are still
 * null.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager>
{
	private Binding<BackgroundExecutor> executor;
	private Binding<NetworkUtils> networkUtils;
	private Binding<ActivityLifecycleService> activityLifecycleService;

	public OperationManager$$InjectAdapter()
	{
		// The true flag marks this binding as a singleton in Dagger's Binding constructor,
		// matching the @Singleton annotation on OperationManager.
		super("br.com.galvidor.shelf.extra.operation.OperationManager", "members/br.com.galvidor.shelf.extra.operation.OperationManager",
				true, OperationManager.class);
	}


	@Override
	public void attach(Linker linker)
	{
		executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor",
				OperationManager.class, getClass().getClassLoader());
		networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", OperationManager.class,
				getClass().getClassLoader());
		activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ActivityLifecycleService",
				OperationManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding< ? >> getBindings, Set<Binding< ? >> injectMembersBindings)
	{
		getBindings.add(executor);
		getBindings.add(networkUtils);
		getBindings.add(activityLifecycleService);
	}

	@Override
	public OperationManager get()
	{
		// Each dependency is taken from its binding at call time, in constructor parameter order.
		OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get());
		return result;
	}
}
