/*
 * Shows and edits the OR2127 reader's settings in a bottom sheet. onCreateDialog inflates the
 * layout, assigns the view fields and wires their listeners. onCreate observes
 * OR2127Device.deviceInfo to fill the version, buzzer switch, power and inventory area, then asks
 * the device to refresh. Save sends the edited values through OR2127Device.changeSetting and
 * closes the sheet.
 */
package me.majiajie.rfid.devices

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial

import me.majiajie.rfid.R

class OR2127SettingDialog: BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The fragment is the lifecycle owner, so updates arrive only once it is started, after
        // onCreateDialog has assigned the views.
        OR2127Device.deviceInfo.observe(this) {
            mTvVersion.text = it.version
            mSwitchSound.isChecked = it.enableBuzzer
            mTvGl.text = "${it.power}dBm"
            // The seek bar is offset by 5 dBm. For example, 30 dBm maps to progress 25. The label
            // and the save button below must use the same offset.
            mSeekBar.progress = it.power - 5
            mRadioGroup.check(
                if (it.inventoryArea == 0) {
                    R.id.radio_epc
                } else {
                    R.id.radio_epc_tid
                }
            )
        }
        
        // Requested after the observer is registered, so the reply updates this dialog.
        OR2127Device.refreshSettingInfo()
        
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        
        val rootView = layoutInflater.inflate(R.layout.rfid_dialog_or2127, null)
        dialog.setContentView(rootView)
    
        mTvVersion = rootView.findViewById(R.id.tv_version)
        mSwitchSound = rootView.findViewById(R.id.switch_sound)
        mSeekBar = rootView.findViewById(R.id.seek_bar)
        mTvGl = rootView.findViewById(R.id.tv_gl)
        mRadioGroup = rootView.findViewById(R.id.radio_group)
        mBtnSave = rootView.findViewById(R.id.btn_save)
        
        // Must run after the fields above are assigned, because the listeners it sets read them.
        initEvent()
        
        return dialog
    }
    
    
    private fun initEvent() {
        mSeekBar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so progress set by the observer also rewrites this label.
                // For example, progress 25 shows "30dBm".
                mTvGl.text = "${progress + 5}dBm"
            }
    
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
    
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
    
        })
        
        mBtnSave.setOnClickListener {
            OR2127Device.changeSetting(
                power = mSeekBar.progress + 5,
                buzzerState = mSwitchSound.isChecked,
                inventoryArea = if (mRadioGroup.checkedRadioButtonId == R.id.radio_epc) 0 else 1
            )
            dismiss()
        }
        
    }
    
    /**
     * These lateinit view fields are set only in onCreateDialog; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mTvVersion: TextView
    
    private lateinit var mSwitchSound: SwitchMaterial
    
    private lateinit var mSeekBar: AppCompatSeekBar
    
    private lateinit var mTvGl: TextView
    
    private lateinit var mRadioGroup:RadioGroup
    
    private lateinit var mBtnSave:View
}
