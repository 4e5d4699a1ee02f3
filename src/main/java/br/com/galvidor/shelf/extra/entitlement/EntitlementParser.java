/*
 * Builds the XML bodies of receipt and content visibility requests, escaping every value, and
 * parses result documents with a pull parser into the response object passed in. Parsing reads the
 * result element's common attributes, then the attributes belonging to the response's class. It
 * then walks the direct children, giving each known tag to its reader only when the response has
 * the matching class, and skips everything else whole. Numeric attributes that are missing or not
 * numbers fall back to a default chosen per field. XML errors are rethrown as IOException.
 */
package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.purchasing.Receipt;
import br.com.galvidor.shelf.extra.utils.BaseXmlParser;

import com.google.common.base.Strings;
import com.google.common.escape.Escaper;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Makes the XML request bodies for the entitlement server and parses its answers. Every answer is
 * a result element, e.g. {@code <result httpResponseCode="200" errorCode="">...</result>}; what it
 * holds depends on the type of the response object it is parsed into.
 */
@Singleton
public class EntitlementParser extends BaseXmlParser
{
  @Inject
  public EntitlementParser()
  {
  }

  /**
   * Creates the body of a receipt request:
   * {@code <receipt productId=".."><purchaseData>..</purchaseData><signature>..</signature></receipt>}
   */
  public String createReceiptPayload(Receipt receipt)
  {
    // Null fields become empty strings before escaping. productId sits inside double quotes, so it
    // uses the attribute escaper, which also escapes quotes: for example, a"b becomes a&quot;b.
    Escaper content = XmlEscapers.xmlContentEscaper();
    return "<receipt productId=\"" + XmlEscapers.xmlAttributeEscaper().escape(Strings.nullToEmpty(receipt.productId)) + "\">"
        + "<purchaseData>" + content.escape(Strings.nullToEmpty(receipt.purchaseData)) + "</purchaseData>"
        + "<signature>" + content.escape(Strings.nullToEmpty(receipt.signature)) + "</signature></receipt>";
  }

  /**
   * Creates the body of a content visibility request, one content element per restricted entity:
   * {@code <restrictedContent><content id="entityId">metadata</content></restrictedContent>}
   */
  public String createContentVisibilityPayload(Map<String, String> restrictedContent)
  {
    Escaper attribute = XmlEscapers.xmlAttributeEscaper();
    Escaper content = XmlEscapers.xmlContentEscaper();
    StringBuilder builder = new StringBuilder("<restrictedContent>");
    // Elements follow the map's iteration order. An empty map gives just the opening and closing
    // restrictedContent tags.
    for (Map.Entry<String, String> entry : restrictedContent.entrySet())
    {
      // The key goes into a quoted attribute and the value into element text, so each gets the
      // escaper for its position.
      builder.append("<content id=\"").append(attribute.escape(Strings.nullToEmpty(entry.getKey()))).append("\">")
          .append(content.escape(Strings.nullToEmpty(entry.getValue()))).append("</content>");
    }
    return builder.append("</restrictedContent>").toString();
  }

  /**
   * Parses an answer of the entitlement server into the given response.
   *
   * @return the given response, filled in.
   *
   * @throws IOException if the stream can't be read or is not a result element.
   */
  public <T extends EntitlementResponse> T parseResponse(InputStream responseStream, T response)
      throws IOException
  {
    try
    {
      XmlPullParser parser = createParser(responseStream);
      // nextTag moves past leading whitespace to the first start tag. require then throws if that
      // tag is not result, and the catch below turns that into an IOException.
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, null, "result");

      // Falls back to -1 when the attribute is missing or not an int, for example
      // httpResponseCode="abc". errorCode is simply null when missing.
      response.httpResponseCode = intAttribute(parser, "httpResponseCode", -1);
      response.errorCode = parser.getAttributeValue(null, "errorCode");

      if (response instanceof ContentVisibilityResponse)
      {
        ContentVisibilityResponse visibility = (ContentVisibilityResponse) response;
        // timestamp falls back to 0 and duration to -1 when missing or not a number.
        visibility.timestamp = longAttribute(parser, "timestamp", 0);
        visibility.duration = longAttribute(parser, "duration", -1);
        visibility.hash = parser.getAttributeValue(null, "hash");
        // A fresh map is made here so the content children read below can be added to it. Any
        // earlier map on the object is replaced.
        visibility.contentVisibilityMap = new HashMap<String, Boolean>();
      }
      else if (response instanceof ArticlePreviewResponse)
      {
        ArticlePreviewResponse preview = (ArticlePreviewResponse) response;
        // Only the exact text "true" enables previews. "TRUE", "1" or a missing attribute gives
        // false.
        preview.enabled = "true".equals(parser.getAttributeValue(null, "enabled"));
        preview.period = parser.getAttributeValue(null, "period");
        preview.threshold = intAttribute(parser, "threshold", 0);
        preview.nextPeriodStart = longAttribute(parser, "nextPeriodStart", 0);
        preview.remainingPreviews = intAttribute(parser, "remainingPreviews", 0);
      }

      // The loop ends at the result element's closing tag. nextTag throws if non-whitespace text
      // appears between the children.
      while (parser.nextTag() == XmlPullParser.START_TAG)
      {
        String tagName = parser.getName();

        if (tagName.equals("entitlement") && response instanceof EntitlementDetailsResponse)
        {
          ((EntitlementDetailsResponse) response).entitlements.add(readEntitlement(parser));
        }
        else if (tagName.equals("offer") && response instanceof OffersResponse)
        {
          ((OffersResponse) response).offers.add(readOffer(parser));
        }
        else if (tagName.equals("content") && response instanceof ContentVisibilityResponse)
        {
          // The id may be null if the attribute is missing. A content element counts as visible
          // only when its visible attribute is exactly "true".
          String id = parser.getAttributeValue(null, "id");
          boolean visible = "true".equals(parser.getAttributeValue(null, "visible"));
          ((ContentVisibilityResponse) response).contentVisibilityMap.put(id, visible);
          // Consumes the content element through its end tag, so the next nextTag call reaches the
          // following sibling.
          skipTag(parser);
        }
        else if (tagName.equals("consumed") && response instanceof ArticlePreviewResponse)
        {
          ((ArticlePreviewResponse) response).consumedPreviews.add(readXmlTextNoFail(parser));
        }
        else if (tagName.equals("authToken") && response instanceof AuthTokenResponse)
        {
          ((AuthTokenResponse) response).authToken = readXmlText(parser);
        }
        else if (tagName.equals("authentication") && response instanceof ProjectInfoResponse)
        {
          readAuthentication(parser, (ProjectInfoResponse) response);
        }
        else
        {
          // Unknown tags, and known tags that do not fit the response's class, are skipped with
          // all their content. For example, an offer element inside an AuthTokenResponse is
          // skipped.
          skipTag(parser);
        }
      }
    }
    catch (XmlPullParserException e)
    {
      // Pull parser errors, including a wrong root tag, leave this method only as IOException.
      throw new IOException(e);
    }

    return response;
  }

  /**
   * {@code <entitlement productId subscriberId subscriberType duration timeStamp signingKeyId>}
   * with source, accessTicket and signature children. Times are in milliseconds.
   */
  private EntitlementDescriptor readEntitlement(XmlPullParser parser)
      throws XmlPullParserException, IOException
  {
    EntitlementDescriptor descriptor = new EntitlementDescriptor();
    descriptor.productId = parser.getAttributeValue(null, "productId");
    descriptor.subscriberId = parser.getAttributeValue(null, "subscriberId");
    descriptor.subscriberType = parser.getAttributeValue(null, "subscriberType");
    // duration and timeStamp fall back to 0 when missing or not a long.
    descriptor.duration = longAttribute(parser, "duration", 0);
    descriptor.timeStamp = longAttribute(parser, "timeStamp", 0);
    descriptor.signingKeyId = parser.getAttributeValue(null, "signingKeyId");

    while (parser.nextTag() == XmlPullParser.START_TAG)
    {
      String tagName = parser.getName();
      if (tagName.equals("source"))
      {
        // sources stays null when the entitlement has no source child. It is created on the first
        // one, and each later source is appended in document order.
        if (descriptor.sources == null)
        {
          descriptor.sources = new ArrayList<String>();
        }
        descriptor.sources.add(readXmlTextNoFail(parser));
      }
      else if (tagName.equals("accessTicket"))
      {
        descriptor.accessTicket = readXmlText(parser);
      }
      else if (tagName.equals("signature"))
      {
        descriptor.signature = readXmlText(parser);
      }
      else
      {
        skipTag(parser);
      }
    }

    return descriptor;
  }

  /**
   * {@code <offer id price><label/><description/></offer>}
   */
  private Offer readOffer(XmlPullParser parser)
      throws XmlPullParserException, IOException
  {
    Offer offer = new Offer();
    offer.id = parser.getAttributeValue(null, "id");
    offer.price = parser.getAttributeValue(null, "price");

    // Like the other readers, this loop stops at its own element's closing tag. That leaves the
    // parser where the caller's loop continues.
    while (parser.nextTag() == XmlPullParser.START_TAG)
    {
      String tagName = parser.getName();
      if (tagName.equals("label"))
      {
        offer.label = readXmlText(parser);
      }
      else if (tagName.equals("description"))
      {
        offer.description = readXmlText(parser);
      }
      else
      {
        skipTag(parser);
      }
    }

    return offer;
  }

  /**
   * {@code <authentication type><serviceUrl/><webAuthenticationUrl/><forgotPasswordUrl/>
   * <createAccountUrl/></authentication>}
   */
  private void readAuthentication(XmlPullParser parser, ProjectInfoResponse response)
      throws XmlPullParserException, IOException
  {
    // type is null when the attribute is missing. URL fields without a matching child keep
    // whatever value the response already had.
    response.authenticationType = parser.getAttributeValue(null, "type");

    while (parser.nextTag() == XmlPullParser.START_TAG)
    {
      String tagName = parser.getName();
      if (tagName.equals("serviceUrl"))
      {
        response.serviceUrl = readXmlText(parser);
      }
      else if (tagName.equals("webAuthenticationUrl"))
      {
        response.webAuthenticationUrl = readXmlText(parser);
      }
      else if (tagName.equals("forgotPasswordUrl"))
      {
        response.forgotPasswordUrl = readXmlText(parser);
      }
      else if (tagName.equals("createAccountUrl"))
      {
        response.createAccountUrl = readXmlText(parser);
      }
      else
      {
        skipTag(parser);
      }
    }
  }

  private static int intAttribute(XmlPullParser parser, String name, int defaultValue)
  {
    // A missing attribute becomes an empty string, which tryParse rejects like any non-number by
    // returning null. It also returns null for values outside the int range, for example
    // "3000000000", so the default is used.
    Integer value = Ints.tryParse(Strings.nullToEmpty(parser.getAttributeValue(null, name)));
    return value != null ? value : defaultValue;
  }

  private static long longAttribute(XmlPullParser parser, String name, long defaultValue)
  {
    // Same fallback as for int attributes, over the long range.
    Long value = Longs.tryParse(Strings.nullToEmpty(parser.getAttributeValue(null, name)));
    return value != null ? value : defaultValue;
  }
}
