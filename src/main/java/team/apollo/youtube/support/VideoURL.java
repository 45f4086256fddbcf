package team.apollo.youtube.support;

import java.util.Date;

/**
 * Fields are filled straight from the Lua parser's table; resTag is the table key.
 */
public class VideoURL {
  /** resource tag */
  public String     resTag;

  /** url for video resource */
  public String     url;

  /** time when the URL decoded. */
  public Date       decodedAt;
}
