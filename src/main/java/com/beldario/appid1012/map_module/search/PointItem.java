package com.beldario.appid1012.map_module.search;

/**
 * One row of the toolbar search results: a place (server id), a map category (map id) or an
 * address, with its name and coordinates. history marks rows taken from the search history. A
 * coordinate of 0 means it was not set.
 */
public class PointItem {

    private String name;
    private String address;
    private String serverId;
    private String mapId;
    private double latitude = 0;
    private double longitude = 0;
    private boolean history = false;

    public PointItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
