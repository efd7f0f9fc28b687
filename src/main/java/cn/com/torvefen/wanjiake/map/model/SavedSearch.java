/*
 * Plain holder for one saved property search: its preferences key, type, price range as strings,
 * bed and bath counts, save time, and a date range split into year, month and day ints.
 * SavedSearchStore fills every field from stored JSON and orders searches by saveTime.
 */
package cn.com.torvefen.wanjiake.map.model;

public class SavedSearch {
    private String type;
    private String key;
    private String priceMin;

    public int getMinDay() {
        return minDay;
    }

    public void setMinDay(int minDay) {
        this.minDay = minDay;
    }

    private String priceMax;
    private int bedrooms;
    private int bathrooms;
    /**
     * saveTime is a boxed Long that stays null until set, so comparing or unboxing it on a search
     * built outside SavedSearchStore throws NullPointerException.
     */
    private Long saveTime;
    private int maxMonth;

    public void setSaveTime(Long saveTime) {
        this.saveTime = saveTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMaxYear() {
        return maxYear;
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMaxMonth() {
        return maxMonth;
    }

    public void setMaxMonth(int maxMonth) {
        this.maxMonth = maxMonth;
    }

    public void setPriceMin(String priceMin) {
        this.priceMin = priceMin;
    }

    public int getMaxDay() {
        return maxDay;
    }

    public void setMaxDay(int maxDay) {
        this.maxDay = maxDay;
    }

    public void setPriceMax(String priceMax) {
        this.priceMax = priceMax;
    }

    /**
     * Unset defaults differ by field: minYear and maxYear start at -1, minMonth and minDay at 1,
     * and maxDay and maxMonth at 0. SavedSearchStore overwrites all six from JSON.
     */
    private int maxDay;
    private int maxYear=-1;
    private int minYear=-1;
    private int minMonth=1;
    private int minDay=1;

    public int getMinYear() {
        return minYear;
    }

    public void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    public int getMinMonth() {
        return minMonth;
    }

    public void setMinMonth(int minMonth) {
        this.minMonth = minMonth;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public void setBathrooms(int bathrooms) {
        this.bathrooms = bathrooms;
    }

    public String getPriceMin() {
        return priceMin;
    }

    public String getPriceMax() {
        return priceMax;
    }

    public int getBedrooms() {
        return bedrooms;
    }

    public int getBathrooms() {
        return bathrooms;
    }

    public Long getSaveTime() {
        return saveTime;
    }
}
