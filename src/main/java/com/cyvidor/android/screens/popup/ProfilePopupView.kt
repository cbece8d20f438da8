/*
 * Shows a dialog that lists the non-null entries of profiles in a RecyclerView, each row with a
 * name, a picture read from "<index>.png" in the activity's files directory and a check mark on
 * the selected index. Assigning profiles rebuilds numberedProfiles, which keeps each profile's
 * position in the original list. onCreateView hands that list to the adapter once, so profiles and
 * selected should be set before the dialog is shown. A row tap dismisses the dialog and reports
 * the original index to profilePressed. The action button cancels the dialog and calls
 * createPressed.
 */
package com.cyvidor.android.screens.popup

import android.app.DialogFragment
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.cyvidor.android.R
import com.cyvidor.android.types.ProfileData

import java.io.File

class ProfilePopupView : DialogFragment() {
    private var numberedProfiles = listOf<Pair<Int, ProfileData>>()
    var profiles: List<ProfileData?> = ArrayList()
        set(value) {
            field = value
            // Null entries are dropped but indices are not shifted: [A, null, B] becomes [(0, A),
            // (2, B)], so B keeps index 2 for its picture file, its check mark and its callback.
            numberedProfiles = value.mapIndexedNotNull { profileID, item -> item?.let { Pair(profileID, it) } }
        }
    var selected: Int? = null
    var createPressed: () -> Unit = { }
    var profilePressed: (profileID: Int) -> Unit = { }

    inner class ProfileAdapter(private val myDataset: List<Pair<Int, ProfileData>>) :
            RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.textName)
            val profileView: ImageView = itemView.findViewById(R.id.imageProfile)
            val check: ImageView = itemView.findViewById(R.id.imageCheck)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_profile, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.nameView.text = myDataset[position].second.name
            // The file name uses the original index, not the row position: B in the example above
            // shows in row 1 but reads "2.png".
            val imgPath = File(activity.filesDir, "${myDataset[position].first}.png").path
            val bitmap = BitmapFactory.decodeFile(imgPath)
            // decodeFile returns null when the file is absent or unreadable. The layout's image is
            // then shown, not a recycled row's last picture.
            if (bitmap != null)
                holder.profileView.setImageDrawable(BitmapDrawable(activity.resources, bitmap))
            else
                holder.profileView.setImageResource(R.drawable.power_on)
            // selected is compared with the original index, so selected = 2 checks B's row.
            holder.check.visibility = if (selected != null && myDataset[position].first == selected) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // The dialog is closed before the callback runs, so the callback may open other
                // screens without this list still on top.
                dialog.dismiss()
                profilePressed(myDataset[position].first)
            }
        }

        override fun getItemCount() = myDataset.size
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_popup_profile, container)

        view.findViewById<ImageButton>(R.id.dismiss_button).setOnClickListener {
            dialog.cancel()
        }
        view.findViewById<Button>(R.id.action_button).setOnClickListener {
            dialog.cancel()
            createPressed()
        }

        // The adapter receives the list as it stands now, and an open dialog does not see later
        // assignments to profiles.
        val viewAdapter = ProfileAdapter(numberedProfiles)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The window's width is set here and not in onCreateView, so that the dialog spans the
        // full screen width.
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = layoutParams
    }

}
