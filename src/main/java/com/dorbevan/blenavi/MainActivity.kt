/*
 * Drives a settings screen for a Bluetooth HUD. It starts BleNaviService once location permission
 * is held, offers to turn Bluetooth on, and keeps the brightness, speed-correction and
 * display-mode controls in step with the connection. The screen merges state from three sources:
 * BleHudManager.instance, which holds the connection flag and sends commands; PrefProvider, which
 * holds the last chosen values and is read on every resume and on each connect callback; and
 * HudDevice events posted on EventBus, which overwrite the controls with what the device reports.
 * Each user change is sent to the device, saved to preferences and then drawn. Controls are greyed
 * and inert while disconnected, and minimalist mode also locks the oil and water-temperature
 * switches.
 */
package com.dorbevan.blenavi

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.blankj.utilcode.util.ToastUtils
import com.dorbevan.blenavi.hud.BleHudConfig
import com.dorbevan.blenavi.hud.BleHudManager
import com.dorbevan.blenavi.hud.BleHudStatusListener
import com.dorbevan.blenavi.hud.HudDevice
import com.dorbevan.blenavi.ui.AlertDialog
import com.dorbevan.blenavi.utils.StatusBarUtils
import com.dorbevan.blenavi.utils.convertToDeviceSpeed

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One instance serves as the HUD status listener, the touch listener for three switches and the
 * click listener for five buttons, so each callback tells views apart by id.
 */
class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnClickListener, BleHudStatusListener {
    val TAG = "MainActivity"
    /**
     * Brightness levels. The same int is sent to setLight, stored by setBleHudLight and compared
     * in setLightView, so the three values must stay distinct.
     */
    private val NORMAL = 0
    private val BRIGHT = 1
    private val SOFT = 2
    /**
     * Request code for the location prompt; onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    private val ASK_ACCESS_FINE_LOCATION = 0x01

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        updateStatusBarColor()

        supportActionBar?.hide()
        // Registered here and unregistered in onDestroy, so HudDevice events keep arriving for as
        // long as the activity exists, even while it is in the background.
        EventBus.getDefault().register(this)

        // When permission is already held, or the platform predates runtime permissions, this
        // starts the service at once; otherwise the start waits for onRequestPermissionsResult.
        doCheckPermission()
        checkBleEnable()

        BleHudManager.instance.addBluetoothHudListener(this)
    }

    /**
     * Rebuilds every control from the manager's current connection flag and the stored
     * preferences. onResume calls it each time, so changes made while the screen was hidden show
     * up. It must run before any speed button is clicked, because onClick reads the current value
     * back from tvSpeed.
     */
    private fun initView() {
        val connectState = BleHudManager.instance.connectStatus
        val lightPref = PrefProvider.getBleHudLight(this)
        val speedPref = PrefProvider.getBleHudSpeed(this)
        setLightView(connectState, lightPref)
        setSpeedView(connectState, speedPref)
        bleHudState(connectState)
        setControllersState(connectState)
        initSwitch(connectState)

        rgLightSoft.setOnClickListener(this)
        rgLightNormal.setOnClickListener(this)
        rgLightBright.setOnClickListener(this)
        speedReduce.setOnClickListener(this)
        speedAdd.setOnClickListener(this)
    }

    private fun checkBleEnable() {
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        val enable = defaultAdapter.isEnabled
        // Only a disabled adapter triggers the prompt. Cancel does nothing; OK asks the adapter to
        // turn on, and the connection callbacks report what follows.
        if (!enable) {
            val myDialog = AlertDialog(this).builder()
            myDialog.setGone().setMsg(resources.getString(R.string.ble_hud_ask_enable))
                    .setNegativeButton(resources.getString(R.string.ble_hud_dialog_cancel),
                            View.OnClickListener { })
                    .setPositiveButton(resources.getString(R.string.ble_hud_dialog_ok),
                            View.OnClickListener { v -> BluetoothAdapter.getDefaultAdapter().enable() }).show()
        }
    }

    /**
     * Restores the four switches from preferences. state is the connection flag and affects only
     * the tint applied at the end.
     */
    private fun initSwitch(state: Boolean) {
        val isShowWaterTempPref = PrefProvider.isShowWaterTemp(this)
        val isShowInstantOilPref = PrefProvider.isShowInstantOil(this)
        val minimalistStylePref = PrefProvider.getMinimalistStyle(this)
        val autoStart = PrefProvider.getAutoStart(this)

        // These three switches react to touches rather than to checked changes. Programmatic
        // isChecked assignments, here and in onEventMainThread, therefore send no commands to the
        // device. The auto-start switch uses a checked-change listener and only writes
        // preferences.
        switchInstantOil.setOnTouchListener(this)
        switchWaterTemp.setOnTouchListener(this)
        switchMinimalist.setOnTouchListener(this)
        switchAutoStart.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefProvider.setAutoStart(this, isChecked)
        }
        // The listener is already attached. If this assignment changes the switch, the listener
        // fires and saves the same stored value back.
        switchAutoStart.isChecked = autoStart
        switchInstantOil.isChecked = isShowInstantOilPref
        switchWaterTemp.isChecked = isShowWaterTempPref
        switchMinimalist.isChecked = minimalistStylePref
        val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb)
        val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker)
        switchMinimalist.trackTintList = colorStateListTracker
        switchMinimalist.thumbTintList = colorStateListThumb
        // Minimalist mode locks the oil and water switches whatever the connection;
        // setControllersState leaves them alone while this preference holds.
        if (minimalistStylePref) {
            switchInstantOil.isEnabled = false
            switchWaterTemp.isEnabled = false
        }
        resetSwitchColorTint(state)
    }

    /**
     * Search events need no change on this screen, so this callback and onSearchError are empty.
     */
    override fun onSearchStopped() {

    }

    override fun onSearchError(errorCode: Int) {

    }

    /**
     * Redraws the connection banner, brightness and speed controls as active, using stored
     * preferences. A later HudDevice event may replace these with values the device reports.
     */
    override fun onConnectSuccess(config: BleHudConfig) {
        bleHudState(true)
        val lightPref = PrefProvider.getBleHudLight(this)
        setLightView(true, lightPref)
        val speedPref = PrefProvider.getBleHudSpeed(this)
        setSpeedView(true, speedPref)
        setControllersState(true)
    }

    /**
     * Same redraw as onConnectSuccess, but with every control shown inactive; the stored values
     * stay visible in grey.
     */
    override fun onConnectError(errorCode: Int) {
        bleHudState(false)
        val lightPref = PrefProvider.getBleHudLight(this)
        setLightView(false, lightPref)
        val speedPref = PrefProvider.getBleHudSpeed(this)
        setSpeedView(false, speedPref)
        setControllersState(false)
    }

    /**
     * Runs on the main thread for each posted HudDevice, so views can be touched directly. It
     * assumes a connection, passing true, and copies device values over the controls without
     * writing preferences. getOdb() == 2 is read as minimalist mode, matching setObdModel(2) in
     * onTouch, and the two display flags use 1 for on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(hudDevice: HudDevice?) {
        if (hudDevice != null) {
            Log.e(TAG, "onEventMainThread HudDevice:" + hudDevice)
            val light = hudDevice.getLight()
            val correctSpeed = hudDevice.getShowSpeed()
            setSpeedView(true, correctSpeed)
            setLightView(true, light)
            switchMinimalist.isChecked = hudDevice.getOdb() == 2
            switchInstantOil.isChecked = hudDevice.getIsShowInstantOil() == 1
            switchWaterTemp.isChecked = hudDevice.getIsShowWaterTemp() == 1
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks the device for its version. initView then redraws from the cached connection flag
        // without waiting for any reply.
        BleHudManager.instance.pullDevVersion()
        initView()
    }

    /**
     * Replaces the switches' own toggling. The switch is flipped on ACTION_DOWN, and true is
     * returned for every event, so the move and release are consumed and SwitchCompat never
     * toggles a second time. Android calls touch listeners only on enabled views, so disabled
     * switches ignore touches. Each branch saves the new value, sends it to the device, updates
     * the switch and shows a toast.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    when (v?.getId()) {
                        R.id.switchWaterTemp -> {
                            val isCheck = (v as SwitchCompat).isChecked()
                            PrefProvider.setWaterTemp(this, !isCheck)
                            BleHudManager.instance.setWaterTemp(!isCheck)
                            v.isChecked = !isCheck
                            ToastUtils.showLong("设置成功")
                        }
                        R.id.switchInstantOil -> {
                            val isCheck = (v as SwitchCompat).isChecked()
                            PrefProvider.setInstantOil(this, !isCheck)
                            BleHudManager.instance.setInstantOil(!isCheck)
                            v.isChecked = !isCheck
                            ToastUtils.showLong("设置成功")
                        }
                        R.id.switchMinimalist -> {
                            // Turning minimalist on sends display model 2 and turning it off sends
                            // 0. setSwitchState then locks or unlocks the oil and water switches
                            // but leaves their checked state as it was.
                            val isCheck = (v as SwitchCompat).isChecked()
                            if (!isCheck) {
                                PrefProvider.setMinimalistStyle(this, true)
                                BleHudManager.instance.setObdModel(2)
                            } else {
                                PrefProvider.setMinimalistStyle(this, false)
                                BleHudManager.instance.setObdModel(0)
                            }
                            setSwitchState(!isCheck)
                            v.isChecked = !isCheck
                            ToastUtils.showLong("设置成功")
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Every branch does nothing while disconnected. Brightness buttons send, store and redraw a
     * level; the speed buttons step the correction by 2 within -8..4.
     */
    override fun onClick(view: View?) {
        when (view?.getId()) {
            R.id.rgLightBright -> {
                val connectState = BleHudManager.instance.connectStatus
                if (connectState) {
                    BleHudManager.instance.setLight(BRIGHT)
                    PrefProvider.setBleHudLight(this, BRIGHT)
                    setLightView(true, BRIGHT)
                    ToastUtils.showLong("设置成功")
                }
            }

            R.id.rgLightNormal -> {
                val connectState = BleHudManager.instance.connectStatus
                if (connectState) {
                    BleHudManager.instance.setLight(NORMAL)
                    PrefProvider.setBleHudLight(this, NORMAL)
                    setLightView(true, NORMAL)
                    ToastUtils.showLong("设置成功")
                }
            }

            R.id.rgLightSoft -> {
                val connectState = BleHudManager.instance.connectStatus
                if (connectState) {
                    BleHudManager.instance.setLight(SOFT)
                    PrefProvider.setBleHudLight(this, SOFT)
                    setLightView(true, SOFT)
                    ToastUtils.showLong("设置成功")
                }
            }

            R.id.speedAdd -> {
                val connectState = BleHudManager.instance.connectStatus
                if (connectState) {
                    // The current value is read back from the label, which setSpeedView writes as
                    // the number followed by '%': dropping the last character of '2%' leaves 2. A
                    // label in any other form makes parseInt throw.
                    val speedStr = tvSpeed.text.toString().trim()
                    val s = speedStr.substring(0, speedStr.length - 1)
                    var speedCorrection = Integer.parseInt(s)
                    // At the top limit nothing is sent. Example: from 2, a click gives 4, which is
                    // sent and saved, and the add icon switches to its limit look; a further click
                    // stops here.
                    if (speedCorrection >= 4) {
                        speedAdd.setImageResource(R.drawable.ic_more_add_theme_day_square)
                        return
                    } else {
                        speedAdd.setImageResource(R.drawable.ic_more_add_click_theme_day)
                        speedReduce.setImageResource(R.drawable.ic_more_subtract_click_theme_day)
                    }
                    speedCorrection += 2
                    tvSpeed.text = "$speedCorrection%"
                    Log.e(TAG, "speed_add:" + speedCorrection)
                    // convertToDeviceSpeed turns the percentage into the value setSpeedCorrection
                    // takes, while preferences keep the percentage itself.
                    val deviceSpeed = speedCorrection.convertToDeviceSpeed()
                    BleHudManager.instance.setSpeedCorrection(deviceSpeed)
                    PrefProvider.setBleHudSpeed(this, speedCorrection)
                    ToastUtils.showLong("设置成功")
                    if (speedCorrection >= 4) {
                        speedAdd.setImageResource(R.drawable.ic_more_add_theme_day_square)
                    }
                }
            }
            R.id.speedReduce -> {
                val connectState = BleHudManager.instance.connectStatus
                if (connectState) {
                    val speedStr = tvSpeed.text.toString().trim()
                    val s = speedStr.substring(0, speedStr.length - 1)
                    var speedCorrection = Integer.parseInt(s)
                    // Lower limit. From -6, a click gives -8 and the subtract icon switches to its
                    // limit look; at -8 the click returns without sending anything.
                    if (speedCorrection <= -8) {
                        speedReduce.setImageResource(R.drawable.ic_more_subtract_theme_day)
                        return
                    } else {
                        speedAdd.setImageResource(R.drawable.ic_more_add_click_theme_day)
                        speedReduce.setImageResource(R.drawable.ic_more_subtract_click_theme_day)
                    }
                    speedCorrection -= 2
                    tvSpeed.text = "$speedCorrection%"
                    Log.e(TAG, "speed_reduce:" + speedCorrection)
                    val deviceSpeed = speedCorrection.convertToDeviceSpeed()
                    BleHudManager.instance.setSpeedCorrection(deviceSpeed)
                    PrefProvider.setBleHudSpeed(this, speedCorrection)
                    ToastUtils.showLong("设置成功")
                    if (speedCorrection <= -8) {
                        speedReduce.setImageResource(R.drawable.ic_more_subtract_theme_day)
                    }
                }
            }
        }
    }

    /**
     * Shows the connected image and label when state is true, and the disconnected message
     * otherwise. Nothing changes if either of the two checked views is null.
     */
    private fun bleHudState(state: Boolean) {
        if (state) {
            if (connectStatusShow != null && connectDeviceImg != null) {
                connectDeviceImg.setVisibility(View.VISIBLE)
                tvConnected.setVisibility(View.VISIBLE)
                connectStatusShow.setVisibility(View.GONE)
            }
        } else {
            if (connectStatusShow != null && connectDeviceImg != null) {
                connectDeviceImg.setVisibility(View.GONE)
                tvConnected.setVisibility(View.GONE)
                connectStatusShow.setVisibility(View.VISIBLE)
            }
        }


    }

    /**
     * Enables or disables the controls by connection. With minimalist mode stored, the oil and
     * water switches keep the disabled state set by initSwitch or setSwitchState, even on connect.
     * Labels use color_333333 when connected and color_999999 when not, the pairing used
     * throughout this class.
     */
    private fun setControllersState(state: Boolean) {
        val minimalistStylePref = PrefProvider.getMinimalistStyle(this)
        if (!minimalistStylePref) {
            switchInstantOil.isEnabled = state
            switchWaterTemp.isEnabled = state
        }
        switchMinimalist.isEnabled = state
        if (state) {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker)
            switchMinimalist.trackTintList = colorStateListTracker
            switchMinimalist.thumbTintList = colorStateListThumb
        } else {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb_disable)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker_disable)
            switchMinimalist.thumbTintList = colorStateListThumb
            switchMinimalist.trackTintList = colorStateListTracker

        }
        if (state) {
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_333333))
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_333333))
            tvMinimalist.setTextColor(resources.getColor(R.color.color_333333))
        } else {
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_999999))
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_999999))
            tvMinimalist.setTextColor(resources.getColor(R.color.color_999999))
        }

    }

    /**
     * state is the new minimalist flag. True disables and greys the oil and water switches and
     * their labels; false enables and restores them. The connection is not checked here, which
     * relies on onTouch firing only for an enabled minimalist switch, and setControllersState
     * enables that switch only while connected.
     */
    private fun setSwitchState(state: Boolean) {
        switchInstantOil.isEnabled = !state
        switchWaterTemp.isEnabled = !state
        if (state) {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb_disable)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker_disable)
            switchInstantOil.thumbTintList = colorStateListThumb
            switchInstantOil.trackTintList = colorStateListTracker
            switchWaterTemp.thumbTintList = colorStateListThumb
            switchWaterTemp.trackTintList = colorStateListTracker
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_999999))
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_999999))
        } else {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker)
            switchWaterTemp.trackTintList = colorStateListTracker
            switchWaterTemp.thumbTintList = colorStateListThumb
            switchInstantOil.thumbTintList = colorStateListThumb
            switchInstantOil.trackTintList = colorStateListTracker
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_333333))
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_333333))
        }

    }

    /**
     * Greys the oil and water switches when minimalist mode is stored or the HUD is disconnected.
     * Only tints and label colors change here; the enabled flags are set elsewhere.
     */
    private fun resetSwitchColorTint(state: Boolean) {
        val minimalistStylePref = PrefProvider.getMinimalistStyle(this)
        if (minimalistStylePref || !state) {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb_disable)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker_disable)
            switchInstantOil.thumbTintList = colorStateListThumb
            switchInstantOil.trackTintList = colorStateListTracker
            switchWaterTemp.thumbTintList = colorStateListThumb
            switchWaterTemp.trackTintList = colorStateListTracker
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_999999))
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_999999))
        } else {
            val colorStateListThumb = resources.getColorStateList(R.color.switch_thumb)
            val colorStateListTracker = resources.getColorStateList(R.color.switch_tracker)
            switchWaterTemp.trackTintList = colorStateListTracker
            switchWaterTemp.thumbTintList = colorStateListThumb
            switchInstantOil.thumbTintList = colorStateListThumb
            switchInstantOil.trackTintList = colorStateListTracker
            tvInstanceOil.setTextColor(resources.getColor(R.color.color_333333))
            tvWaterTemp.setTextColor(resources.getColor(R.color.color_333333))
        }

    }

    private fun updateStatusBarColor() {
        // On API 23 and above, the status bar takes the background color and the light-status-bar
        // flag asks for dark icons. The flag is assigned rather than or-ed, so it clears any other
        // system UI flags on the decor view.
        if (Build.VERSION.SDK_INT >= 23) {
            window.statusBarColor = resources.getColor(R.color.background_default_foreground)
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        StatusBarUtils.compatStatsusBar(window)
    }

    /**
     * Returns false for an empty array, which an interrupted request gives.
     */
    private fun isAllGranted(grantResults: IntArray): Boolean {
        var granted = grantResults.isNotEmpty()
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }
        return granted
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a full grant starts the service. A denial leaves it stopped until doCheckPermission
        // runs again in a later onCreate.
        if (requestCode == ASK_ACCESS_FINE_LOCATION) {
            val isAllGranted = isAllGranted(grantResults)
            if (isAllGranted) {
                doStartService()
            }
        }
    }

    private fun doCheckPermission() {
        // Before Android M, location permission is granted at install time, so the service starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ASK_ACCESS_FINE_LOCATION)
            } else {
                doStartService()
            }
        } else {
            doStartService()
        }
    }

    /**
     * state is the connection flag and flag is the brightness level. The chosen button gets the
     * selection background when connected and the selected background when not, with white text
     * either way. The other two buttons get the default background and label-colored text. A flag
     * that is none of the three levels changes only the title color.
     */
    private fun setLightView(state: Boolean, flag: Int) {
        if (state) {
            tvBrightness.setTextColor(resources.getColor(R.color.color_333333))
        } else {
            tvBrightness.setTextColor(resources.getColor(R.color.color_999999))
        }
        if (flag == SOFT) {
            if (state) {
                rgLightSoft.setBackgroundResource(R.drawable.bluetooth_hud_button_selection_bg_shape)
                rgLightSoft.setTextColor(resources.getColor(R.color.white))
                rgLightNormal.setTextColor(resources.getColor(R.color.color_333333))
                rgLightBright.setTextColor(resources.getColor(R.color.color_333333))
            } else {
                rgLightSoft.setBackgroundResource(R.drawable.bluetooth_hud_button_selected_bg_shape)
                rgLightSoft.setTextColor(resources.getColor(R.color.white))
                rgLightNormal.setTextColor(resources.getColor(R.color.color_999999))
                rgLightBright.setTextColor(resources.getColor(R.color.color_999999))
            }
            rgLightNormal.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
            rgLightBright.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
        } else if (flag == NORMAL) {
            if (state) {
                rgLightNormal.setBackgroundResource(R.drawable.bluetooth_hud_button_selection_bg_shape)
                rgLightNormal.setTextColor(resources.getColor(R.color.white))
                rgLightSoft.setTextColor(resources.getColor(R.color.color_333333))
                rgLightBright.setTextColor(resources.getColor(R.color.color_333333))

            } else {
                rgLightNormal.setBackgroundResource(R.drawable.bluetooth_hud_button_selected_bg_shape)
                rgLightNormal.setTextColor(resources.getColor(R.color.white))
                rgLightSoft.setTextColor(resources.getColor(R.color.color_999999))
                rgLightBright.setTextColor(resources.getColor(R.color.color_999999))
            }
            rgLightSoft.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
            rgLightBright.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
        } else if (flag == BRIGHT) {
            if (state) {
                rgLightBright.setBackgroundResource(R.drawable.bluetooth_hud_button_selection_bg_shape)
                rgLightBright.setTextColor(resources.getColor(R.color.white))
                rgLightNormal.setTextColor(resources.getColor(R.color.color_333333))
                rgLightSoft.setTextColor(resources.getColor(R.color.color_333333))
            } else {
                rgLightBright.setBackgroundResource(R.drawable.bluetooth_hud_button_selected_bg_shape)
                rgLightBright.setTextColor(resources.getColor(R.color.white))
                rgLightNormal.setTextColor(resources.getColor(R.color.color_999999))
                rgLightSoft.setTextColor(resources.getColor(R.color.color_999999))
            }
            rgLightNormal.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
            rgLightSoft.setBackgroundResource(R.drawable.bluetooth_hud_button_default_bg_shape)
        }
    }

    /**
     * Draws the speed label as the number plus '%', the form onClick parses. When connected, the
     * subtract icon shows its limit look at -8 or below and the add icon at 4 or above; when
     * disconnected, both show their limit look. Example: 0 while connected gives '0%' with both
     * buttons in their active look.
     */
    private fun setSpeedView(state: Boolean, speedCorrection: Int) {
        if (state) {
            if (speedCorrection <= -8) {
                speedReduce.setImageResource(R.drawable.ic_more_subtract_theme_day)
                speedAdd.setImageResource(R.drawable.ic_more_add_click_theme_day)
            } else if (speedCorrection >= 4) {
                speedReduce.setImageResource(R.drawable.ic_more_subtract_click_theme_day)
                speedAdd.setImageResource(R.drawable.ic_more_add_theme_day_square)
            } else {
                speedReduce.setImageResource(R.drawable.ic_more_subtract_click_theme_day)
                speedAdd.setImageResource(R.drawable.ic_more_add_click_theme_day)
            }
        } else {
            speedReduce.setImageResource(R.drawable.ic_more_subtract_theme_day)
            speedAdd.setImageResource(R.drawable.ic_more_add_theme_day_square)
        }

        tvSpeed.text = speedCorrection.toString() + "%"
        if (state) {
            tvSpeedCorrectionTitle.setTextColor(resources.getColor(R.color.color_333333))
        } else {
            tvSpeedCorrectionTitle.setTextColor(resources.getColor(R.color.color_999999))
        }

    }

    /**
     * Reached from doCheckPermission or the permission result, so this can run on each onCreate. A
     * repeated startService on a running service delivers another start command rather than
     * creating a second instance.
     */
    private fun doStartService() {
        val service = Intent(this, BleNaviService::class.java)
        startService(service)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so no HudDevice events reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }
}
