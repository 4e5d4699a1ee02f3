package br.com.galvidor.shelf.extra.utils;

/**
 * A name and a value, used for query parameters and request headers.
 */
public class NameValuePair {
    private final String _name;
    private final String _value;

    public NameValuePair(String name, String value) {
        _name = name;
        // The value may be null; encodeUrlParameters then writes the name alone.
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
