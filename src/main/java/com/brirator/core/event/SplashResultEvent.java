/*
 * Fieldless event; its Builder just makes a new instance.
 */
package com.brirator.core.event;

public class SplashResultEvent {

    public static class Builder {
        public SplashResultEvent build() {
            return new SplashResultEvent();
        }
    }
}
