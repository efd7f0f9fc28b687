/*
 * Plain data holder for one property listing, built by FavoriteStore and ListingHistoryStore from
 * stored JSON. The source text is kept in json next to the parsed address, photo URL, price, room
 * counts, interior size and coordinates. Fields other than json are package-private, so other code
 * in the model package can read them directly.
 */
package cn.com.torvefen.wanjiake.map.model;

public class Listing {
    String address;
    String photo;
    String mlsNumber;
    private String json;
    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
    /**
     * Coordinates are float, so the double values read from JSON are narrowed when set and lose
     * precision past about seven significant digits.
     */
    float latitude;
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getInteriorSize() {
        return interiorSize;
    }

    public void setInteriorSize(String interiorSize) {
        this.interiorSize = interiorSize;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getBedrooms() {
        return bedrooms;
    }

    public void setBedrooms(String bedrooms) {
        this.bedrooms = bedrooms;
    }

    public String getBathrooms() {
        return bathrooms;
    }

    public void setBathrooms(String bathrooms) {
        this.bathrooms = bathrooms;
    }

    String bedrooms;
    String bathrooms;
    String interiorSize;

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * favorite defaults to false; the stores set it from whether the listing's info_id is a key in
     * the favourites preferences.
     */
    boolean favorite=false;
    public boolean isFavorite() {
        return favorite;
    }

    public String getPrice() {
        return price;
    }

    String price;

    public void setMlsNumber(String mlsNumber) {
        this.mlsNumber = mlsNumber;
    }

    public String getMlsNumber() {
        return mlsNumber;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    float longitude;

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public String getInfoId() {
        return infoId;
    }

    String infoId;
}
