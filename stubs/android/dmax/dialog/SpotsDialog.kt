// Stand-in for the spots-dialog library (not served here): a builder for a plain progress
// dialog that shows a spinner and "Loading..." while a request runs.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar

class SpotsDialog {

    class Builder {
        private var context: Context? = null
        private var theme: Int = 0

        fun setTheme(theme: Int): Builder {
            this.theme = theme
            return this
        }

        fun setContext(context: Context?): Builder {
            this.context = context
            return this
        }

        fun build(): AlertDialog {
            val context = checkNotNull(context) { "SpotsDialog.Builder needs a context" }
            // A theme of 0 makes AlertDialog.Builder use the context's default dialog theme.
            val dialog = AlertDialog.Builder(context, theme)
                    .setMessage("Loading...")
                    .setView(ProgressBar(context))
                    .create()
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }
    }
}
