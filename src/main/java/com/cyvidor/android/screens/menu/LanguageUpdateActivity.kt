package com.cyvidor.android.screens.menu

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.utils.Language

class LanguageUpdateActivity : BaseSettingsActivity() {

    /**
     * Captured once in onCreate. Both the check mark and the same-language test compare against
     * this value.
     */
    var current: Language? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_language_update)

        val myToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.change_voice_language)

        // With no device the list never gets an adapter and stays empty.
        device?.let { device ->
            current = device.currentLanguage

            val languageAdapter = LanguageAdapter(device.availableLanguages)
            findViewById<RecyclerView>(R.id.recyclerView).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = LinearLayoutManager(this@LanguageUpdateActivity)

                // specify the adapter
                adapter = languageAdapter
            }
        }
    }

    fun languageClicked(language: Language) {
        // Picking the language already in use shows an error instead of starting an update.
        if (language == current) {
            val title = getString(R.string.error)
            val message = getString(R.string.language_same_error, getString(language.name))
            showAlert(title, message)
        } else {
            // A switch needs confirmation. Only the positive button starts
            // LanguageUpdatingActivity, and the negative button just dismisses the dialog.
            MaterialDialog.Builder(this)
                    .title(R.string.change_voice_language)
                    .content(getString(R.string.language_prompt_text))
                    .positiveText(getString(R.string.yes))
                    .onPositive { dialog, which ->
                        val intent = LanguageUpdatingActivity.newInstance(this, language)
                        startActivity(intent)
                    }
                    .negativeText(getString(R.string.no)).build().show()
        }
    }

    inner class LanguageAdapter(private val myDataset: List<Language>) :
            RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.text_language)
            val check: ImageView = itemView.findViewById(R.id.image_selected)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): LanguageAdapter.ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_language, parent, false)

            return ViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.nameView.setText(myDataset[position].nameNative)
            // Only the entry equal to current shows the check. GONE frees the space on every other
            // row.
            holder.check.visibility = when ( myDataset[position] == current ) {
                true -> View.VISIBLE
                else -> View.GONE
            }

            // The listener is rebound on each bind, so a recycled row always reports its current
            // entry.
            holder.itemView.setOnClickListener {
                languageClicked(myDataset[position])
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }

    /**
     * Any state other than CONNECTED closes the screen, including states on the way to connecting.
     */
    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        if (newState != NuraBluetoothManager.State.CONNECTED) {
            finish()
        }
    }
}
