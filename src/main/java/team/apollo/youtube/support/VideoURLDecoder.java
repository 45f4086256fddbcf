/*
 * Resolves video URLs through a VideoURLFinder and caches each successful result by video id for
 * three minutes. decodeURLsForVideo(vid) works synchronously. The callback variant queues a job
 * for two worker threads, which are started on first use and deliver each result to a
 * VideoURLDecoderAware. After a lookup fails, the error is reported to a remote URL. If the finder
 * allows it, the finder is upgraded and the lookup is tried once more.
 */
package team.apollo.youtube.support;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VideoURLDecoder implements Runnable {

  public static final String                              ERROR_REPORT_URL     = "http://parser-updates.example:11080/lua-parser-error.ytb?vid=%s&ver=%s&error=%s";

  private Logger                                          logger               = Logger.getLogger(getClass());

  /**
   * Single operations are synchronized by the wrapper, but iterating it needs the explicit lock
   * taken in clearOutdatedCache.
   */
  private Map<String, List<VideoURL>>                     decodeCache          = Collections.synchronizedMap(new HashMap());
  private LinkedList<DecodeJob>                           decodeQueue          = new LinkedList();
  private Thread                                          workingThread[];
  private boolean                                         alive                = true;
  private VideoURLFinder  videoURLFinder;
  
  class DecodeJob {
    String vid;
    VideoURLDecoderAware decodeAware;
  }
  
  public VideoURLFinder getVideoURLFinder() {
    return videoURLFinder;
  }

  public void setVideoURLFinder(VideoURLFinder videoURLFinder) {
    this.videoURLFinder = videoURLFinder;
  }

  private void initThreadPool() {
    workingThread = new Thread[2];
    for(int i=0; i<workingThread.length; i++) {
      workingThread[i] = new Thread(this, "video-url-decoder" + i);
      workingThread[i].start();
    }
  }

  /**
   * An entry expires once its first URL's decodedAt is at least 3 * 60 * 1000 = 180000 ms old.
   * Keys are only collected under the lock and removed afterwards, so the key set is not modified
   * during iteration.
   */
  private void clearOutdatedCache() {
    List<String> outdateKeys = new ArrayList<String>();
    synchronized(decodeCache) {
      for(String key : decodeCache.keySet()) {
        List<VideoURL> urls = decodeCache.get(key);
        if(urls.isEmpty()) {
          outdateKeys.add(key);
          continue;
        }
        VideoURL first = urls.get(0);
        if(System.currentTimeMillis() - first.decodedAt.getTime() >= 3 * 60 * 1000) {
          outdateKeys.add(key);
        }
      }
    }
    for(String e : outdateKeys) {
      decodeCache.remove(e);
    }
  }
  
  private List<VideoURL> cachedResult(String vid) {
    clearOutdatedCache();
    return decodeCache.get(vid);
  }

  /**
   * Worker threads are created only while workingThread is null, so a call after stop starts two
   * new threads. notifyAll wakes any worker waiting on the queue.
   */
  public void decodeURLsForVideo(String vid, VideoURLDecoderAware aware) {
    alive = true;
    if(workingThread == null) {
      initThreadPool();
    }
    DecodeJob job = new DecodeJob();
    job.vid = vid;
    job.decodeAware = aware;
    synchronized(decodeQueue) {
      decodeQueue.add(job);
      decodeQueue.notifyAll();
    }
  }

  public List<VideoURL> decodeURLsForVideo(String vid) throws VideoURLNotAvailableException {
    return decodeVideoOfVid(vid, false);
  }
  
  /**
   * A worker already running a job finishes it before it sees alive is false.
   */
  public void stop() {
    alive = false;
    synchronized(decodeQueue) {
      decodeQueue.notifyAll();
    }
    workingThread = null;
  }

  /**
   * isRetry limits the upgrade to one per request. The retry's own failure is reported and then
   * thrown. Only successful results are cached.
   */
  private List<VideoURL> decodeVideoOfVid(String vid, boolean isRetry) throws VideoURLNotAvailableException {
    List<VideoURL> videoUrls;
    videoUrls = cachedResult(vid);
    if(videoUrls == null || videoUrls.isEmpty()) {
      try {
        videoUrls = videoURLFinder.findVideoURLs(vid);
      }
      catch(VideoURLNotAvailableException e) {
        postErrorMessage(vid, videoURLFinder.moduleVersion(), e.getMessage());
        if(!isRetry && videoURLFinder.canRemoteUpgrade() && videoURLFinder.shouldCheckUpgradeOnException(e)) {
          videoURLFinder.doRemoteUpgrade();
          return decodeVideoOfVid(vid, true);
        }
        throw e;
      }
      decodeCache.put(vid, videoUrls);
    }
    return videoUrls;
  }
  
  private void postErrorMessage(String vid, String moduleVersion, String errorMsg) {
    try {
      // Only the error message is URL-encoded, and a failed report is just logged.
      Util.fetchURLAsString(String.format(ERROR_REPORT_URL, vid, moduleVersion, URLEncoder.encode(errorMsg, "UTF-8")));
    }
    catch(Exception e) {
      logger.warn("failed to post error message.", e);
    }
  }

  /**
   * The callback gets either a list and a null error or a null list and the exception, and it runs
   * on the worker thread.
   */
  private void processDecodeJob(DecodeJob job) {
    try {
      List<VideoURL> videoUrls = decodeVideoOfVid(job.vid, false);
      job.decodeAware.videoURLDecoded(job.vid, videoUrls, null);
    }
    catch(Exception e) {
      job.decodeAware.videoURLDecoded(job.vid, null, e);
    }
  }

  @Override
  public void run() {
    while(alive) {
      DecodeJob job = null;
      synchronized(decodeQueue)
      {
        // After a wait the loop checks alive and the queue again, so a wakeup with nothing queued
        // just waits again.
        if(decodeQueue.isEmpty()) {
          try {decodeQueue.wait();} catch(InterruptedException e) {
            if(!alive) return;
          }
        }
        else {
          job = decodeQueue.removeFirst();
        }
      }
      if(job != null) {
        processDecodeJob(job);
      }
    }
  }

}
