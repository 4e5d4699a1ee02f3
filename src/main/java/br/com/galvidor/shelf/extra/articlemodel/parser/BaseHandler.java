package br.com.galvidor.shelf.extra.articlemodel.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that hands each element to onBeginElement / onEndElement with the text it holds. An
 * element passed to skipTag is ignored with everything inside it, its end tag included.
 */
abstract class BaseHandler extends DefaultHandler
{
    private final StringBuilder _characters = new StringBuilder();
    /**
     * Non-null while an element is being skipped; all callbacks are dropped until its matching end
     * tag.
     */
    private String _skippedTag = null;
    private int _skipDepth = 0;

    protected abstract void onBeginElement(String name, Attributes attr) throws SAXException;

    protected abstract void onEndElement(String name, CharSequence currentCharacters) throws SAXException;

    /**
     * Must be called from onBeginElement for the element just begun.
     */
    protected void skipTag(String name)
    {
        _skippedTag = name;
        // Depth 1 counts the element just begun, so its own end tag brings the depth to 0 and ends
        // the skip.
        _skipDepth = 1;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        String name = nameOf(localName, qName);
        if (_skippedTag != null)
        {
            // A nested element with the same name raises the depth, so its end tag does not end
            // the skip early.
            if (name.equals(_skippedTag))
                _skipDepth++;
            return;
        }
        // Text before a child element is dropped, so onEndElement sees only the text after the
        // last begin or end tag.
        _characters.setLength(0);
        onBeginElement(name, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String name = nameOf(localName, qName);
        if (_skippedTag != null)
        {
            if (name.equals(_skippedTag) && --_skipDepth == 0)
                _skippedTag = null;
            return;
        }
        onEndElement(name, _characters);
        _characters.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (_skippedTag == null)
            _characters.append(ch, start, length);
    }

    private static String nameOf(String localName, String qName)
    {
        // Without namespace awareness the parser reports an empty localName, so the qualified name
        // is used.
        return (localName == null || localName.length() == 0) ? qName : localName;
    }
}
