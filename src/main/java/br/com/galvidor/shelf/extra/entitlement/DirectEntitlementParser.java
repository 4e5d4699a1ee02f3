package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.utils.BaseXmlParser;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that knows how to make, and parse the response from a SignInWithCredentials request to
 * a Direct entitlement server.
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
  /**
   * By using constructor injection with the @Inject annotation, Dagger will automatically
   * inject all of the fields for us. No need to use 'new' operator.
   */
  @Inject
  DirectEntitlementParser()
  {
  }

  /**
   * Creates an XML payload according to Direct entitlement server specifications with the User's
   * provided credentials.
   *
   * @param username the username of the user we want to use our credentials on.
   * @param password the password of the user we want to use our credentials on.
   *
   * @return a String representing the XML payload to be settings as the POST data for self login.
   */
  public String createCredentialsPayload(String username, String password)
  {
    // The content escaper turns &, < and > into entities. A password such as "a<b&c" therefore
    // cannot break the element it is placed in.
    Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();

    String xmlFormat = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";
    // A null locale means no localization is applied. Null credentials become empty elements, e.g.
    // <emailAddress></emailAddress>, instead of the text "null".
    return String.format((Locale) null, xmlFormat, xmlEscaper.escape((username != null) ? username : ""),
        xmlEscaper.escape((password != null) ? password : ""));
  }

  /**
   * Parses the response stream from a signInWithCredentials request and returns a
   * DirectEntitlementResponse class with all relevant information from the response stream.
   *
   * @param responseStream an InputStream for the data we want to parse.
   *
   * @return a new DirectEntitlementResponse object containing all of the information from our
   *         response stream.
   *
   * @throws IOException if there is any problem reading from the responseStream.
   */
  public DirectEntitlementResponse parseSignInResponse(InputStream responseStream)
      throws IOException
  {
    // With a null stream this default is returned unchanged, so httpResponseCode stays -1.
    DirectEntitlementResponse response = new DirectEntitlementResponse();

    if (responseStream != null)
    {
      try
      {
        XmlPullParser parser = createParser(responseStream);

        // The loop ends at the first END_TAG it meets. skipTag consumes unknown elements whole, so
        // their end tags do not stop it. An empty result element, however, ends the loop at its
        // own end tag, and any later siblings are not read.
        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
          {
            continue;
          }

          String tagName = parser.getName();
          if (tagName.equals("result"))
          {
            // If the attribute is missing or not numeric, parseInt throws NumberFormatException,
            // and that is not turned into an IOException.
            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
            response.errorCode = parser.getAttributeValue(null, "errorCode");
          }
          else if (tagName.equals("authToken"))
          {
            response.token = readXmlTextNoFail(parser);
          }
          else
          {
            skipTag(parser);
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // Wrapping keeps the declared contract, so callers only need to handle IOException.
        throw new IOException(e);
      }
    }

    return response;
  }
}
