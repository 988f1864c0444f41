/*
 * Permission slide that requests location, camera and storage access through Dexter when its
 * button is tapped. The result lands in granted, which the slide policy reads, so the user can
 * advance once all four are granted. A permanent denial instead offers a dialog that leads to the
 * app's system settings. A first blocked attempt to advance shows a toast and sets granted, so the
 * next attempt passes.
 */
package br.com.garnovio.japassou.intro

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import br.com.garnovio.japassou.R
import com.github.paolorotolo.appintro.ISlidePolicy
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.jetbrains.anko.alert

/**
 * A simple [Fragment] subclass.
 *
 */
class IntroSlide3Fragment : Fragment(), ISlidePolicy {
    /**
     * Starts false; set by the permission callback and by a blocked advance.
     */
    var granted = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_slide3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.slide3_btn)
            .setOnClickListener {
                val permissions = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // The lambda's granted shadows the field, hence this.granted.
                requestPermissions(permissions) { granted, permanent ->
                    this.granted = granted
                    if (permanent)
                        showSettingsDialog("Sem estas permissões o app não funcionará corretamente.")
                }
            }
    }

    override fun isPolicyRespected(): Boolean {
        return granted
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(
            activity,
            "Sem estas permissões o app não funcionará corretamente.",
            Toast.LENGTH_LONG
        ).show()
        // Flips the policy so the user is let through on the next attempt despite missing
        // permissions.
        granted = true
    }

    /**
     * Calls listener with (true, false) when all are granted and with (false, true) when any is
     * permanently denied; if some are only denied, listener is not called and granted keeps its
     * value.
     */
    private fun requestPermissions(permissions: List<String>, listener: (Boolean, Boolean) -> Unit) {
        Dexter.withActivity(activity).withPermissions(
            permissions
        ).withListener(
            object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        listener(true, false)
                    }
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        listener(false, true)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    // Continues the request straight away instead of showing a rationale.
                    token?.continuePermissionRequest()
                }
            }
        ).onSameThread().check()
    }

    fun showSettingsDialog(msg: String = "Permissão necessária para o correto funcionamento do aplicativo") {
        activity?.alert {
            title = "Permissão"
            message = msg
            positiveButton("Ir para as configurações") { dialog ->
                dialog.cancel()
                openSettings()
            }
            negativeButton("Cancelar") { dialog ->
                dialog.cancel()
            }
        }?.show()
    }

    /**
     * Opens this app's details page in system settings, where the user can grant permissions that
     * were permanently denied.
     */
    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity?.packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101);
    }
}
