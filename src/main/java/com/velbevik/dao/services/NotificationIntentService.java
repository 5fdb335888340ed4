/*
 * Broadcast receiver that stores incoming notification intents through a DirectionsDao opened with
 * "notif" and later replays them. forwardMessage raises the has_message_nis preference flag and
 * sends action 111, which inserts the wrapped intent as a row. checkPendingMessages acts only
 * while that flag is set: it sends action 110, which rebroadcasts each row from queryAll as an
 * ordered "com.velbevik.dl" broadcast limited to this package. A row is deleted once a receiver
 * sets a non-zero result code, and the flag is cleared when no rows remain. Three fixed
 * broadcast-mode values use a different pair of extra keys, both when storing and when replaying.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velbevik.dao.DirectionsDao;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public class NotificationIntentService extends BroadcastReceiver
{
    public static void forwardMessage(Activity activity, Intent intent)
    {
        AppPreferences p = AppPreferences.getInstance(activity.getApplicationContext());
        // The flag is set before the broadcast is sent, so a checkPendingMessages call made right
        // after already sees it.
        p.setBoolean("has_message_nis", true);
        Intent i = new Intent(activity, NotificationIntentService.class);
        i.putExtra("action", 111);
        i.putExtra("BRODCAST_INFO_INTENT", intent);
        activity.sendBroadcast(i);
    }

    public static void checkPendingMessages(Activity activity)
    {
    	if (!AppPreferences.getInstance(activity.getApplicationContext()).isFlagSet("has_message_nis"))
        return;
    	Intent i = new Intent(activity, NotificationIntentService.class);
        i.putExtra("action", 110);
        activity.sendBroadcast(i);
    }
    /**
     * A single intent is reused for every replayed row, and each row overwrites its extras before
     * it is sent.
     */
    private final Intent downloadIntent;

    public NotificationIntentService()
    {
        downloadIntent = new Intent("com.velbevik.dl");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	try {
    	DirectionsDao dd;
        switch (intent.getIntExtra("action", -1)){
	        case 110:
	        dd = null;
	        Cursor c = null;
	        try{
	            dd = new DirectionsDao(context, "notif");
	            c = dd.queryAll();
	            while (c != null && c.moveToNext()) {
	            	int bundleId = c.getInt(c.getColumnIndex("ZBROADCAST_MODE"));
		            downloadIntent.putExtra("fbMode", bundleId);
		            String bundleAction = c.getString(c.getColumnIndex("ZBUNDLE"));
		            // The same three mode values checked in case 111 choose the key pair, so a row
		            // is replayed under the keys it was stored from.
		            if ((bundleId == 123124356) || 
		                    (bundleId == 1231243569) ||
		                    (bundleId == 1231435694))
		            {
		                downloadIntent.putExtra("BRODCAST_INFO_VI_INTENT", c.getString(c.getColumnIndex("ZTITLE")));
		                downloadIntent.putExtra("BRODCAST_INFO_TI_INTENT", bundleAction);
		            }
		            else
		            {
		                downloadIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", c.getString(c.getColumnIndex("ZTITLE")));
		                downloadIntent.putExtra("BRODCAST_INFO_INTENT", bundleAction);
		            }
		            final int notificationId = c.getInt(c.getColumnIndex("ZNOTIFICATION_ID"));
		            downloadIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
		
		            // Final copies for the result receiver, which runs later, after this onReceive
		            // has finished.
		            final int bundleId2 = bundleId;
		            final String bundleAction2 = bundleAction;
		            downloadIntent.setPackage(context.getPackageName());
		            // initialCode is 0, so a row stays stored unless some receiver sets a non-zero
		            // result code, which marks the row handled and deletes it.
		            context.sendOrderedBroadcast(downloadIntent, null, new BroadcastReceiver(){
						@Override
						public final void onReceive(Context context, Intent dl)
		                {
		                        int result = getResultCode();
		                        if (result != 0){
				                            AppUtils.logDebug();
				                            DirectionsDao dd = null;
				                            try {
				                                dd = new DirectionsDao(context, "notif");
				                                // Rows in the three special modes are deleted by
				                                // bundle action and id, all others by id alone.
				                                if ((bundleId2 == 123124356) || 
				                                        (bundleId2 == 1231243569) ||
				                                        (bundleId2 == 1231435694)){
				                                    dd.deleteNotification(bundleAction2, notificationId);
				                                }
				                                else{
				                                    dd.deleteNotification(notificationId);
				                                }
				                                Cursor c = dd.queryAll();
				                                // The flag is cleared only when no rows are left, so
				                                // checkPendingMessages keeps replaying while any
				                                // notification remains.
				                                if (c.getCount() == 0){ 
				                                	AppPreferences.getInstance(context).setBoolean("has_message_nis", false);
				                                }
				                                
				                            } catch (Exception e) {
				                            	AppUtils.logException(e, false);
				                            }
				                            finally
				                            {
				                            	if (dd!=null) {
													dd.close();
												}
				                            }
		                        }
		                }
		            }, null, 0, null, null);
	            }
	        } catch (Exception e){
	        } finally {
	            if (c != null) c.close();
	            if (dd != null) dd.close();
	        }
	        return;
	        case 111 :
	        DirectionsDao dao = null;
	        try{
                 dao = new DirectionsDao(context, "notif");            	 
            	// The original intent comes back from the parcelable extra. A missing id or mode
            	// reads as -1, and a -1 mode takes the else branch. A missing extra leaves _i
            	// null, and the resulting exception is logged below.
            	Intent _i = (Intent)intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            	int broadcastMode = _i.getIntExtra("fbMode", -1); 
                if ((broadcastMode == 123124356) || 
                        (broadcastMode == 1231243569) ||
                        (broadcastMode == 1231435694))
                       dao.insertNotification(_i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1), broadcastMode, _i.getStringExtra("BRODCAST_INFO_VI_INTENT"),  _i.getStringExtra("BRODCAST_INFO_TI_INTENT"));
                else
                    dao.insertNotification(_i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1), broadcastMode, _i.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),  _i.getStringExtra("BRODCAST_INFO_INTENT"));
	        } catch (Exception e) {
	        	AppUtils.logException(e, false);
			} finally
            {
            	if (dao!=null) dao.close();
            }
    	}
    	} catch (Exception e) {
    		AppUtils.logException(e, false);
		}
    }
}
