/*
 * An address from the server's base, identified by idx, with either street and house or a place
 * name, plus the city, coordinates, district and detail flag. Fields are set only by the full
 * constructor or reflectively. Both constructors set TYPE_LIME, so the tag holds even when JSON
 * omits it.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * An address from the server's address base: a street with house number, or a named place
 * (placeName set). {@code hasDetail} says the place has entrances/details to ask for.
 */
public class SerializedLimeAddress extends SerializedAddress {
    private int idx;
    private String street;
    private String house;
    private String placeName;
    private String city;
    private double lat;
    private double lon;
    private int districtIdx;
    private boolean hasDetail;

    /**
     * Gson parses fields declared as this concrete type, such as ParamRespAddress.address, without
     * AddressAdapter. This constructor is then what gives them the lime tag, since those reads
     * never check the JSON's type.
     */
    public SerializedLimeAddress() {
        super(TYPE_LIME);
    }

    public SerializedLimeAddress(int idx, String street, String house, String placeName, String city,
                                 double lat, double lon, int districtIdx, boolean hasDetail) {
        super(TYPE_LIME);
        this.idx = idx;
        this.street = street;
        this.house = house;
        this.placeName = placeName;
        this.city = city;
        this.lat = lat;
        this.lon = lon;
        this.districtIdx = districtIdx;
        this.hasDetail = hasDetail;
    }

    public int getIdx() {
        return idx;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getCity() {
        return city;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getDistrictIdx() {
        return districtIdx;
    }

    public boolean isHasDetail() {
        return hasDetail;
    }
}
