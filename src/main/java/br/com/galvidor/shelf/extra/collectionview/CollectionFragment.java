package br.com.galvidor.shelf.extra.collectionview;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAt;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import javax.inject.Inject;

/**
 * One level of navigation in the collection activity: the elements of one collection, shown by a
 * {@link CollectionViewController}. The load-at in its arguments (or, for the first fragment, the
 * one the activity made from its intent, so a local content server's article list is fetched once)
 * says what to show. A controller is built for each view the fragment creates; the element it
 * resolves is kept, so coming back through the back stack shows the same element at its saved
 * position. A transition view over the content receives the card of a shared
 * element transition and is hidden when the transition ends.
 */
public class CollectionFragment extends Fragment {

    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionViewController _controller = null;
    private View _transitionView = null;
    private String _transitionName = null;

    private CollectionElement _collectionElement = null;

    public CollectionFragment() {
        // Injection comes first so _signalFactory is set before the signals below are made.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The signals are final and belong to the fragment, not to a view, so listeners added once
        // still hear the events after the view is destroyed and created again.
        _startedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CollectionActivity activity = (CollectionActivity) getActivity();

        LoadAt loadAt = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            loadAt = (LoadAt) arguments.getSerializable("load_at");
        }
        // The first present source wins: the "load_at" argument, then the activity's load-at, then
        // one read from the activity's intent; whatever comes out, null included, goes to the
        // controller.
        if (loadAt == null) {
            loadAt = activity.getLoadAt();
        }
        if (loadAt == null) {
            loadAt = _collectionViewUtils.getLoadAtFromIntent(activity.getIntent());
        }

        // A new controller is made for every view this fragment creates, and it starts loading in
        // its constructor.
        _controller = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(), this, loadAt);

        FrameLayout root = new FrameLayout(activity);
        root.addView(_controller.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the controller's view, so it is drawn over the content; it is gone unless a
        // transition name was set before this view was made.
        _transitionView = new View(activity);
        _transitionView.setBackgroundColor(Color.WHITE);
        _transitionView.setTransitionName(_transitionName);
        _transitionView.setVisibility(_transitionName != null ? View.VISIBLE : View.GONE);
        root.addView(_transitionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        _stoppedSignal.dispatch(null);
    }

    @Override
    public void onDestroyView() {
        // The controller goes first: its content still tells loaded pages they disappear, and only
        // then are the web views released.
        if (_controller != null) {
            _controller.onDestroy();
            _controller = null;
        }
        // Listeners hear of the destruction only after the controller has let go of its entity
        // controllers.
        _destroyedSignal.dispatch(null);
        // From here on, setTransitionName and hideTransitionView change nothing until the next
        // view is made.
        _transitionView = null;
        super.onDestroyView();
    }

    public CollectionContext getCollectionContext() {
        // Null until the controller has resolved its element, and again once the view is
        // destroyed.
        return _controller != null ? _controller.getCollectionContext() : null;
    }

    /**
     * Called by the controller once its context exists; the activity takes it when this is its
     * current fragment.
     */
    public void onCollectionContextCreated(CollectionContext collectionContext) {
        CollectionActivity activity = (CollectionActivity) getActivity();
        // The activity may have no fragment or a different one in focus; a context from any other
        // fragment is not handed on.
        if (activity != null && activity.getFocusCollectionFragment() == this) {
            activity.setCollectionContext(collectionContext);
        }
    }

    /**
     * The element this fragment shows, once resolved; null before.
     */
    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public void setCollectionElement(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
        // Before the view exists only the name is kept, and onCreateView applies it; on a live
        // view the name also makes the view visible.
        if (_transitionView != null) {
            _transitionView.setTransitionName(transitionName);
            _transitionView.setVisibility(View.VISIBLE);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    public void hideTransitionView() {
        if (_transitionView != null) {
            _transitionView.setVisibility(View.GONE);
        }
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }
}
