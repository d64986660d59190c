/*
 * Decides, from state kept in SharedPreferences obtained through PreferencesHelper.getPreferences,
 * when to ask the user to rate the app, and shows that prompt. checkForRating is the entry point:
 * it reads the stored flags, updates a weekly tally of counted opens, and calls showRateAppDialog
 * once three qualifying weeks are reached or a week after the user chose "later". The dialog's
 * three buttons write back the rated or later flags that later calls of checkForRating read. Each
 * getter and setter does nothing, or returns 0 or false, when the context or preferences are null,
 * and writes with commit so values are stored before the call returns.
 */
package mobi.zennotix.persgroep.tvapp.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.views.Button;
import mobi.zennotix.android.gtm.GoogleTagManager;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;

/**
 * Helper class to remember when the user has rated the app, or when he/she has asked
 * to be prompted again.
 * 
 * The alert pops up when the app has been opened at least twice a week during 3 weeks.
 * A week in which the app was opened fewer than twice resets the week counter.
 *   
 * The alert does not show up again:
 *   - After the user has chosen to rate the app or to never rate it.
 *   - Within a week after "saveCheckedLater"= true has been saved to preferences.
 *
 */
public class RateHelper extends PreferencesHelper {
	
	public static final String PREF_HAS_RATED = "prefHasRated";
	public static final String PREF_CHECKED_LATER = "prefCheckedLater";
	/**
	 * Time in milliseconds of the last "later" click, written by saveLastRated and read by
	 * getLastRated.
	 */
	public static final String PREF_LAST_ASKED = "prefLastAsked";
	/**
	 * Time in milliseconds of the last open that checkForRating counted, used for the one-hour
	 * gap.
	 */
	public static final String PREF_LAST_OPENED = "prefLastOpened";
	/**
	 * Calendar week-of-year of the last counted open; compared with the current week to detect
	 * that a new week has started.
	 */
	public static final String PREF_LAST_WEEK_CHECKED = "prefLastWeekChecked";
	/**
	 * Counted opens in the week stored under PREF_LAST_WEEK_CHECKED.
	 */
	public static final String PREF_TIMES_OPENED_THIS_WEEK = "prefTimesOpenedThisWeek";
	/**
	 * Number of weeks in which a second counted open happened; cleared when a new week starts
	 * after a week with fewer than two opens.
	 */
	public static final String PREF_WEEKS_CORRECTLY_USED = "prefWeeksCorrectlyUsed";
	
	/**
	 * One hour in milliseconds; opens within this time of the last counted open are ignored by
	 * checkForRating.
	 */
	private static final long HOUR_DURATION = 1000 * 60 * 60;
	/**
	 * 7 × 24 hours in milliseconds, 604,800,000, the wait after "later" before the dialog may show
	 * again.
	 */
	private static final long WEEK_DURATION = 1000 * 60 * 60 * 24 * 7;
	/**
	 * Number of qualifying weeks at which the dialog is shown.
	 */
	private static final int WEEKS_TO_USE = 3;
	
	private static final String LOG_TAG = RateHelper.class.getSimpleName();
	
	public static void saveLastWeekChecked(Context context, int inLastWeekChecked){
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				prefs.edit().putInt(PREF_LAST_WEEK_CHECKED, inLastWeekChecked).commit();
			}
		}
	}
	
	/**
	 * Returns 0 when nothing is stored; WEEK_OF_YEAR is never 0, so the first counted open always
	 * takes the new-week branch of checkForRating.
	 */
	public static int getLastWeekChecked(Context inContext){
		int lastWeek = 0;
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				lastWeek = prefs.getInt(PREF_LAST_WEEK_CHECKED, 0);
			}
		}
		return lastWeek;
	}
	
	/**
	 * Reads the stored count, defaulting to 0, and writes it back plus one.
	 */
	public static void incrementTimesOpenedThisWeek(Context inContext){
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				int times = prefs.getInt(PREF_TIMES_OPENED_THIS_WEEK, 0);
				times++;
				prefs.edit().putInt(PREF_TIMES_OPENED_THIS_WEEK, times).commit();
			}
		}
	}
	
	public static void resetTimesOpenedThisWeek(Context inContext){
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				prefs.edit().putInt(PREF_TIMES_OPENED_THIS_WEEK, 0).commit();
			}
		}
	}

	public static int getTimesOpenedThisWeek(Context inContext){
		int times = 0;
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				times = prefs.getInt(PREF_TIMES_OPENED_THIS_WEEK, 0);
			}
		}
		return times;
	}
	
	public static int getNumberOfWeeksOpenedTwice(Context inContext){
		int weeks = 0;
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				weeks = prefs.getInt(PREF_WEEKS_CORRECTLY_USED, 0);
			}
		}
		return weeks;
	}
	
	public static void incrementNumberOfWeeksOpenedTwice(Context inContext){
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				int times = prefs.getInt(PREF_WEEKS_CORRECTLY_USED, 0);
				times++;
				prefs.edit().putInt(PREF_WEEKS_CORRECTLY_USED, times).commit();
			}
		}
	}
	
	public static void resetNumberOfWeeksOpenedTwice(Context inContext){
		if(inContext != null){
			SharedPreferences prefs = getPreferences(inContext);
			if(prefs != null){
				prefs.edit().putInt(PREF_WEEKS_CORRECTLY_USED, 0).commit();
			}
		}
	}
	
	public static void saveCheckedLater(Context context, boolean inRateLater){
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				prefs.edit().putBoolean(PREF_CHECKED_LATER, inRateLater).commit();
			}
		}
	}
	
	public static boolean hasCheckedLater(Context context){
		boolean checkLater = false;
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				checkLater = prefs.getBoolean(PREF_CHECKED_LATER, false);
			}
		}
		return checkLater;
	}
	
	public static void saveHasRated(Context context){
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				prefs.edit().putBoolean(PREF_HAS_RATED, true).commit();
			}
		}
	}
	
	public static boolean hasRated(Context context){
		boolean rated = false;
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				rated = prefs.getBoolean(PREF_HAS_RATED, false);
			}
		}
		return rated;
	}
	
	public static long getLastOpened(Context context){
		long lastOpened = 0;
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				lastOpened = prefs.getLong(PREF_LAST_OPENED, 0);
			}
		}
		return lastOpened;
	}
	
	public static void saveLastOpened(Context context, long inDate){
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				prefs.edit().putLong(PREF_LAST_OPENED, inDate).commit();
			}
		}
	}
	
	/**
	 * Reads the PREF_LAST_ASKED value written by saveLastRated; 0 if it was never set.
	 */
	public static long getLastRated(Context context){
		long lastRated = 0;
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				lastRated = prefs.getLong(PREF_LAST_ASKED, 0);
			}
		}
		return lastRated;
	}
	
	/**
	 * Long time representation of last asked
	 * @param context context
	 * @param lastAsked time in milliseconds.
	 */
	public static void saveLastRated(Context context, long lastAsked){
		if(context != null){
			SharedPreferences prefs = getPreferences(context);
			if(prefs != null){
				prefs.edit().putLong(PREF_LAST_ASKED, lastAsked).commit();
			}
		}
	}
	
	/**
	 * Checks for rating and shows a dialog when required and possible.
	 * @param inContext
	 */
	public static void checkForRating(final Context inContext){
		// Taken once so the hour check, the saved open time and the later timestamp given to the
		// dialog all use the same instant.
		long systemTime = System.currentTimeMillis();
		if(inContext!= null){
			// Both the rate and the never buttons set this flag, so either answer stops all
			// prompting.
			if(hasRated(inContext)){
				Log.v(LOG_TAG, "already rated");
			} else if(hasCheckedLater(inContext)){
				Log.v(LOG_TAG, "checked later");
				// Example: "later" clicked at time T shows the dialog again on the first call
				// after T + 604,800,000 ms.
				if(getLastRated(inContext)+WEEK_DURATION < systemTime){
					Log.v(LOG_TAG, "checked later more than a week ago, show dialog");
					showRateAppDialog(inContext, systemTime);
				}
			} else if(getLastOpened(inContext)+HOUR_DURATION < systemTime){
				saveLastOpened(inContext, systemTime); // Mark this as the last time the user opened the app.

				Calendar calendar = new GregorianCalendar();
				// GregorianCalendar uses the device's default time zone and locale, so the week
				// number follows them.
				int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
				int lastWeek = getLastWeekChecked(inContext);
				if(currentWeek == lastWeek){
					Log.v(LOG_TAG, "increment times opened this week");
					incrementTimesOpenedThisWeek(inContext);
					int timesOpenedThisWeek = getTimesOpenedThisWeek(inContext);
					Log.v(LOG_TAG, "times opened current week: "+timesOpenedThisWeek); 
					// Only the exact second open of a week raises the tally; third and later opens
					// add nothing. Example: two opens in week 10 make the tally 1, two each in
					// weeks 11 and 12 make it 3 and the dialog shows.
					if(timesOpenedThisWeek == 2){
						Log.v(LOG_TAG, "increment weeks opened twice");
						incrementNumberOfWeeksOpenedTwice(inContext);
						// Equality, not a greater-or-equal test, so the dialog is triggered only
						// when the tally first reaches 3.
						if(getNumberOfWeeksOpenedTwice(inContext)==WEEKS_TO_USE){
							Log.v(LOG_TAG, "show dialog!");
							showRateAppDialog(inContext, systemTime);
						}
					}
				} else {
					// The stored count still belongs to the previous recorded week; fewer than two
					// opens there clears the weeks tally.
					if(getTimesOpenedThisWeek(inContext)<2){
						Log.v(LOG_TAG, "slept too long, reset trackers");
						resetNumberOfWeeksOpenedTwice(inContext);
					}
					Log.v(LOG_TAG, "new week");
					// Starts the new week: the count is reset, the week saved, and this open
					// counted as the first; incrementing before the reset would lose this open.
					resetTimesOpenedThisWeek(inContext);
					saveLastWeekChecked(inContext, currentWeek);
					incrementTimesOpenedThisWeek(inContext);
				}
			} else {
				Log.v(LOG_TAG, "already opened within the hour");
			}
		}
	}
	
	
	/**
	 * Shows the dialog asking the user to rate the app
	 * @param context
	 */
	@SuppressLint("InflateParams")
	private static void showRateAppDialog(final Context context, final long currentTime) {
		// Records an analytics screen view before the dialog is built.
		GoogleTagManager.trackScreen(context, "/rate");
		
		final Dialog dialog = new Dialog(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog_rating, null);

		ImageView star1 = (ImageView) dialogView.findViewById(R.id.imageview_rating_star_1);
		ImageView star2 = (ImageView) dialogView.findViewById(R.id.imageview_rating_star_2);
		ImageView star3 = (ImageView) dialogView.findViewById(R.id.imageview_rating_star_3);
		ImageView star4 = (ImageView) dialogView.findViewById(R.id.imageview_rating_star_4);
		ImageView star5 = (ImageView) dialogView.findViewById(R.id.imageview_rating_star_5);

        // get the color filter for the stars
        ColorFilter primaryColorFilter = SkinUtils.getColorFilter(context.getResources().getColor(R.color.primary_color));

        star1.setColorFilter(primaryColorFilter);
        star2.setColorFilter(primaryColorFilter);
        star3.setColorFilter(primaryColorFilter);
        star4.setColorFilter(primaryColorFilter);
        star5.setColorFilter(primaryColorFilter);

		Button buttonPositive = (Button) dialogView.findViewById(R.id.button_rate);
		Button buttonNegative = (Button) dialogView.findViewById(R.id.button_never);
		Button buttonNeutral = (Button) dialogView.findViewById(R.id.button_later);

		// Rate: sets the rated flag so no further prompts appear, then opens the store page.
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleTagManager.trackEvent(context, "rate", "yes", null, null);
				dialog.dismiss();

				// send to google play
				saveHasRated(context);
				goToPlayStorePage(context);
			}
		});
		// Never: sets the same flag as rating, so it also ends all prompting.
		buttonNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleTagManager.trackEvent(context, "rate", "no", null, null);
				dialog.dismiss();
				saveHasRated(context);
			}
		});
		// Later: sets the later flag and stores the dialog's time, which starts the one-week wait
		// in checkForRating.
		buttonNeutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleTagManager.trackEvent(context, "rate", "later", null, null);
				dialog.dismiss();

				saveCheckedLater(context, true);
				saveLastRated(context, currentTime);
			}
		});

		// Back presses and outside taps can't close the dialog, so one of the three buttons, each
		// of which writes state, must be chosen.
		dialog.setCancelable(false);
		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Transparent window background so only the layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(dialogView);
		dialog.show();
	}


	/**
	 * Tries the market URL resource first and, if no activity handles it, the web URL resource;
	 * both get "{package}" replaced by the app's package name. FLAG_ACTIVITY_NEW_TASK lets this
	 * start from a context that is not an Activity.
	 */
	private static void goToPlayStorePage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			String url = context.getString(R.string.url_play_store_market).replace("{package}", context.getPackageName());
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		} catch(ActivityNotFoundException anfe){
			String url = context.getString(R.string.url_play_store).replace("{package}", context.getPackageName());
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		}
	}
}
