/*
 * Named rule with an on/off flag, an image, a target device uuid and a set of trigger sensor
 * uuids.
 */
package com.melmelio.core.model;

import java.util.HashSet;
import java.util.Set;

public class Rule {
    public String id;
    public String name;
    public boolean active;
    public String imageUri;
    public String deviceUUID;
    public Set<String> triggerSensorSet;

    public Rule(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
        // A set, so adding the same sensor uuid twice keeps one entry.
        triggerSensorSet = new HashSet<>();
    }

    public void addTrigger(String sensorUuid) {
        // Triggers are only ever added here; nothing in this class removes one.
        triggerSensorSet.add(sensorUuid);
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getId() {
        return id;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns just the name, or null when no name was given.
        return name;
    }
}
