/*
 * Constants for database file name patterns (%s placeholders for String.format), the MQTT broker
 * host, ports and protocols, and a date-time pattern.
 */
package com.zalvinia.sarah.data;

public class Data {

	public static final String DEMO_DATABASE_NAME = "sarah_demo_%s.sqlite";
	public static final String DEMO_IMAGE_CACHE_PREFIX = "demo_2";
	public static final String TARGET_DATABASE_NAME = "sarah_%s_%s.sqlite";
	
	public static final int MQTT_PORT = 8882;
	public static final int MQTT_SSL_PORT = 8883;
	public static final String MQTT_HOST = "mq.broker.example";
	public static final String MQTT_PROTOCOL = "tcp";
	public static final String MQTT_SSL_PROTOCOL = "ssl";
	
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
	
}
