/*
 * Sender ID, hub name and listen connection string read by the registration service; the fields
 * are public static and not final, so they can be reassigned at runtime.
 */
package com.zalvinia.sarah;

public class NotificationSettings {

	public static String SenderId = "YOUR_SENDER_ID";
	public static String HubName = "YOUR_HUB_NAME";
	public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

}
