/*
 * Shows the device stored in RFID and lets the user toggle the buzzer, set the power, disconnect
 * or go back to scanning. Values are read once in onCreate from RFID.getConnectDeviceInfo, so
 * later updates from the device are not shown while the screen is open. Each control forwards to
 * RFID, which sends the command to whichever device type is stored. Seekbar progress maps to power
 * with an offset of 5, so progress 0 means 5 dBm.
 */
package me.majiajie.rfid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.Toolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import me.majiajie.abase.core.view.setOnSingleClickListener

/**
 * 设备设置信息界面
 *
 */
class RFIDSettingActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            // No extras are passed; the screen takes all its data from RFID.
            val starter = Intent(context, RFIDSettingActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Each lazy lookup resolves on first access, which must come after setContentView in onCreate.
     */
    private val mTvType by lazy { findViewById<TextView>(R.id.tv_type) }

    private val mTvVersion by lazy { findViewById<TextView>(R.id.tv_version) }

    private val mToolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    private val mTvName by lazy { findViewById<TextView>(R.id.tv_name) }

    private val mTvAddress by lazy { findViewById<TextView>(R.id.tv_address) }

    private val mSwitchAudio by lazy { findViewById<SwitchMaterial>(R.id.switch_audio) }

    private val mSeekBarGl by lazy { findViewById<AppCompatSeekBar>(R.id.seek_bar_gl) }

    private val mTvGl by lazy { findViewById<TextView>(R.id.tv_gl) }

    private val mBtnDisconnect by lazy { findViewById<TextView>(R.id.btn_disconnect) }

    private val mBtnBack by lazy { findViewById<TextView>(R.id.btn_back) }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rfid_setting_activity)

        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // 设备信息
        val info = RFID.getConnectDeviceInfo()

        // With no stored device, info is null: these views get null text, and the version line
        // ends in "null" from string concatenation.
        mTvName.text = info?.deviceName
        mTvAddress.text = info?.deviceAddress
        mTvType.text = info?.type?.name
        mTvVersion.text = "固件版本：" + info?.version
        mSwitchAudio.isChecked = info?.enableBuzzer ?: false
        // Progress is power minus 5, so the 20 dBm default shows as progress 15, and with no
        // device, 5 dBm shows as progress 0.
        val power = info?.power ?: 5
        mSeekBarGl.progress = power - 5
        mTvGl.text = power.toString() + "dBm"

        // Attached after isChecked is set above, so the initial state sends no command.
        mSwitchAudio.setOnCheckedChangeListener { _, isChecked ->
            RFID.enableBuzzer(isChecked)
        }

        mSeekBarGl.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only updates the label while dragging; the device is not changed until release.
                mTvGl.text = (progress + 5).toString() + "dBm"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Applies the same offset of 5, so progress 15 sends 20 dBm; a null seekBar sends
                // 5.
                RFID.changePower((seekBar?.progress ?: 0) + 5)
            }
        })

        mBtnDisconnect.setOnSingleClickListener {
            // Clears the stored device before closing, so later RFID calls do nothing until a new
            // device is set.
            RFID.disconnect()
            finish()
        }

        mBtnBack.setOnSingleClickListener {
            // Restarts scanning on the stored device, then closes.
            RFID.startScan()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow acts like back, closing without scanning or disconnecting.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
