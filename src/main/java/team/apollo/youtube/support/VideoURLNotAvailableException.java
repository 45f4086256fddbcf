/*
 * Signals that no URL could be found; ERROR_MSG_SUFFIX marks messages that allow an upgrade check.
 */
package team.apollo.youtube.support;

public class VideoURLNotAvailableException extends Exception {

  private static final long           serialVersionUID   = 1969070651140317431L;
  
  public static final String ERROR_MSG_SUFFIX = "(unexpected)";

  public VideoURLNotAvailableException(String errMsg) {
    super(errMsg);
  }

}
