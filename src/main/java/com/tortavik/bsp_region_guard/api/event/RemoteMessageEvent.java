package com.tortavik.bsp_region_guard.api.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * A region message received from another server.
 */
public class RemoteMessageEvent extends Event {

    private final String source;
    private final String kind;
    private final String dimension;
    private final String regionId;
    private final String payload;

    public RemoteMessageEvent(String source, String kind, String dimension,
            String regionId, String payload) {
        this.source = source;
        this.kind = kind;
        this.dimension = dimension;
        this.regionId = regionId;
        this.payload = payload;
    }

    /** Publishing server's id. */
    public String source() {
        return source;
    }

    /** Consumer-chosen message family. */
    public String kind() {
        return kind;
    }

    /** Target dimension id. */
    public String dimension() {
        return dimension;
    }

    /** Region that scopes the message. */
    public String regionId() {
        return regionId;
    }

    /** Consumer-defined message body. */
    public String payload() {
        return payload;
    }
}
