package br.com.galvidor.shelf.extra.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Hands out the platform's XML pull parsers.
 */
public class PullParserFactory {
    /**
     * The factory holds no state, so one instance serves every caller and thread.
     */
    private static final PullParserFactory _instance = new PullParserFactory();

    public static PullParserFactory getInstance() {
        return _instance;
    }

    /**
     * Each call gives a new parser, since parsers are not thread-safe.
     */
    public XmlPullParser buildParser() throws XmlPullParserException {
        return Xml.newPullParser();
    }
}
