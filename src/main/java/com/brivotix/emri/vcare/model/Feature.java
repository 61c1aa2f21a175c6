package com.brivotix.emri.vcare.model;

/**
 * A dashboard tile: the drawable shown and the name that picks the screen it opens.
 */
public class Feature {
    public int icon;
    public String name;

    public Feature(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
