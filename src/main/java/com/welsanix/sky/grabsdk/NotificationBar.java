/*
 * Drives a notification strip that lives in the hosting activity's layout rather than inside this
 * view: construction looks up the container, message text and dismiss text by ID from the
 * activity. showNotification fills in the text and picks a red or orange background by item type.
 * Taps on the message report the item's messageType to the registered callback. Taps on dismiss go
 * through hideNotification, which only notifies the callback and leaves the actual hiding to it.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationBar extends View {

    public interface NotificationBarCallback {
        public void notificationBarDismissClicked();
        public void notificationBarMessageClicked(String orderType);
    }

    public enum NotificationBarItemType {
        Error,
        Info
    }

    public static class NotificationBarItem {
        public String notificationMessage;
        public NotificationBarItemType notificationType;
        public String messageType;

        public NotificationBarItem(String message, NotificationBarItemType notificationType, String messageType) {
            this.notificationType = notificationType;
            this.notificationMessage = message;
            this.messageType = messageType;
        }
    }
    /**
     * Last item passed to showNotification; the message click handler reads its messageType.
     */
    private NotificationBarItem mNotificationBarItem = null;

    private NotificationBarCallback mCallback;

    RelativeLayout notificationBarContainer;
    StyledTextView notificationBarMessageTextView;
    StyledTextView notificationBarDismissTextView;

    /**
     * Despite the name, this single callback receives both dismiss and message clicks.
     */
    public void setHideCallback (NotificationBarCallback callback) {
        mCallback = callback;
    }

    public NotificationBar(Context context) {
        super(context);
        loadViews();
    }

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadViews();
    }

    public NotificationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadViews();
    }

    private void loadViews() {
        // The context must be an Activity whose layout already contains the three notification
        // views, because the cast and the lookups run during construction.
        Activity activity = (Activity) getContext();
        notificationBarContainer = (RelativeLayout) activity.findViewById(R.id.notification_bar_container);
        notificationBarMessageTextView = (StyledTextView) activity.findViewById(R.id.notification_bar_message_textview);
        notificationBarDismissTextView = (StyledTextView) activity.findViewById(R.id.notification_bar_dismiss_textview);

        notificationBarDismissTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationBar.this.hideNotification();
            }
        });

        notificationBarMessageTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NotificationBar.this.mCallback != null)
                {
                    NotificationBar.this.mCallback.notificationBarMessageClicked(NotificationBar.this.mNotificationBarItem.messageType);
                }
            }
        });
    }

    public void showNotification(NotificationBarItem item) {
        mNotificationBarItem = item;
        notificationBarMessageTextView.setText(item.notificationMessage);
        // The container background, not the text, carries the type colour.
        notificationBarContainer.setBackgroundColor(getColorForNotificationType(item));
    }

    /**
     * Changes no visibility itself. With no callback registered, a dismiss tap does nothing.
     */
    public void hideNotification() {
        if (mCallback != null) {
            mCallback.notificationBarDismissClicked();
        }
    }

    private int getColorForNotificationType(NotificationBarItem item) {
        switch (item.notificationType) {
            case Error:
                return NotificationBar.this.getResources().getColor(R.color.grab_red);
            case Info:
            // Info, and any type without its own case, falls through to orange.
            default:
                return NotificationBar.this.getResources().getColor(R.color.grab_orange);
        }
    }

    /**
     * Skips counts of zero or less and uses the singular string for a count of 1. For example,
     * {A=1, B=3, C=0} formats the singular string with A and the plural with 3 and B, skips C,
     * joins the two with ", " and wraps the result in the main format. Entries follow HashMap
     * order, so tabs have no fixed order. Only an empty map returns ""; a map of all zeros still
     * yields the main format around an empty list.
     */
    public static String getReadyOrdersNotificationText(Context context, HashMap<String, Integer> readyOrders) {
        if (readyOrders.size() == 0) {
            return "";
        }
        ArrayList<String> tabsWithOrders = new ArrayList<String>();
        for (String key : readyOrders.keySet()) {
            int count = readyOrders.get(key);
            if (count > 0) {
                tabsWithOrders.add((count == 1) ?
                        String.format(context.getString(R.string.cursus_notification_bar_order_count_singular), key) :
                        String.format(context.getString(R.string.cursus_notification_bar_order_count_plural), count, key));
            }
        }
        return String.format(context.getString(R.string.cursus_notification_bar_main_format), join(", ", tabsWithOrders));
    }

    /**
     * Puts the delimiter only between elements: [a] gives "a", [a, b] gives "a, b", and an empty
     * list gives "".
     */
    private static String join(String delimiter, List<String> strings) {
        if (strings.size() == 0) {
            return "";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(strings.get(0));
            if (strings.size() > 1) {
                for (int i = 1; i < strings.size(); i++) {
                    stringBuilder.append(delimiter).append(strings.get(i));
                }
            }
            return stringBuilder.toString();
        }
    }

}
