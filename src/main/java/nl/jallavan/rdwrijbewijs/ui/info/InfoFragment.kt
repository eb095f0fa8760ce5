/*
 * Builds the info screen. It inflates the layout, makes the layout's toolbar the host activity's
 * action bar, and wires two buttons to open URLs taken from string resources in an external
 * viewer. It also fills in the version text.
 */
package nl.jallavan.rdwrijbewijs.ui.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import nl.jallavan.rdwrijbewijs.R

class InfoFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching, because the fragment manager attaches the
        // returned view to the container. The cast below throws if the host is not an
        // AppCompatActivity.
        val view = inflater.inflate(R.layout.fragment_info, container, false)

        (activity as AppCompatActivity).setSupportActionBar(
            view.findViewById<Toolbar>(R.id.toolbar)
        )

        view.findViewById<Button>(R.id.button_terms_and_conditions).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.info_terms_and_conditions_url))
            )
            // ACTION_VIEW with the parsed URI lets the system pick a handler; startActivity throws
            // ActivityNotFoundException if no app can open it.
            startActivity(intent)
        }

        view.findViewById<Button>(R.id.button_security_features).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.info_security_features_url))
            )
            startActivity(intent)
        }

        // The version shown is the fixed text "2.0" formatted into the resource template.
        view.findViewById<TextView>(R.id.textView_version_info).text =
            getString(R.string.info_version_info, "2.0")

        return view
    }
}
