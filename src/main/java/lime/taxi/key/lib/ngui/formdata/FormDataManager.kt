/*
 * Maps a form id sent by the server to the pair of string resources shown for that form.
 * formulationsOf is the only lookup. Only FORM_CHECK_TRIP (1) has an entry, so any other id, or
 * null, gives null.
 */
package lime.taxi.key.lib.ngui.formdata

import lime.taxi.key.id181.R

/**
 * The texts of the forms the server may ask the client to fill for an order (EstimCostInfo.formId).
 */
object FormDataManager {
    /** The check-trip form: the client confirms the trip details. */
    const val FORM_CHECK_TRIP = 1

    class Formulations(private val title: Int, private val booked: Int) {
        /** Title of the form step. */
        fun titleRes(): Int = title

        /** Text of a booked pre-order with this form. */
        fun bookedRes(): Int = booked
    }

    private val forms = mapOf(
        FORM_CHECK_TRIP to Formulations(R.string.formdata_checktrip_title, R.string.formdata_checktrip_booked)
    )

    /** Null unless the form id is known. */
    @JvmStatic
    fun formulationsOf(formId: Int?): Formulations? = formId?.let { forms[it] }
}
