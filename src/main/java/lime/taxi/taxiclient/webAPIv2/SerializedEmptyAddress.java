/*
 * A tag-only address meaning none; WebApiGson recreates it without reading any other field.
 */
package lime.taxi.taxiclient.webAPIv2;

/** No address (for example, an order without destination). */
public class SerializedEmptyAddress extends SerializedAddress {
    public SerializedEmptyAddress() {
        super(TYPE_EMPTY);
    }
}
