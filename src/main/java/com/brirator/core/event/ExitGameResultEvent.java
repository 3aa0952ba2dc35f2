/*
 * Answer to an exit request, made only through its Builder. The event type is fixed when the
 * builder is created, and exit stays false unless isExit(true) comes before build.
 */
package com.brirator.core.event;

import com.brirator.core.constant.EventType;

public class ExitGameResultEvent {

    private final EventType eventType;
    private final boolean exit;

    private ExitGameResultEvent(EventType eventType, boolean exit) {
        this.eventType = eventType;
        this.exit = exit;
    }

    public EventType getEventType() {
        return eventType;
    }

    public boolean isExit() {
        return exit;
    }

    public static class Builder {
        private final EventType eventType;
        private boolean exit;

        public Builder(EventType eventType) {
            this.eventType = eventType;
        }

        /**
         * Sets the flag despite its getter-like name, and returns the builder for chaining.
         */
        public Builder isExit(boolean exit) {
            this.exit = exit;
            return this;
        }

        public ExitGameResultEvent build() {
            return new ExitGameResultEvent(eventType, exit);
        }
    }
}
