/*
 * A Status subtype whose rows Command stores in a table named CommandStatus.
 */
package com.zalvinia.sarah.data;

public class CommandStatus extends Status {
}
