/*
 * Callback that receives either the decoded URLs or the failure.
 */
package team.apollo.youtube.support;

import java.util.List;

public interface VideoURLDecoderAware {
  public void videoURLDecoded(String vid, List<VideoURL> videoUrls, Exception error);
}
