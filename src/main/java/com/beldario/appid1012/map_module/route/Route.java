package com.beldario.appid1012.map_module.route;

/**
 * One row of the route table, as RouteActivity lists it.
 */
public class Route {
    public String name;
    public String type;
    public String id;

    public Route(String name, String type, String id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }
}
