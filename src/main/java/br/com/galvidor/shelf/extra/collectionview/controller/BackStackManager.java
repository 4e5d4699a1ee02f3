/*
 * Keeps a bounded last-in-first-out history of collection elements, each paired with an article
 * scroll position, for back navigation. All three operations are synchronized on the manager, so
 * pushes, pops and clears from different threads never interleave.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.model.ScrollPosition;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager {
	public static class BackStackEntry {
		private final CollectionElement _element;
		private final ScrollPosition _articlePosition;
		public BackStackEntry(CollectionElement element,
				ScrollPosition articlePosition) {
			_element = element;
			_articlePosition = articlePosition;
		}
		public CollectionElement getElement() {
			return _element;
		}
		public ScrollPosition getArticlePosition() {
			return _articlePosition;
		}
	}
	
	private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();
	
	public synchronized void pushToBackStack(CollectionElement element,
			ScrollPosition articlePosition) {
		// When more than 26 entries are present, the oldest entry at the bottom is dropped before
		// pushing, so the stack never holds more than 27 entries.
		if (_backStacks.size() > 26) {
			_backStacks.remove(0);
		}
		BackStackEntry entry = new BackStackEntry(element, articlePosition);
		_backStacks.push(entry);
	}
	
	public synchronized BackStackEntry popFromBackStack() {
		// Returns null on an empty stack rather than letting Stack.pop throw EmptyStackException.
		return !_backStacks.empty() ? _backStacks.pop() : null;
	}
	
	public synchronized void clear() {
		_backStacks.clear();
	}
}
