/*
 * Draws an alpha-only mask filled with a window of a gradient bitmap that moves with device tilt,
 * with a crown bitmap on top. The sensor listener copies accelerometer and magnetometer readings
 * into shared arrays. While started, a Timer ticks every 250 ms and posts to the main thread,
 * which turns those readings into an orientation, crops a new gradient window into the shader and
 * redraws. start and stop, guarded by isStarted, follow window attachment and visibility changes.
 */
package com.pellano.besticky.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import com.pellano.besticky.R
import com.pellano.besticky.utilities.BitmapUtils
import java.util.Timer
import java.util.TimerTask
import kotlin.math.sin

class CrownView : View {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyle,
        defStyleRes
    )

    private val sensorManager: SensorManager
    private val mask: Bitmap?
    private val gradient: Bitmap?
    private val paintShader: Paint
    private var backgroundV: Bitmap? = null

    private val crown: Bitmap?
    private val paintCrown: Paint
    private var crownX = 0f
    private var crownY = 0f

    private var rotationD: Int
    private val sensorAccel: Sensor?
    private val sensorMagnet: Sensor?

    val rX: Float
    val rY: Float

    private var timer: Timer? = null

    /**
     * r holds the 3x3 rotation matrix. valuesResult receives azimuth, pitch and roll in radians,
     * and makeBgGradient reads pitch and roll from indices 1 and 2.
     */
    private val r = FloatArray(9)
    private val valuesResult = FloatArray(3)
    /**
     * Seeded with ones so getDeviceOrientation has nonzero input before the first sensor events
     * arrive.
     */
    private val valuesAccel = FloatArray(3) { 1f }
    private val valuesMagnet = FloatArray(3) { 1f }

    private fun getDeviceOrientation() {
        // Passing null skips the inclination matrix, since getOrientation needs only r.
        SensorManager.getRotationMatrix(r, null, valuesAccel, valuesMagnet)
        SensorManager.getOrientation(r, valuesResult)
    }

    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // Values are copied out because the framework may reuse the event's array
                    // after this call returns.
                    System.arraycopy(event.values, 0, valuesAccel, 0, 3)
                }

                Sensor.TYPE_MAGNETIC_FIELD -> {
                    System.arraycopy(event.values, 0, valuesMagnet, 0, 3)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    // Cuts the mask-sized part of the gradient, shifted by the device tilt, and uses it as the shader
    private fun makeBgGradient() {
        if (gradient == null || mask == null) return

        // Half of each difference centers the window in the gradient; the tilt shift is then
        // subtracted from it.
        var top = gradient.height - mask.height
        var left = gradient.width - mask.width

        // Example: gradient width 1000 and mask width 400 give rX ≈ 353.6 and a start of 300. A
        // roll of π/2 gives x ≈ -2·353.6·sin(π/4) ≈ -500, so left becomes 800 and is clamped to
        // 600.
        val x =
            (-2 * rX * sin((valuesResult[2] / 2f).toDouble()).toFloat()).toInt()
        val y =
            (-2 * rY * sin((valuesResult[1] / 2f).toDouble()).toFloat()).toInt()

        top /= 2
        left /= 2
        left -= x
        top -= y

        // Clamping keeps the crop rectangle inside the gradient, because createBitmap throws if
        // the rectangle goes past the source edges.
        if (left < 0) {
            left = 0
        } else if (left > gradient.width - mask.width) {
            left = gradient.width - mask.width
        }

        if (top < 0) {
            top = 0
        } else if (top > gradient.height - mask.height) {
            top = gradient.height - mask.height
        }

        // Both this and onDraw run on the main thread, so a draw never lands between the recycle
        // and the setShader that replaces it.
        backgroundV?.recycle()
        backgroundV = Bitmap.createBitmap(gradient, left, top, mask.width, mask.height)
        paintShader.setShader(
            BitmapShader(
                backgroundV!!,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
        )
    }

    fun start() {
        // Prevents a second listener registration and a second Timer.
        if (isStarted) return
        if (visibility != VISIBLE) return

        isStarted = true
        if (sensorAccel != null) sensorManager.registerListener(
            sensorListener,
            sensorAccel,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        if (sensorMagnet != null) sensorManager.registerListener(
            sensorListener,
            sensorMagnet,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread. Posting keeps the array reads, the
                // bitmap swap and invalidate on the UI thread.
                Handler(Looper.getMainLooper()).post {
                    getDeviceOrientation()
                    makeBgGradient()
                    invalidate()
                }
            }
        }

        timer = Timer()
        // The first tick runs at once, then every 250 ms.
        timer!!.schedule(task, 0, 250)
    }

    fun stop() {
        sensorManager.unregisterListener(sensorListener)
        // A cancelled Timer cannot be scheduled again, so start always builds a new one.
        timer?.cancel()

        isStarted = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        // The mask holds only alpha, so the shader's gradient shows wherever the mask is opaque.
        // The crop has the mask's size and both start at the origin, so they line up pixel for
        // pixel. The crown is drawn last so it sits on top.
        if (mask != null && canvas != null) canvas.drawBitmap(mask, 0f, 0f, paintShader)

        if (crown != null && canvas != null) canvas.drawBitmap(crown, crownX, crownY, paintCrown)
    }

    private var isStarted = false

    /**
     * Runs for changes to this view or any ancestor, with the changed view's visibility.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) start()
        else stop()
    }

    override fun setVisibility(v: Int) {
        // Returning on an unchanged value avoids a redundant start or stop.
        if (getVisibility() == v) return

        super.setVisibility(v)
        if (v == VISIBLE) start()
        else stop()
    }

    init {
        sensorManager = getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val m = BitmapUtils.getBitmapFromVectorDrawable(context!!, R.drawable.bg_crown_mask)
        mask = m?.extractAlpha()

        // RGB_565 stores two bytes per pixel and has no alpha.
        gradient = BitmapFactory.decodeResource(context.resources, R.drawable.bg_crown_gradient, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })
        crown = BitmapFactory.decodeResource(this.getContext().resources, R.drawable.ic_crown)
        paintShader = Paint(Paint.ANTI_ALIAS_FLAG)
        paintShader.isFilterBitmap = true

        paintCrown = Paint(Paint.ANTI_ALIAS_FLAG)
        paintCrown.isFilterBitmap = true

        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        rotationD = display.rotation

        sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorMagnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        val hypotenuse = 90.0
        // sin(π/4) ≈ 0.7071, so rX ≈ 0.354·width. Inside makeBgGradient, a 90° roll therefore
        // shifts the window by half the gradient width.
        rX = if (gradient != null) (gradient.width / 2f / (2 * sin(Math.toRadians(hypotenuse) / 2f))).toFloat() else 1f
        rY = if (gradient != null) (gradient.height / 2f / (2 * sin(Math.toRadians(hypotenuse) / 2f))).toFloat() else 1f

        if (mask != null && crown != null) {
            // The crown is centered horizontally with its top at 15% of the mask height. It stays
            // at 0,0 if either bitmap fails to load.
            crownX = (mask.width - crown.width) / 2f
            crownY = mask.height * 0.15f
        }
    }
}
