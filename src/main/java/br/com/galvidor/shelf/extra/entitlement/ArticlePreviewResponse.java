package br.com.galvidor.shelf.extra.entitlement;

import java.util.HashSet;
import java.util.Set;

/**
 * Our response model for the article preview request.
 *
 */
public class ArticlePreviewResponse extends EntitlementResponse
{
  /**
   * If our response was successful (HTTP Response Code 200), this can be set to:
   *  - true if enabled for our institution on the Entitlement server.
   */
  public boolean enabled;

  /**
   * If our response was successful (HTTP Response Code 200), this will contain the type of article
   * preview currently in use (e.g. "monthly"). May be set to null.
   */
  public String period;

  /**
   * If our response was successful (HTTP Response Code 200), this will contain the number of free
   * article previews we can access within the coming period defined by period. May be set to 0.
   */
  public int threshold;

  /**
   * If our response was successful (HTTP Response Code 200), this is a time in seconds since the
   * Unix epoch announcing the start of the next period. At this time the remainingPreviews property
   * will return to the value of threshold. May be set to 0.
   */
  public long nextPeriodStart;

  /**
   * If our response was successful (HTTP Response Code 200), this is the number of free article
   * previews we have remaining in this period. May be set to 0.
   */
  public int remainingPreviews;

  /**
   * If our response was successful (HTTP Response Code 200), this contains colon-separated
   * entries for each article accessed in the current period. Each entry is formatted as:
   * AccountId:ContentIssueId:Period
   *
   * <ul>
   *   <li><b>AccountId</b> is the same as the default account id for your application.</li>
   *   <li><b>ContentIssueId</b> will be the contentIssueId of the magazine issue.</li>
   *   <li><b>Period</b> will be the current period within which the access was counted to your
   *       preview quota. May be empty if no preview quota is implemented for the application.</li>
   * </ul>
   */
  public Set<String> consumedPreviews;

  /**
   * Default constructor. Initializes all fields.
   */
  public ArticlePreviewResponse()
  {
    // The superclass sets up its own fields first. The assignments below only set this class's
    // fields and repeat the Java defaults, so changing one of them changes what an unfilled
    // response reports.
    super();

    enabled = false;
    period = null;
    threshold = 0;
    nextPeriodStart = 0;
    remainingPreviews = 0;
    // This starts as an empty set rather than null, so callers can iterate it or call contains()
    // before any entries are parsed. An entry with no quota period looks like "acct:issue:", with
    // the last field empty.
    consumedPreviews = new HashSet<String>();
  }
}
