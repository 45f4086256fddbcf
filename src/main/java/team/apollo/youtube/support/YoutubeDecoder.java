/*
 * Turns a video link into one playable stream URL. Decode extracts the video id from a youtu.be
 * path, a /watch "v" query parameter or an /attribution_link "u" parameter. hackVideoUrl runs a
 * synchronous VideoURLDecoder with a Lua finder whose script is cached in the activity's cache
 * directory. It keeps only preferred resolution tags. getVideoUrlResources then picks the entry
 * for targetResolutionId, which defaults to the 240p tag, or falls back to the next lowest one.
 * Null is returned when no id, URL or match is found.
 */
package team.apollo.youtube.support;

import android.net.Uri;
import android.util.Log;

import com.calvalin.utils.support.ResolutionAndResource;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YoutubeDecoder {
	       
	private static final String TAG = "YoutubeDecoder";
	private String linkUrl;
	public int targetResolutionId;
	
	public YoutubeDecoder(String url){
		linkUrl = url;
		targetResolutionId = ResolutionAndResource.TAG_240P;
	}
	
	public String Decode() {
		Uri linkUri = Uri.parse(linkUrl);
		
		String videoId = "";
		
		if ("youtu.be".equals(linkUri.getHost()) || "www.youtu.be".equals(linkUri.getHost())) {
			videoId = linkUri.getPath();
			if (videoId.startsWith("/")) {
				videoId = videoId.substring(1);
			}
		} else if (linkUri.getPath().equals("/watch")) {
			if (linkUri.getQueryParameterNames().contains("v")){
				videoId = linkUri.getQueryParameter("v");
			} 
		} else if (linkUri.getPath().equals("/attribution_link")) {
			// getQueryParameter returns "u" already decoded. Both branches below need an "&" in
			// it, otherwise videoId stays empty.
			String attrPath = linkUri.getQueryParameter("u");
			
			if (attrPath.contains("video_ids") && attrPath.contains("&")) {
				// The +1 skips the separator after "video_ids". For example,
				// "…video_ids=abc%2Cdef&x=1" yields "abc%2Cdef", which decodes to "abc,def" and
				// gives "abc".
				int start = attrPath.indexOf("video_ids") +"video_ids".length() + 1;
				int end = attrPath.indexOf("&", start);
				String videoIds = attrPath.substring(start, end < 0 ? attrPath.length() : end);
				videoIds = URLDecoder.decode(videoIds);
				String[] idArray = videoIds.split(",");
				if (idArray.length > 0){
					videoId = idArray[0];
				}
			} else if (attrPath.contains("v") && attrPath.contains("&")) {
				// Takes the text two characters after the first "v". For example, in
				// "/watch?v=abc&feature=x" that "v" is at 7, so the id runs from 9 to the "&" and
				// is "abc".
				int start = attrPath.indexOf("v") +2;
				int end = attrPath.indexOf("&", start);
				videoId = attrPath.substring(start, end < 0 ? attrPath.length() : end);
			}
		}
		
		Log.d(TAG, "videoId: " + videoId);
		
		List<ResolutionAndResource> resolutions = new ArrayList<ResolutionAndResource>();
		try {
			// Exceptions are only logged here, so any failure leaves the list empty and Decode
			// returns null.
			hackVideoUrl(videoId, resolutions);
		} catch (Exception e) {
			Log.d(TAG, "hackVideoUrl exception:" + e.getMessage()) ;
			e.printStackTrace();
		} 
		
		if (resolutions.size() == 0) {
			Log.d(TAG, "got null resolutions") ;
			return null;
		}
		
		ResolutionAndResource res = getVideoUrlResources(resolutions, targetResolutionId, ResolutionAndResource.FallbackType.NEXT_LOWEST_RESOLUTION);
		if (res != null){
			Log.d(TAG, "quality choose: " + ResolutionAndResource.translateNumberToVideoQuality(res.quality));
			return res.url;
		}
		
		return null;
	}
	
	/**
	 * A new decoder and finder are built on each call, so their in-memory caches do not persist,
	 * but the script file in the cache directory does, including upgrades written to it. Requires
	 * UnityPlayer.currentActivity to be set.
	 */
	private static void hackVideoUrl(String videoId, List<ResolutionAndResource> resolutions) throws Exception {
		VideoURLDecoder decoder = new VideoURLDecoder();
		LuaBackendVideoURLFinder finder = new LuaBackendVideoURLFinder();

		String cacheDir = UnityPlayer.currentActivity.getCacheDir().getAbsolutePath();
		finder.setScriptLocalFile(new File(cacheDir + File.separator + "lua_parser_cache.txt"));
		decoder.setVideoURLFinder(finder);
		
		Map<String, String> urlMap = new HashMap<String, String>();
		try {
			String audio140Url = null;
			List<VideoURL> videoUrls = decoder.decodeURLsForVideo(videoId);
			
			if (videoUrls.size()==0){
				Log.d(TAG, "decodeURLsForVideo return null") ;
			}
			
			for (VideoURL videoURL : videoUrls) {
				// resTag must be an integer string. Otherwise the NumberFormatException propagates
				// out to Decode.
				String resolution = ResolutionAndResource.translateNumberToVideoQuality(Integer.parseInt(videoURL.resTag));
				Log.d(TAG, "found url, resTag:" + videoURL.resTag + " resolution: " +resolution);
				if (ResolutionAndResource.isPreferedResolution(Integer.parseInt(videoURL.resTag))){
					urlMap.put(videoURL.resTag, videoURL.url);
					
					if (resolutions != null){
						ResolutionAndResource res = new ResolutionAndResource();
						// The TAG_A_1080P entry is not added as a resolution. Its URL is kept as
						// audio and attached below.
						if (Integer.parseInt(videoURL.resTag) == ResolutionAndResource.TAG_A_1080P){
							audio140Url = videoURL.url;
						} else {
							res.quality = Integer.parseInt(videoURL.resTag);
							res.url = videoURL.url;
							resolutions.add(res);
						} 
					}
				}
			}
			
			// attach the tag 140 audio stream to the 1080p entries
			for(ResolutionAndResource r : resolutions) {
				if(r.quality == ResolutionAndResource.get1080pTag() && audio140Url != null) {
					r.audioUrl = audio140Url;
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Qualities are keyed as strings so the available codes can be passed to
	 * getSupportedFallbackId. The first list entry whose quality matches the returned code is
	 * chosen, and the result is null when no code comes back.
	 */
	private static ResolutionAndResource getVideoUrlResources(List<ResolutionAndResource> resolutions, int preferredQuality, ResolutionAndResource.FallbackType type) {
		ResolutionAndResource res = null;
		Map<String, String> videoUrls = new HashMap<String, String>();
		for (ResolutionAndResource r : resolutions) {
			videoUrls.put(String.valueOf(r.quality), r.url);
		}
		
		//find the resolution code first, then find corresponding ResolutionAndResource object 'res'
		String resolutionCode = ResolutionAndResource.getSupportedFallbackId(preferredQuality, type, videoUrls.keySet());
		
		if (resolutionCode != null) {
			for (ResolutionAndResource r : resolutions){
				if (r.quality == Integer.parseInt(resolutionCode)) {
					res = r;
					break;
				}
			}
		}
		
		return res;
		
	}
}
