/*
 * Holds the statistics for one time window: click totals for the short and long address, kept as
 * strings, and four breakdowns by browser, country, platform and referrer as lists of Click.
 * Jackson fills it through the setters, and a list missing from the JSON stays null rather than
 * empty.
 */
package com.garleto.googleurlshortener.model.json;

import java.util.List;

public class TimeframeData {
    private List<Click> browsers;
    private List<Click> countries;
    /**
     * Totals are strings, so callers must parse them before any arithmetic.
     */
    private String longUrlClicks;
    private List<Click> platforms;
    private List<Click> referrers;
    private String shortUrlClicks;

    public List<Click> getBrowsers() {
        return browsers;
    }

    public void setBrowsers(List<Click> browsers) {
        this.browsers = browsers;
    }

    public List<Click> getCountries() {
        return countries;
    }

    public void setCountries(List<Click> countries) {
        this.countries = countries;
    }

    public String getLongUrlClicks() {
        return longUrlClicks;
    }

    public void setLongUrlClicks(String longUrlClicks) {
        this.longUrlClicks = longUrlClicks;
    }

    public List<Click> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(List<Click> platforms) {
        this.platforms = platforms;
    }

    public List<Click> getReferrers() {
        return referrers;
    }

    public void setReferrers(List<Click> referrers) {
        this.referrers = referrers;
    }

    public String getShortUrlClicks() {
        return shortUrlClicks;
    }

    public void setShortUrlClicks(String shortUrlClicks) {
        this.shortUrlClicks = shortUrlClicks;
    }
}
