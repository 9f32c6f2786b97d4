/*
 * Fixed endpoints: a paged URL lookup service and the component update source.
 */
package com.quadarix.middleware;

public class Config{
    public static final String CLOUND_API_URL = "http://api.example/getUrl?page=";
    public static final String LUA_UPDATE_URL = "http://update.example/upgrade/Service/component?ver=030";
}
