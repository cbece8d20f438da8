/*
 * Popup describing a change between two languages: update fills the title, an HTML message built
 * from the source and target language names plus a number that is 10 with hasG2 and 20 without,
 * the action button label, and a continue button that cancels the dialog.
 */
package com.cyvidor.android.screens.popup

import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.ui.NuraPopupView
import com.cyvidor.android.utils.Language
import com.cyvidor.android.utils.Languages

class LanguagePopupView: NuraPopupView() {
    override val layoutId: Int = R.layout.content_popup_language

    var fromLanguage: Language = Languages.english
    var toLanguage: Language = Languages.french
    var hasG2: Boolean = false

    override fun update() {
        // Before the popup's view exists, nothing is filled in.
        val view = view ?: return

        view.findViewById<TextView>(R.id.text_title).setText(R.string.language_popup_title)
        // Language names are resource ids, resolved to strings before being substituted into the
        // message, whose markup Html.fromHtml renders.
        view.findViewById<TextView>(R.id.text_content).text = Html.fromHtml(
            getString(
                R.string.language_popup_text,
                getString(fromLanguage.name),
                getString(toLanguage.name),
                if (hasG2) 10 else 20
            )
        )
        view.findViewById<Button>(R.id.action_button).setText(R.string.change_language)
        view.findViewById<NuraChevronButton>(R.id.continue_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                dialog.cancel()
            }
        })
    }
}
