/*
 * An immutable record of one property change: the changed object, the property name, the old and
 * new values, and an optional origin. The static createList helpers wrap a single change in a new
 * ArrayList, so callers that deliver changes as lists can report one change without building the
 * list themselves.
 */
package br.com.galvidor.shelf.extra.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilizado para representar a mudança de uma propriedade de um objeto.
 * 
 * @param <T>
 *            o tipo do objeto que sofreu a mudança
 */
public class PropertyChange<T> {
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    public static <T> List<PropertyChange<T>> createList(final T changedObject,
            final String propertyName, final Object oldValue, final Object newValue) {

        // Delegates with a null origin, so getOrigin returns null for changes built through this
        // overload.
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }

    public static <T> List<PropertyChange<T>> createList(final T changedObject,
            final String propertyName, final Object oldValue, final Object newValue,
            final Object origin) {
        // Builds a fresh mutable list on every call, so a caller may append further changes to the
        // returned list.
        final List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue,
                origin));
        return changeList;
    }

    public PropertyChange(final T changedObject, final String propertyName, final Object oldValue,
            final Object newValue, final Object origin) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
