/*
 * Lists the three runnable tools, each fixed to a display title, a drawable for its notification
 * and its own notification id, so the tools can show notifications side by side.
 */
package com.garmerex.util.disastertoolkit;

/**
 * The toolkit items that can run, each with its own ongoing notification.
 */
public enum Toolkit {
    /**
     * Ids must stay distinct, because posting a notification under an id that is already shown
     * replaces that notification.
     */
    ALARM("Alarm", R.drawable.ic_toolkit_alarm, 1001),
    FLASH_LIGHT("Flashlight", R.drawable.ic_toolkit_flash_light, 1002),
    STROBE("Strobe", R.drawable.ic_toolkit_strobe, 1003);

    private final String mTitle;
    private final int mNotificationIcon;
    private final int mNotificationId;

    Toolkit(String title, int notificationIcon, int notificationId) {
        mTitle = title;
        mNotificationIcon = notificationIcon;
        mNotificationId = notificationId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getNotificationIcon() {
        return mNotificationIcon;
    }

    public int getNotificationId() {
        return mNotificationId;
    }
}
