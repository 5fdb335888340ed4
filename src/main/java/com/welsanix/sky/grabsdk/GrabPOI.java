/*
 * A mutable bean with setters for four fields, of which only the name and the image name can be
 * read back through this class.
 */
package com.welsanix.sky.grabsdk;

/**
 * A point of interest on the airport map that opens a store (saved by CursusData, keyed by POI id).
 */
public class GrabPOI {
    /**
     * Every field is null until its setter runs.
     */
    private String buttonLabel;
    private String imageName;
    private String name;
    private String waypointId;

    public void setButtonLabel(String buttonLabel) { this.buttonLabel = buttonLabel; }

    public String getImageName() { return imageName; }

    public void setImageName(String imageName) { this.imageName = imageName; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setWaypointId(String waypointId) { this.waypointId = waypointId; }
}
