package mobi.zennotix.persgroep.tvapp.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.activities.ProgramActivity;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

/**
 * Class is initiated by GcmBroadcastReceiver to receive a GCM message
 *
 */
public class GcmIntentService extends IntentService
{
    public static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * notify() keys on the programId tag plus this id. Each program gets its own notification, and
     * a repeat for the same program replaces the earlier one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    /**
     * Default constructor
     */
    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        Log.i(TAG, "onHandleIntent " + extras);

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.i(TAG, "Message type " + messageType);

        // Messages with empty extras or an unhandled type are ignored, but they still fall through
        // to releasing the wake lock at the end.
        if(!extras.isEmpty())
        { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                // failed to send message
            }
            else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                // message was deleted by GCM
            }
            else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // Only data messages carrying "program_id" produce a notification. All data
                // messages are logged.
                String programId = extras.getString("program_id");
                if(programId != null)
                {
                    sendProgramDetailNotification(programId);
                }
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Looks up the program by id in the content provider. No row means no notification, for
     * example when the program is no longer stored.
     */
    private void sendProgramDetailNotification(String programId)
    {
        ProgramDetail programDetail = new ProgramDetail();
        programDetail.setId(programId);
        Cursor cursor = getContentResolver().query(programDetail.getContentUri(), null, null, null, null);
        try
        {
            /* Whenever we receive a message, we check if the program is still present,
            If it is, we show the push notification
             */
            if(cursor.moveToFirst())
            {
                programDetail.setValuesFromCursor(cursor);

                String title = getString(R.string.notification_title, programDetail.getTitle());
                // The broadcaster name is read straight from the row's "name" column, not from
                // ProgramDetail.
                String broadcaster = cursor.getString(cursor.getColumnIndex("name"));
                String message = getString(R.string.notification_message, programDetail.getStartTimeHourString(), broadcaster);

                Intent programIntent = new Intent(this, ProgramActivity.class);
                programIntent.putExtra(ProgramActivity.EXTRA_PROGRAM_ID, programId);
                programIntent.putExtra(ProgramActivity.EXTRA_BROADCASTER_ID, programDetail.getBroadcasterId());
                programIntent.putExtra(ProgramActivity.EXTRA_DETAIL_TYPE, ProgramActivity.DetailType.PROGRAM_BY_DATE.ordinal());
                programIntent.putExtra(ProgramActivity.EXTRA_DATE, programDetail.getAssociatedDay());

                // Request code 0 would be the same for every program. With flags 0, the system
                // would then return the existing PendingIntent with its old extras, because extras
                // don't count when matching. Hashing the id gives each program its own
                // PendingIntent. Two ids with equal hashes would still share one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, programDetail.getId().hashCode(), programIntent, 0);

                sendNotification(programId, title, message, programDetail.getDescription(), contentIntent);
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /* Put the message into a notification and post it by using default shortcut values */
    private void sendNotification(String programId, String title, String message, String description, PendingIntent intent)
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.mipmap.launcher);
        mBuilder.setContentTitle(title);

        // The expanded view shows the description. The collapsed view always shows the message.
        if(!description.isEmpty())
        {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(description));
        }

        mBuilder.setContentText(message);
        // Tapping the notification opens the program and removes the notification.
        mBuilder.setAutoCancel(true);

        if(intent != null)
        {
            mBuilder.setContentIntent(intent);
        }


        mNotificationManager.notify(programId, NOTIFICATION_ID, mBuilder.build());
    }


}
