/*
 * Its address is declared as the concrete SerializedLimeAddress, so Gson fills it by reflection
 * without WebApiGson's tag dispatch; distance is meaningful only alongside a non-null address.
 */
package lime.taxi.taxiclient.webAPIv2;

/** The address nearest to a point and its distance from it (km); address null when none. */
public class ParamRespAddress {
    private SerializedLimeAddress address;
    private double distance;

    public ParamRespAddress() {
    }

    public ParamRespAddress(SerializedLimeAddress address, double distance) {
        this.address = address;
        this.distance = distance;
    }

    public SerializedLimeAddress getAddress() {
        return address;
    }

    public double getDistance() {
        return distance;
    }
}
