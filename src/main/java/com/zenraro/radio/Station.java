package com.zenraro.radio;

/**
 * One entry of the station list, read by Gson. kind 0 is a station, 1 a promoted app (link holds
 * its package name) and 2 a recording; origin holds the genre.
 */
public class Station {
    public String name = "";
    public String link = "";
    public String logo = "";
    public String origin = "";
    public int kind;
    public int favourite;

    public String genre() {
        return origin == null || origin.trim().isEmpty() ? "OTHER RADIO" : origin.trim();
    }
}
