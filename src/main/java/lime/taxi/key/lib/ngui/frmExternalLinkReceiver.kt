/*
 * Receives http/https app links for the configured host and turns them into app state before
 * opening the main screen. A promo path stores a promo code taken from the query or from the path.
 * An order path parses start and end coordinates into addresses, hands them to settings, and
 * resets and silences the order manager. The activity sets no layout and finishes at the end of
 * onCreate.
 */
package lime.taxi.key.lib.ngui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import lime.taxi.key.id181.R
import lime.taxi.key.lib.ngui.address.Address
import lime.taxi.key.lib.ngui.address.CustomAddress

class frmExternalLinkReceiver : AbstractBaseActivity() {
	private val startLatitudeParam = "start_latitude"
	private val startLongitudeParam = "start_longitude"
	private val fromAddressParam = "from_address"
	private val endLatitudeParam = "end_latitude"
	private val endLongitudeParam = "end_longitude"
	private val toAddressParam = "to_address"

	private fun parseAddress(uri: Uri, paramName: String, paramLat: String, paramLon: String): Address {

		val address = try {
			val lat = uri.getQueryParameter(paramLat)!!.toDouble();
			val lon = uri.getQueryParameter(paramLon)!!.toDouble();
			var addressName = uri.getQueryParameter(paramName)
			if (TextUtils.isEmpty(addressName))
				addressName = this.getString(R.string.custom_address_default_name)
			CustomAddress(lat, lon, addressName, 1)
		} catch (e: Exception) {
			Address.NULL_ADDRESS
		}
		return address;
	}

	private fun handleOrderLink(uri: Uri) {
		val addressStart = parseAddress(uri, fromAddressParam, startLatitudeParam, startLongitudeParam)
		val addressEnd = parseAddress(uri, toAddressParam, endLatitudeParam, endLongitudeParam)
		// One valid end is enough, and the list still holds both entries so start and end keep
		// their positions.
		if (addressStart !== Address.NULL_ADDRESS || addressEnd !== Address.NULL_ADDRESS) {
			val addressList = arrayListOf(addressStart, addressEnd)
			// Taken first: a cold start creates the order context here, and its first order must
			// not take the link's addresses that the reset order below is meant to get.
			val orderManager = session.orderManager
			session.settings.addressListRefererCreateOrder = addressList
			// Force reset is turned on before restoreSavedOrders so the restore runs with it in
			// effect.
			orderManager.setForceReset(true)
			orderManager.restoreSavedOrders()
			orderManager.setSilent(true)
			openMainScreen()
		}
	}

	/**
	 * The taxipromo query parameter wins; otherwise the configured prefix is removed from the
	 * path. For example, path "/p/ABC" with prefix "/p/" gives "ABC". The prefix is treated as a
	 * regex.
	 */
	private fun handlePromoLink(uri: Uri) {
		var promoCode = uri.getQueryParameter("taxipromo")
		if (TextUtils.isEmpty(promoCode)) {
			val path = uri.path
			if (path != null) {
				val prefix = getString(R.string.config_app_link_path_promo)
				promoCode = path.replaceFirst(prefix.toRegex(), "")
			}
		}
		if (!TextUtils.isEmpty(promoCode)) {
			session.settings.setPromoCode(promoCode)
		}
		// The main screen opens even when no promo code was found.
		openMainScreen()
	}

	private fun openMainScreen() {
		val intent = Intent(this, frmTop::class.java)
		// NEW_TASK is set because the link may arrive from outside the app's task.
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		startActivity(intent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		var uri = intent.data
		if (uri != null) {
			// The promo and order checks are independent, so a path matching both prefixes runs
			// both handlers.
			if (((uri.scheme == "http") || (uri.scheme == "https")) && (uri.authority == getString(R.string.config_app_link_host))
				&& ((uri.path?.startsWith(getString(R.string.config_app_link_path_promo))) == true)
			) {
				handlePromoLink(uri)
			}
			if (((uri.scheme == "http") || (uri.scheme == "https")) && (uri.authority == getString(R.string.config_app_link_host))
				&& uri.path!!.startsWith(getString(R.string.config_app_link_path_order))
			) {
				handleOrderLink(uri);
			}
		}
		// finish runs whether or not a link was handled, so this screen never stays on the back
		// stack.
		finish()
	}
}
