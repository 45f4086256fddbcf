/*
 * Maps numeric stream tags to quality labels and container formats and back, and picks a supported
 * tag when the wanted one is missing. Each instance pairs one tag with a media URL and an optional
 * separate audio URL. The 1080p tag depends on the device model. Fallback search walks
 * knownResolutionTagIds, which is ordered from the 144p tag up to the 1080p tag.
 */
package com.calvalin.utils.support;

import android.os.Build;

import java.io.Serializable;
import java.util.Set;

/** ValueObject, Stores video quality and resource data
 * of a video
 */
public class ResolutionAndResource implements Serializable {
    public int quality;
    public String url = "";
    public String audioUrl = null;

    /**
     * Wraps a local media path as a TAG_720P resource with no separate audio URL, so it can be
     * handled like a remote stream.
     */
    public static ResolutionAndResource getLocalRR(String mediaPath) {
        ResolutionAndResource rr = new ResolutionAndResource();
        rr.quality = ResolutionAndResource.TAG_720P;
        rr.audioUrl = null;
        rr.url = mediaPath;
        return rr;
    }

    public static final int TAG_720P = 22;
    public static final int TAG_360P = 18;
    public static final int TAG_240P = 36;
    public static final int TAG_144P = 17;
    public static final int TAG_V_MP4_1080P = 137;
    public static final int TAG_V_WEBM_1080P = 248;
    public static final int TAG_A_1080P = 140;

    /**
     * Any tag without a case, such as TAG_A_1080P, yields null, so callers must handle a missing
     * label.
     */
    public static String translateNumberToVideoQuality(int number) {
        String ret = null;

        switch (number) {
            case TAG_144P:  // 3GP
            case 13:  // 3GP
                ret = "144p";
                break;
            case 5:  // FLV
            case TAG_240P:  // 3GP
                ret = "240p";
                break;
            case 43:  // 360p WebM
            case TAG_360P:  // 360p MP4
                ret = "360p";
                break;
            case TAG_720P: // MP4
                ret = "720p";
                break;
            case TAG_V_MP4_1080P:
            case TAG_V_WEBM_1080P: // 1080p
                ret = "1080p";
                break;
            default:
                break;
        }

        return ret;
    }


    /**
     * Only the listed model strings get the WebM tag 248; every other device gets the MP4 tag 137.
     */
    public static int get1080pTag() {
        if (Build.MODEL.equals("KFAPWA")
                || Build.MODEL.equals("KFAPWI")
                || Build.MODEL.equals("KFSOWI")
                || Build.MODEL.equals("KFTHWA")
                || Build.MODEL.equals("KFTHWI") ) {
            return ResolutionAndResource.TAG_V_WEBM_1080P;
        }
        return ResolutionAndResource.TAG_V_MP4_1080P;
    }

    public static int getTV1080pTag() {
        return ResolutionAndResource.TAG_V_MP4_1080P;
    }

    /**
     * Unlisted tags, including TAG_720P, TAG_360P, TAG_V_MP4_1080P and TAG_A_1080P, fall to the
     * default and report mp4.
     */
    public static String getVideoFormat(int number) {
        String format;
        switch(number) {
        case TAG_144P: // 3gp
        case 13: // 3gp
        case TAG_240P: // 3gp
                format = "3gp";
                break;
        case 5:  // FLV
                format = "flv";
                break;
        case TAG_V_WEBM_1080P:// WebM
        case 43:
                format = "webm";
                break;
        default:
                format = "mp4";
        }
        return format;
    }

    /**
     * A null quality throws NullPointerException at the first equals call; "1080p" resolves per
     * device through get1080pTag.
     */
    public static int translateVideoQualityToNumber(String quality) {
        // unknown quality strings fall back to 720p
        int tag = ResolutionAndResource.TAG_720P;
        if (quality.equals("1080p")) {
            tag = ResolutionAndResource.get1080pTag();
        } else if (quality.equals("720p")) {
            tag = ResolutionAndResource.TAG_720P;
        } else if (quality.equals("360p")) {
            tag = ResolutionAndResource.TAG_360P;
        } else if (quality.equals("240p")) {
            tag = ResolutionAndResource.TAG_240P;
        } else if (quality.equals("144p")) {
            tag = ResolutionAndResource.TAG_144P;
        }

        return tag;
    }

    /**
     * Only the four tags from 144p to 720p count; the 1080p tags and the numbers 5, 13 and 43 do
     * not.
     */
    public static boolean isPreferedResolution(int resTag) {
        return resTag == TAG_144P || resTag == TAG_240P || resTag == TAG_360P || resTag == TAG_720P;
    }

    /**
     * The last entry is computed once, at class load, from the device model, and fallback search
     * relies on this low-to-high order.
     */
    public static final int[] knownResolutionTagIds =
            {TAG_144P, 5, TAG_240P, TAG_360P, TAG_720P, get1080pTag()};

    /**
     * Defines different fallback strategies to be used when no
     * exact match is found.
     */
    public enum FallbackType {
        NEXT_HIGHEST_RESOLUTION,
        NEXT_LOWEST_RESOLUTION
    }

    /**
     * Returns the fallback resolution id when no exact match was found. The
     * resolution id will be based on the given FallbackType and an ordered list
     * of known resolution ids and set of supported resolutions.
     *
     * @return A resolution id
     */
    public static String getSupportedFallbackId(
            int resTagId,
            FallbackType fallBackType,
            Set<String> supportedResolutionIds) {
        // index stays -1 when resTagId is not in the list, and both branches then start from one
        // end of the array; a null fallBackType matches neither branch.
        int index = -1;

        for (int i = 0, length = knownResolutionTagIds.length; i < length; i++) {
            if (knownResolutionTagIds[i] == resTagId) {
                index = i;
                break;
            }
        }

        String resolutionTagId = null;

        // Steps toward index 0. Example: resTagId 22 (index 4) with supported {"18","36"} checks
        // "22", then finds "18" at index 3 and returns it.
        if (fallBackType == FallbackType.NEXT_HIGHEST_RESOLUTION) {
            int start = index < 0 ? knownResolutionTagIds.length - 1 : index;

            for (int i = start; i >= 0; i--) {
                resolutionTagId = Integer.toString(knownResolutionTagIds[i]);

                if (supportedResolutionIds.contains(resolutionTagId)) {
                    return resolutionTagId;
                }
            }
        } else if (fallBackType == FallbackType.NEXT_LOWEST_RESOLUTION) {
            // Steps toward the array's end. With resTagId 22 and supported {"18","36"}, it checks
            // "22" and the 1080p tag, finds neither and falls through to the set's first element
            // in its own iteration order; an empty set makes next() throw NoSuchElementException.
            int start = index < 0 ? 0 : index;

            for (int i = start, length = knownResolutionTagIds.length; i < length; i++) {
                resolutionTagId = Integer.toString(knownResolutionTagIds[i]);

                if (supportedResolutionIds.contains(resolutionTagId)) {
                    return resolutionTagId;
                }
            }
        }

        // Simply return the first found resolution tag id.

        return supportedResolutionIds.iterator().next();
    }}
