/*
 * Bottom sheet dialog whose content is the rfid_dialog_or2505 layout. onCreateDialog inflates that
 * layout without a parent and sets it on the dialog that the superclass creates.
 */
package me.majiajie.rfid.devices

import android.app.Dialog
import android.os.Bundle
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import me.majiajie.rfid.R

class OR2505SettingDialog: BottomSheetDialogFragment() {
    
     override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        
        val rootView = layoutInflater.inflate(R.layout.rfid_dialog_or2505, null)
        dialog.setContentView(rootView)
    
        return dialog
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }
    
    
}
