/*
 * Holds three on/off flags for the claim, town marker and road layers, all starting on; each flag
 * is read by its getter and flipped by its toggle method.
 */
package com.meltatia.elysianmaps.client;

public final class ClientToggles
{
    private boolean showClaims = true;
    private boolean showMarkers = true;
    private boolean showRoads = true;

    public boolean showClaims()
    {
        return showClaims;
    }

    public boolean showMarkers()
    {
        return showMarkers;
    }

    public boolean showRoads()
    {
        return showRoads;
    }

    public void toggleClaims()
    {
        showClaims = !showClaims;
    }

    public void toggleMarkers()
    {
        showMarkers = !showMarkers;
    }

    public void toggleRoads()
    {
        showRoads = !showRoads;
    }
}
