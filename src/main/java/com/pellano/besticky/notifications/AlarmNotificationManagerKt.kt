/*
 * Defines the intent extra key that carries the reminder day number to the receiver.
 */
package com.pellano.besticky.notifications

const val NOTIFICATION_NUMBER = "notification_number"
