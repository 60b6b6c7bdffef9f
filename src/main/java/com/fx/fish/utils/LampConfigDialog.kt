/*
 * Shows a centered dialog for picking a start time, an end time and four channel levels (w, r, g,
 * b) as percentages, with a live colour preview, and saves them through AppApi. The init block
 * inflates the layout and builds two hour/minute pickers inside the begin and end containers. It
 * also limits each Wheel to 0..100 and makes this dialog their change listener. setData then loads
 * an existing TimeSetConfig into the wheels and preview, and onValueChange keeps the progress
 * fields and preview current while the user scrolls. Confirm sends the picker positions and
 * progress fields, and on success reloads the fragment and closes.
 */
package com.fx.fish.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.CustomListener
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.fragment.LampConfigFragment
import com.fx.fish.widget.PreviewDrawable
import com.fx.fish.widget.Wheel
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The fragment passed as presenter shows and hides the loading indicator and reloads its data
 * after a successful save.
 */
class LampConfigDialog(context: Context, userEquipmentId: String, presenter: LampConfigFragment) : SimpleDialog(context, Gravity.CENTER), NumberPicker.OnValueChangeListener {
  /**
   * Set by setData. A non-empty id is sent on confirm; otherwise an empty string goes in its
   * place.
   */
  private var config: TimeSetConfig? = null
  /**
   * The progress fields hold the raw wheel values (0..100) that confirm sends, and the current
   * fields hold the same values scaled to 0..255 for the preview.
   */
  private var wProgress = 0
  private var rProgress = 0
  private var gProgress = 0
  private var bProgress = 0
  private var currentW = 0
  private var currentR = 0
  private var currentG = 0
  private var currentB = 0
  /**
   * Opaque ARGB colour built only from r, g and b; the w channel never affects the preview.
   */
  private var currentColor = 0
  /**
   * One drawable is reused and recoloured on every change instead of being created each time.
   */
  private val colorDrawable = PreviewDrawable()

  // Wheels hold percentages (0..100); channels are scaled to 0..255
  override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
    // Matches the picker by equality against each wheel looked up by id. An unknown picker changes
    // no channel, but the colour is still rebuilt below.
    when (picker) {
      findViewById<Wheel>(R.id.w_wheel) -> {
        wProgress = newVal
        // Truncates rather than rounds, so 50 gives 255 * 0.5 = 127.5, which becomes 127.
        currentW = (255 * (newVal.toDouble() / 100)).toInt()
      }
      findViewById<Wheel>(R.id.r_wheel) -> {
        rProgress = newVal
        currentR = (255 * (newVal.toDouble() / 100)).toInt()
      }
      findViewById<Wheel>(R.id.g_wheel) -> {
        gProgress = newVal
        currentG = (255 * (newVal.toDouble() / 100)).toInt()
      }
      findViewById<Wheel>(R.id.b_wheel) -> {
        bProgress = newVal
        currentB = (255 * (newVal.toDouble() / 100)).toInt()
      }
    }
    // -0x1000000 is 0xFF000000, full alpha. For example, r=255, g=127, b=0 gives 0xFFFF7F00.
    currentColor = -0x1000000 or (currentR shl 16) or (currentG shl 8) or currentB
    colorDrawable.setColor(currentColor)
    findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
  }

  /**
   * Works only after init because it looks up views from the inflated layout. A null config stores
   * null and leaves every wheel as it was.
   */
  fun setData(config: TimeSetConfig?) {
    this.config = config
    if (config != null) {
      val beginTimeSet = findViewById<LinearLayout>(R.id.beginContainer)
      val endTimeSet = findViewById<LinearLayout>(R.id.endContainer)
      var hour = 0
      var minute = 0

      // Expects "HH:mm". Any other number of parts falls back to 00:00, and a non-numeric part
      // makes intValue throw.
      if (!config.startTime.isNullOrEmpty()) {
        val splitStartTime = config.startTime!!.split(":")
        if (splitStartTime.size == 2) {
          hour = intValue(splitStartTime[0])
          minute = intValue(splitStartTime[1])
        }
      }
      // The item index equals the hour or minute because the items are listed in order from 00.
      beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem = hour
      beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem = minute

      hour = 0
      minute = 0
      if (!config.endTime.isNullOrEmpty()) {
        val splitEndTime = config.endTime!!.split(":")
        if (splitEndTime.size == 2) {
          hour = intValue(splitEndTime[0])
          minute = intValue(splitEndTime[1])
        }
      }
      endTimeSet.findViewById<WheelView>(R.id.options1).currentItem = hour
      endTimeSet.findViewById<WheelView>(R.id.options2).currentItem = minute

      // The value is not clamped here, so the config is expected to hold 0..100.
      findViewById<Wheel>(R.id.w_wheel).value = config.w
      wProgress = config.w
      // Divides before multiplying, unlike onValueChange, but truncates the same way: 50 / 100 *
      // 255 = 127.5 becomes 127.
      currentW = (config.w.toDouble() / 100 * 255).toInt()

      findViewById<Wheel>(R.id.r_wheel).value = config.r
      rProgress = config.r
      currentR = (config.r.toDouble() / 100 * 255).toInt()

      findViewById<Wheel>(R.id.g_wheel).value = config.g
      gProgress = config.g
      currentG = (config.g.toDouble() / 100 * 255).toInt()

      findViewById<Wheel>(R.id.b_wheel).value = config.b
      bProgress = config.b
      currentB = (config.b.toDouble() / 100 * 255).toInt()

      currentColor = -0x1000000 or (currentR shl 16) or (currentG shl 8) or currentB
      colorDrawable.setColor(currentColor)
      findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
    }
  }

  /**
   * Strips "%" and "℃", parses as a double and truncates, so "12.7%" gives 12. Null or empty gives
   * 0, and any other non-numeric text throws NumberFormatException.
   */
  private fun intValue(string: String?): Int {
    return if (string.isNullOrEmpty()) 0
    else string.replace("%", "").replace("℃", "").toDouble().toInt()
  }

  init {
    // The content view has to be set before any findViewById call below, and before setupTimeWheel
    // looks up its containers.
    val dialogView = View.inflate(context, R.layout.lamp_config_dialog_layout, null)
    setContentView(dialogView)
    setupTimeWheel()

    findViewById<Wheel>(R.id.w_wheel).maxValue = 100
    findViewById<Wheel>(R.id.w_wheel).minValue = 0

    findViewById<Wheel>(R.id.r_wheel).maxValue = 100
    findViewById<Wheel>(R.id.r_wheel).minValue = 0

    findViewById<Wheel>(R.id.g_wheel).maxValue = 100
    findViewById<Wheel>(R.id.g_wheel).minValue = 0

    findViewById<Wheel>(R.id.b_wheel).maxValue = 100
    findViewById<Wheel>(R.id.b_wheel).minValue = 0

    findViewById<Wheel>(R.id.w_wheel).setOnValueChangedListener(this)
    findViewById<Wheel>(R.id.r_wheel).setOnValueChangedListener(this)
    findViewById<Wheel>(R.id.g_wheel).setOnValueChangedListener(this)
    findViewById<Wheel>(R.id.b_wheel).setOnValueChangedListener(this)

    findViewById<TextView>(R.id.confirm).setOnClickListener {
      val beginTimeSet = dialogView.findViewById<LinearLayout>(R.id.beginContainer)
      val endTimeSet = dialogView.findViewById<LinearLayout>(R.id.endContainer)
      val beginH = beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem
      val beginM = beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem
      val endH = endTimeSet.findViewById<WheelView>(R.id.options1).currentItem
      val endM = endTimeSet.findViewById<WheelView>(R.id.options2).currentItem
      // Times are zero-padded, so 7 and 5 become "07:05". Channels are sent as percentages, not
      // the scaled 0..255 values.
      AppApi.addOrUpdateCustomTimeConfig(userEquipmentId,
              String.format("%02d:%02d", beginH, beginM),
              String.format("%02d:%02d", endH, endM),
              if (config != null && !TextUtils.isEmpty(config!!.id)) config!!.id!! else "",
              wProgress.toString(),
              rProgress.toString(),
              gProgress.toString(),
              bProgress.toString()
      ).singleOrError()
              .observeOn(AndroidSchedulers.mainThread())
              .doOnSubscribe { presenter.showLoading(false) }
              .doAfterTerminate { presenter.hideLoading() }
              .subscribe({ stringBaseResult, throwable ->
                if (throwable != null) {
                  // A failed request only shows a toast, and the dialog stays open.
                  throwable.printStackTrace()
                  ToastUtil.show("保存失败")
                } else {
                  // The server message is always shown, but the data is reloaded and the dialog
                  // dismissed only when success() is true.
                  ToastUtil.show(stringBaseResult.message)
                  if (stringBaseResult.success()) {
                    presenter.loadData()
                    dismiss()
                  }
                }
              })
    }
    findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    fullScreen()
  }

  /**
   * Both pickers share the same 24 hour and 60 minute label lists.
   */
  private fun setupTimeWheel() {
    val options1Hours: MutableList<String> = ArrayList()
    for (i in 0..23) {
      options1Hours.add(String.format("%02d", i))
    }
    val options2Minutes: MutableList<String> = ArrayList()
    for (i in 0..59) {
      options2Minutes.add(String.format("%02d", i))
    }
    // Each read of builder creates a new Builder, so the begin and end pickers are separate
    // instances attached to their own containers.
    var pvOptions = builder.setDecorView(findViewById(R.id.beginContainer)).build<String>()
    pvOptions.setNPicker(options1Hours, options2Minutes, null)
    pvOptions.setKeyBackCancelable(false)
    pvOptions.show(false)
    pvOptions = builder.setDecorView(findViewById(R.id.endContainer)).build<String>()
    pvOptions.setNPicker(options1Hours, options2Minutes, null)
    pvOptions.setKeyBackCancelable(false)
    pvOptions.show(false)
  }

  /**
   * The selection callback only logs. Confirm reads currentItem directly from the WheelViews, so
   * this listener has no effect on what is saved.
   */
  private val builder: OptionsPickerView.Builder
    get() = OptionsPickerView.Builder(context, object : OptionsPickerView.OnOptionsSelectListener {

      override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
        Log.d(this@LampConfigDialog.javaClass.simpleName, options1.toString())
      }
    }).setLayoutRes(R.layout.time_wheel_layout2, object : CustomListener {
      override fun customLayout(v: View?) {}
    }).setOutSideCancelable(false)
            .isDialog(false).setTextColorOut(context.resources.getColor(R.color.appBlack))
            .setTextColorCenter(context.resources.getColor(R.color.appBlack))
            .setBackgroundId(android.R.color.transparent).setBgColor(0)
            .setCyclic(true, true, false).setContentTextSize(14)
            .isCenterLabel(true)
}
