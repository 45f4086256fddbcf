/*
 * Looks up video URLs and exposes the version and remote upgrade hooks that VideoURLDecoder uses
 * for its retry.
 */
package team.apollo.youtube.support;

import java.util.List;

public interface VideoURLFinder {

  public List<VideoURL> findVideoURLs(String vid) throws VideoURLNotAvailableException;
  public boolean canRemoteUpgrade();
  public void doRemoteUpgrade();
  public boolean shouldCheckUpgradeOnException(Exception e);
  public String moduleVersion();
}
