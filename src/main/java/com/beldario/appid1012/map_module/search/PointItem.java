package com.beldario.appid1012.map_module.search;

/**
 * One row of the toolbar search results: a place (server id), a map category (map id) or an
 * address, with its name and coordinates. history marks rows taken from the search history. A
 * coordinate of 0 means it was not set.
 */
public class PointItem extends AddressItem {

    private String name;
    private String serverId;
    private String mapId;
    private boolean history = false;

    public PointItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
