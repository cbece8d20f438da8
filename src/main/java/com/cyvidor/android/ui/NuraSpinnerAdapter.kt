/*
 * Adapts a list for a Spinner so that its first row is a hint. The constructor inserts the hint at
 * index 0; that row is drawn in light italic and cannot be picked, while the other rows use the
 * regular font. All rows are 14sp, and dropdown rows are fixed at 40dp tall.
 */
package com.cyvidor.android.ui

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.cyvidor.android.R

class NuraSpinnerAdapter<T> : ArrayAdapter<T> {
    val resource: Int
    val objects: MutableList<T>

    constructor(context: Context, resource: Int, objects: MutableList<T>, hint: T) : super(context, resource, objects) {
        this.resource = resource
        this.objects = objects
        // The hint goes into the same list given to super, so the caller's list grows by one and
        // each real item's position shifts up by one.
        this.objects.add(0, hint)

        notifyDataSetChanged()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = super.getDropDownView(position, convertView, parent) as TextView
        var params = row.layoutParams
        // 40dp converted to pixels for this screen, e.g. 80px at density 2.0.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, context.resources.displayMetrics).toInt()
        row.layoutParams = params
        row.textSize = 14f

        if (position == 0) {
            row.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_light), Typeface.ITALIC)
        } else {
            row.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_regular))
        }

        return row
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The closed spinner reuses the dropdown row, so the selected item matches the list style,
        // without the height change.
        val row = super.getDropDownView(position, convertView, parent) as TextView
        row.textSize = 14f

        if (position == 0) {
            row.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_light), Typeface.ITALIC)
        } else {
            row.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_regular))
        }

        return row
    }

    override fun isEnabled(position: Int): Boolean {
        // Position 0 is the hint, so it cannot be chosen in the dropdown, though the Spinner can
        // still show it as its first selection.
        return position != 0
    }
}
