/*
 * Shows an about dialog without a title bar, appends the installed version name to the version
 * label, and opens one of two links when its label is tapped. The fragment is itself the click
 * listener: onClick routes by view id to goToUrl, which takes the URL string from resources.
 */
package com.fenrenex.doaa.ramadan.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenrenex.doaa.ramadan.R

class AboutFragment : DialogFragment(), View.OnClickListener {

    private lateinit var facebookTV: TextView
    private lateinit var websiteTV: TextView
    private lateinit var versionTV: TextView

    /**
     * Looks up this app's own package. If the lookup throws NameNotFoundException it returns "",
     * and the label then ends in a bare space. It needs the fragment to be attached, since
     * activity!! throws otherwise.
     */
    private val appVersionName: String
        get() {
            var versionName = ""

            try {
                versionName = activity!!.packageManager.getPackageInfo(
                    activity!!.packageName, 0
                ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = ""
            }

            return versionName
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // This must run before the dialog's content is set, because requestFeature throws after
        // that point. dialog is null when the fragment is embedded rather than shown as a dialog,
        // and !! then throws.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.fragment_about, container, false)

        facebookTV = view.findViewById(R.id.fenrenexFacebook)
        websiteTV = view.findViewById(R.id.fenrenexWebsite)
        versionTV = view.findViewById(R.id.aboutVersion)

        facebookTV.setOnClickListener(this)
        websiteTV.setOnClickListener(this)

        // The label keeps its layout text, so "Version" and "1.2" give "Version 1.2". Each new
        // view is freshly inflated, so the version is never appended twice.
        versionTV.text = versionTV.text.toString() + " " + appVersionName

        return view
    }

    /**
     * Clicks on any other id do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fenrenexFacebook -> {
                goToUrl(resources.getString(R.string.face_url))
            }
            R.id.fenrenexWebsite -> {
                goToUrl(resources.getString(R.string.web_url))
            }
        }
    }

    private fun goToUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // The chooser asks which app should open the link each time, instead of using a default
        // handler.
        startActivity(Intent.createChooser(intent, getString(R.string.chooser_title)))
    }
}
