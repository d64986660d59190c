/*
 * Loader ids 0 to 6, each different, so loaders started through the same LoaderManager do not
 * replace one another's data.
 */
package mobi.zennotix.persgroep.tvapp.constants;

public class LoaderIds {
    public static final int ALL_BROADCASTERS_ID = 0;
    public static final int BROADCASTER_ID = 1;
    public static final int BROADCAST_BY_DAY_ID = 2;
    public static final int NOW_TV_ID = 3;
    public static final int ALL_THEMES_ID = 4;
    public static final int PROGRAM_DETAIL = 5;
    public static final int THEME_PROGRAMS = 6;
}
