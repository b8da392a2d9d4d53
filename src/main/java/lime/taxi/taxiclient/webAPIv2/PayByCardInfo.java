package lime.taxi.taxiclient.webAPIv2;

/** Present in the config when the district accepts card payment. */
public class PayByCardInfo {
}
