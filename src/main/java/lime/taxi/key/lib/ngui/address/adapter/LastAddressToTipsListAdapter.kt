/*
 * Shows addresses in a RecyclerView. Each holder is an empty FrameLayout, and every bind puts a
 * fresh ListItemWidget for the address into it, with a click listener that passes that address to
 * onClick.
 */
package lime.taxi.key.lib.ngui.address.adapter

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lime.taxi.key.lib.ngui.ListItemWidget
import lime.taxi.key.lib.ngui.address.Address

/**
 * Recent addresses as tappable tips; a tap hands the address to onClick.
 */
class LastAddressToTipsListAdapter(private val onClick: (Address) -> Unit) :
        RecyclerView.Adapter<LastAddressToTipsListAdapter.Holder>() {

    class Holder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    private val items = ArrayList<Address>()

    fun setItems(addresses: List<Address>) {
        items.clear()
        /**
         * The addresses are copied, so later changes to the caller's list do not show until
         * setItems runs again.
         */
        items.addAll(addresses)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /** A list without a layout manager gets a vertical one, so the tips show. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (recyclerView.layoutManager == null)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val container = FrameLayout(parent.context)
        // Full width and wrapped height, so each tip spans the list.
        container.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(container)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val address = items[position]
        val row = ListItemWidget.create(holder.container.context, address.getDisplayAddress())
        row.setOnClickListener { onClick(address) }
        // Clearing first drops the row bound earlier, since holders are reused for other
        // positions.
        holder.container.removeAllViews()
        holder.container.addView(row)
    }

    override fun getItemCount(): Int = items.size
}
