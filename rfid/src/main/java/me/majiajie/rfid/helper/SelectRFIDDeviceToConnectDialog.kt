/*
 * Shows a bottom sheet for picking one of two RFID reader models and connecting to it. Tapping a
 * model's image highlights it, clears the other image's highlight and stores the choice in
 * mRFIDDevice. OK passes that choice to the ConnectRFIDDevice result contract. Only a true result
 * opens the settings screen and closes the sheet.
 */
package me.majiajie.rfid.helper

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import me.majiajie.abase.core.view.setOnSingleClickListener
import me.majiajie.rfid.R
import me.majiajie.rfid.RFIDSettingActivity
import me.majiajie.rfid.devices.ConnectRFIDDevice
import me.majiajie.rfid.devices.RFIDDevice

class SelectRFIDDeviceToConnectDialog : BottomSheetDialogFragment() {

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts. A false
     * result leaves the sheet open so another model can be tried.
     */
    private val mConnectDevice = registerForActivityResult(ConnectRFIDDevice()) { connect ->
        if (connect) {
            RFIDSettingActivity.start(requireContext())

            dismissAllowingStateLoss()
        }
    }

    /**
     * OK sends this default when no image was tapped.
     */
    var mRFIDDevice = RFIDDevice.OR2505

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = layoutInflater.inflate(R.layout.rfid_select_rfid_dialog, null)

        val imgOr2505 = view.findViewById<ImageView>(R.id.img_or2505)
        val imgOr2127 = view.findViewById<ImageView>(R.id.img_or2127)

        val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
        val btnOk = view.findViewById<TextView>(R.id.btn_ok)

        btnCancel.setOnSingleClickListener { dismissAllowingStateLoss() }

        btnOk.setOnSingleClickListener {
            mConnectDevice.launch(mRFIDDevice)
        }

        imgOr2505.setOnSingleClickListener {
            imgOr2127.background = null
            imgOr2505.setBackgroundResource(R.drawable.rfid_select_device_bg)
            mRFIDDevice = RFIDDevice.OR2505
        }

        imgOr2127.setOnSingleClickListener {
            imgOr2127.setBackgroundResource(R.drawable.rfid_select_device_bg)
            imgOr2505.background = null
            mRFIDDevice = RFIDDevice.OR2127
        }

        return super.onCreateDialog(savedInstanceState).apply {
            setContentView(view)
        }
    }
}
