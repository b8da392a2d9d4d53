package lime.taxi.key.lib.ngui.utils

/**
 * A dialog button: its label and what a tap does (null: the tap only closes the dialog).
 */
class DialogBtnData(val text: String, val action: (() -> Unit)?)
