/*
 * Event types; EXIT_RES is the one ExitGameResultEvent's Builder takes.
 */
package com.brirator.core.constant;

public enum EventType {
    EXIT_RES
}
