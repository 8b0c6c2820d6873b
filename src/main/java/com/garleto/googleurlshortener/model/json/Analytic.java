/*
 * Holds one link's click statistics split into five time windows, each bound by Jackson from its
 * JSON key into a TimeframeData. Unknown keys are skipped thanks to the class annotation, and a
 * window absent from the JSON stays null, so callers must check each getter's result.
 */
package com.garleto.googleurlshortener.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Analytic {
    private TimeframeData allTime;
    private TimeframeData day;
    private TimeframeData month;
    private TimeframeData twoHours;
    private TimeframeData week;

    public TimeframeData getAllTime() {
        return allTime;
    }

    public void setAllTime(TimeframeData allTime) {
        this.allTime = allTime;
    }

    public TimeframeData getDay() {
        return day;
    }

    public void setDay(TimeframeData day) {
        this.day = day;
    }

    public TimeframeData getMonth() {
        return month;
    }

    public void setMonth(TimeframeData month) {
        this.month = month;
    }

    public TimeframeData getTwoHours() {
        return twoHours;
    }

    public void setTwoHours(TimeframeData twoHours) {
        this.twoHours = twoHours;
    }

    public TimeframeData getWeek() {
        return week;
    }

    public void setWeek(TimeframeData week) {
        this.week = week;
    }
}
