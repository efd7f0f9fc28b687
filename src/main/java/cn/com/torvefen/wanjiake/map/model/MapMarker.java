/*
 * Plain holder for a map marker's title, snippet, rating and distance, with no logic; each value
 * is stored and returned exactly as given.
 */
package cn.com.torvefen.wanjiake.map.model;

public class MapMarker {

    private String title;
    private float rating;
    private String snippet;
    private double distance;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }


    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }


    public String getSnippet() {

        return snippet;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getRating() {
        return rating;
    }

    public String getTitle() {

        return title;
    }
}
