/*
 * Fieldless bus event; posting it is the whole message.
 */
package com.brirator.core.event;

public class AppReviewEvent {
}
