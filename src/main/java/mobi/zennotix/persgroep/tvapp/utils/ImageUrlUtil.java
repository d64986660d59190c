package mobi.zennotix.persgroep.tvapp.utils;

import mobi.zennotix.android.common.utils.Log;

/**
 * Tool class to build image URLs in the desired format.
 */

public class ImageUrlUtil {

    /**
     * Requires an http prefix, with the text after /rest/images/ containing no slash. A trailing
     * slash fails the match; a query string without slashes still matches.
     */
    private static final String DP_IMAGE_URL_PATTERN = "^http.*/rest/images/[^/]+$";
    private static final String LOG_TAG = ImageUrlUtil.class.getSimpleName();

    @Deprecated
    public enum ImageType {
        PROGRAM_THUMBNAIL,
        PROGRAM_TEASER,
        BROADCASTER
    }

    /**
     * Preset names are sent verbatim as the preset query value.
     */
    public enum ImagePreset {

        SMALL_CROPPED("small-crop"),
        MEDIUM_CROPPED("medium-crop"),
        BANNER_CROPPED("banner-crop"),
        SMALL_BOXED("small-boxed"),
        MEDIUM_BOXED("medium-boxed"),
        BANNER_BOXED("banner-boxed");

        private final String presetName;

        ImagePreset(String pPresetName) {
            presetName = pPresetName;
        }

        public String getPresetName() {
            return presetName;
        }
    }

    /**
     * Builds the image URL with the given preset appended.
     *
     * @param pSourceImageUrl The original image URL to alter
     * @param pPreset The preset to request the image in
     * @return The image URL which should be passed to Picasso or a similar library
     */
    public static String createImageUrl(final String pSourceImageUrl, final ImagePreset pPreset) {
        String targetImageUrlString;

        // Null input returns null. The preset is only read for matching URLs. Example: a URL
        // ending in /rest/images/abc with SMALL_CROPPED becomes
        // .../rest/images/abc?preset=small-crop.
        if (pSourceImageUrl == null) {
            Log.e(LOG_TAG, "NULL was passed to createImageUrl()");
            targetImageUrlString = null;
        } else {
            StringBuilder targetImageUrl = new StringBuilder(pSourceImageUrl);

            // Only URLs in the "de Persgroep" image format get the preset parameter appended
            if (pSourceImageUrl.matches(DP_IMAGE_URL_PATTERN)) {
                Log.v(LOG_TAG, "Given image (" + pSourceImageUrl + ") matches a De Persgroep image format");
                targetImageUrl.append(pSourceImageUrl.contains("?") ? "&preset=" : "?preset=").append(pPreset.getPresetName());
            } else {
                // Other images are returned unchanged, only an error is logged
                Log.e(LOG_TAG, "Given image (" + pSourceImageUrl + ") DOES NOT match a De Persgroep image format");
            }

            // Merge stringbuilder into one string
            targetImageUrlString = targetImageUrl.toString();
            Log.v(LOG_TAG, "Image URL: " + targetImageUrl);
        }
        return targetImageUrlString;
    }
}
