/*
 * Builds a single bitmap that shows a measurement photo with its detection overlays on the left
 * and a text panel of measurement details on the right. renderMeasurement drives the pipeline. It
 * reads the image size, renders the label text to a bitmap, sizes the output to fit both side by
 * side and paints it white. It then draws the photo in strips, the overlays in image pixel
 * coordinates, and finally the text panel. Overlay coordinates come straight from the measurement
 * and its detections, so they line up only because the photo is drawn unscaled at the origin.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.TextView
import app.content.AppComponentHolder
import app.content.BaseComponentHolder
import app.geometry.Measurement
import app.locale.ChineseSimplifiedLocale
import app.locale.LocaleManager
import app.units.Dimension
import ee.almeMexContainer.R
import org.opencv.core.Size
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

fun renderMeasurement(context: Context, measurement: Measurement): Bitmap {
    val imageFile = ContainerPaths.getMeasurementFilePath(context, measurement)
    val imageSize = imageFile.readImageSize()

    // The text panel is rendered before the output bitmap is created because its width and height
    // feed into the combined size.
    val infoBitmap = context.renderTextBitmap(context.buildLabelText(measurement))
    val bitmapSize = combineSizes(imageSize, Size(infoBitmap.width.toDouble(), infoBitmap.height.toDouble()))
    val bitmap = createOutputBitmap(bitmapSize)

    // The white fill shows wherever the photo or the text panel is shorter than the combined
    // height.
    val canvas = createWhiteCanvas(bitmap)
    // Draw order matters: the photo goes first so the overlays and the text panel paint over it
    // rather than under it.
    canvas.drawInputImageTiles(imageFile, imageSize)
    canvas.drawOverlays(measurement, imageSize)
    canvas.drawTextOverlay(infoBitmap, imageSize)
    return bitmap
}

private fun String.readImageSize(): Size {
    return FileUtils.getImageSize(this)
}

/**
 * Places the two sizes side by side, so the widths add and the height is the taller of the two.
 * For a 4000x3000 photo and an 850x600 panel the result is 4850x3000.
 */
private fun combineSizes(a: Size, b: Size): Size {
    return Size((a.width + b.width).toInt().toDouble(), Math.max(a.height, b.height).toInt().toDouble())
}

private fun createOutputBitmap(size: Size): Bitmap {
    return Bitmap.createBitmap(size.width.toInt(), size.height.toInt(), Bitmap.Config.ARGB_8888)
}

private fun createWhiteCanvas(bitmap: Bitmap): Canvas {
    return Canvas(bitmap).apply {
        drawColor(Color.WHITE)
    }
}

/**
 * The panel starts at an x equal to the photo width, so it sits flush against the photo's right
 * edge, aligned to the top.
 */
private fun Canvas.drawTextOverlay(textBitmap: Bitmap, sourceImageSize: Size) {
    drawBitmap(textBitmap, sourceImageSize.width.toFloat(), 0f, null)
}

/**
 * Draws the yellow box first, then red reference lines only for reference-object measurements,
 * then green detection circles, so later layers cover earlier ones where they overlap.
 */
private fun Canvas.drawOverlays(measurement: Measurement,
                                sourceImageSize: Size) {
    this.drawBoundingBox(measurement)

    if (measurement.isRefTypeObject)
        this.drawReferenceLines(measurement, sourceImageSize)

    this.drawDiameterCircles(measurement)
}

// Decodes the source image in vertical strips instead of all at once.
private fun Canvas.drawInputImageTiles(inputFile: String, imageSize: Size) {
    val decoder = BitmapRegionDecoder.newInstance(inputFile, false)!!
    // Strip width is a third of the image width but never below 5000 pixels, so images up to 5000
    // wide decode in one strip and no image needs more than three. For a 12000-wide image the
    // strips span 0–5000, 5000–10000 and 10000–12000.
    val tileWidth = Math.max(5000.0, ceil(imageSize.width / 3)).toInt()
    val tile = Rect(0, 0, Math.min(tileWidth, imageSize.width.toInt()), imageSize.height.toInt())

    while (tile.left < imageSize.width) {
        val tileBitmap = decoder.decodeRegion(tile, null)
        val left = tile.left.toFloat()
        drawBitmap(tileBitmap, left, 0f, null)
        // The right edge is clamped to the image width, so the last strip is only as wide as what
        // remains.
        tile.left += tileWidth
        tile.right = Math.min(tile.right + tileWidth, imageSize.width.toInt())
    }
    // Releases the decoder once every strip has been drawn.
    decoder.recycle()
}

private fun Canvas.drawReferenceLines(measurement: Measurement, imageSize: Size) {
    val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.RED
    }

    // A non-null referenceX1 selects the point-to-point form, which expects all four reference
    // coordinates to be set. Otherwise a non-null referenceY1 draws two full-width horizontal
    // lines at referenceY1 and referenceY2.
    if (measurement.referenceX1 != null) {
        drawLine(
                measurement.referenceX1!!.toFloat(),
                measurement.referenceY1!!.toFloat(),
                measurement.referenceX2!!.toFloat(),
                measurement.referenceY2!!.toFloat(),
                paint)

        // Small dots mark both endpoints of the reference segment.
        drawCircle(measurement.referenceX1!!.toFloat(), measurement.referenceY1!!.toFloat(), 3f, paint)
        drawCircle(measurement.referenceX2!!.toFloat(), measurement.referenceY2!!.toFloat(), 3f, paint)
    } else if (measurement.referenceY1 != null) {
        // Y values are rounded to whole pixels, so 120.6 becomes 121.
        val referenceTopRounded = Math.round(measurement.referenceY1!!).toInt()
        val referenceBottomRounded = Math.round(measurement.referenceY2!!).toInt()
        drawLine(0f, referenceTopRounded.toFloat(), imageSize.width.toFloat(), referenceTopRounded.toFloat(), paint)
        drawLine(0f, referenceBottomRounded.toFloat(), imageSize.width.toFloat(), referenceBottomRounded.toFloat(), paint)
    }
}

private fun Canvas.drawBoundingBox(measurement: Measurement) {
    val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.YELLOW
        strokeWidth = 3f
    }
    // All four box edges must be set. The box is traced as four separate segments: top, right,
    // bottom, then left.
    val x1 = measurement.boxLeft!!.toFloat()
    val x2 = measurement.boxRight!!.toFloat()
    val y1 = measurement.boxTop!!.toFloat()
    val y2 = measurement.boxBottom!!.toFloat()
    drawLine(x1, y1, x2, y1, paint)
    drawLine(x2, y1, x2, y2, paint)
    drawLine(x2, y2, x1, y2, paint)
    drawLine(x1, y2, x1, y1, paint)
}

private fun Canvas.drawDiameterCircles(measurement: Measurement) {
    val summaryRepository = AppComponentHolder.component.summaryRepository
    // Each detection is drawn as a circle and, for some measurement types, also labelled with its
    // diameter.
    val diameters = summaryRepository.getDetections(measurement)
    val unitFormatter = AppComponentHolder.component.unitFormatter

    val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }

    diameters.forEach {
        val x = it.x!!.toFloat()
        val y = it.y!!.toFloat()
        // The circle radius is the detection's pixel radius rounded to a whole pixel, so 12.6
        // becomes 13.
        val roundedAverage = Math.round(it.pixelRadius!!).toFloat()
        drawCircle(x, y, roundedAverage, paint)
    }

    // Diameter labels are drawn only when isTypeOneOrThree holds; the circles above are drawn
    // either way.
    if (measurement.isTypeOneOrThree) {
        val diameterPaint = Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = 30f

            setShadowLayer(2f, 0f, 0f, Color.BLACK)
        }
        // The US locale keeps a dot as the decimal separator whatever the device settings, and the
        // "0.0" pattern gives one decimal place.
        val decimalFormatter = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        decimalFormatter.applyPattern("0.0")

        // Ascent is negative and descent positive, so negating half their sum moves the baseline
        // down by half the text height and centres each label vertically on the detection point.
        val middleOfTextOffset = -1 * (diameterPaint.descent() + diameterPaint.ascent()) / 2
        diameters.forEach {
            // cmRadius is converted to the preferred distance unit and then doubled to turn a
            // radius into a diameter; a converted radius of 7.25 prints as "14.5".
            val diameter = unitFormatter.convertToPreferred(it.cmRadius!!, Dimension.Distance)
            val diameterString = decimalFormatter.format(diameter * 2)
            drawText(diameterString, it.x!!.toFloat(), it.y!!.toFloat() + middleOfTextOffset, diameterPaint)
        }

        diameterPaint.setShadowLayer(0f, 0f, 0f, 0)
    }
}

/**
 * Lays out an off-screen TextView by hand and returns its drawing cache as the panel bitmap.
 * Layout must run before the cache is read so the view has a size.
 */
private fun Context.renderTextBitmap(text: String): Bitmap {
    val view = TextView(this).apply {
        isDrawingCacheEnabled = true
        setPadding(10, 10, 20, 10)
        setText(text)
        textSize = 20f
        setBackgroundColor(Color.WHITE)
        setTextColor(Color.RED)
        // Caps the panel width so long lines wrap instead of widening the output bitmap.
        maxWidth = 850
    }
    view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    return view.drawingCache
}

/**
 * Assembles the multi-line panel text. Blank lines separate the identity, measured values and date
 * groups, and optional fields are skipped when null.
 */
private fun Context.buildLabelText(measurement: Measurement): String {
    // One formatter is shared across the whole label, so each block that needs a specific
    // precision applies its pattern before formatting.
    val decimalFormatter = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    // Simplified Chinese uses a full-width colon with no trailing space.
    val colon = if (LocaleManager.getCurrentLocale(this) is ChineseSimplifiedLocale) "："
                else                                                                 ": "

    return buildString {
        append(measurement.pictureName)
        append("\n")

        // containerId must be set; the container supplies the name line and the optional
        // bill-of-lading line.
        val container = AppComponentHolder.component.containerStore.get(measurement.containerId!!)

        if (container.billOfLadingId != null) {
            val bolStore = AppComponentHolder.component.bolStore
            val bolName = bolStore.getBolName(container.billOfLadingId!!)
            append(getString(R.string.bill_of_lading_))
            append(" ")
            append(bolName)
            append("\n")
        }

        append(getString(R.string.container_))
        append(" ")
        append(container.name)
        append("\n")
        append("\n")

        if (measurement.volume != null) {
            // Volume precision depends on the formula, which must be set whenever volume is.
            decimalFormatter.applyPattern(DecimalPattern.decimalPatternFor(measurement.formula!!))
            append(getString(R.string.volume))
            append(colon)
            append(decimalFormatter.format(measurement.volume!!))
            append(getString(R.string.m3))
            append("\n")
        }

        append(getString(R.string.count_noun))
        append(colon)
        append(measurement.logCount!!)
        append("\n")

        if (measurement.coef != null) {
            decimalFormatter.applyPattern("0.0000")
            append(getString(R.string.pile_coefficient))
            append(colon)
            append(decimalFormatter.format(measurement.coef!!))
            append("\n")
        }

        if (measurement.averageDiameter != null) {
            decimalFormatter.applyPattern("0.00")
            append(getString(R.string.average_diameter_w_colon))
            append(" ")
            append(decimalFormatter.format(measurement.averageDiameter!!))
            append(getString(R.string.cm))
            append("\n")
            append("\n")
        }

        if (measurement.width != null) {
            decimalFormatter.applyPattern("0.00")
            append(getString(R.string.width))
            append(colon)
            append(decimalFormatter.format(measurement.width!!))
            append(getString(R.string.m))
            append("\n")
        }

        if (measurement.height != null) {
            decimalFormatter.applyPattern("0.00")
            append(getString(R.string.height))
            append(colon)
            append(decimalFormatter.format(measurement.height!!))
            append(getString(R.string.m))
            append("\n")
        }

        if (measurement.logLength != null) {
            decimalFormatter.applyPattern("0.00")
            append(getString(R.string.log_length))
            append(colon)
            append(decimalFormatter.format(measurement.logLength!!))
            append(getString(R.string.m))
            append("\n")
        }

        if (measurement.refType == RefTypes.RT_REFERENCE_OBJECT) {
            decimalFormatter.applyPattern("0.00")
            append(getString(R.string.reference_size))
            append(colon)
            append(decimalFormatter.format(measurement.refSize!!))
            append(getString(R.string.m))
            append("\n")
        }

        if (measurement.refType == RefTypes.RT_QR_CODE) {
            append(getString(R.string.qr_size))
            append(colon)
            // No pattern is applied in this block, so the value uses whichever pattern was applied
            // last above. The size is multiplied by 100 and labelled in centimetres, so 0.15
            // becomes "15.00" when "0.00" was last applied.
            append(decimalFormatter.format(measurement.qrSizeReal * 100))
            append(getString(R.string.cm))
            append("\n")
        }

        if (measurement.formula != null) {
            val formulaRegistry = BaseComponentHolder.component.formulaRegistry
            val formulaName = formulaRegistry.getFormulaName(this@buildLabelText, measurement.formula!!)
            append(getString(R.string.formula_))
            append(" ")
            append(formulaName)
            append("\n")
        }

        if (measurement.timberType != null) {
            append(getString(R.string.timber_type))
            append(colon)
            // An id missing from the wood-type list yields an empty name rather than failing.
            append(WoodTypes.woodTypeList(this@buildLabelText).find { it.id == measurement.timberType }?.name.orEmpty())
            append("\n")
        }

        if (measurement.assortmentId != null) {
            append(getString(R.string.timber_characteristic))
            append(colon)
            // An id missing from the assortment cache also yields an empty name.
            append(BaseComponentHolder.component.assortmentCache[measurement.assortmentId!!]?.name.orEmpty())
            append("\n")
        }

        append("\n")

        // Date and time use the device default locale, not the app locale checked for the colon
        // above.
        val locale = Locale.getDefault()
        // dateTaken must be set and is read as milliseconds since the epoch.
        val time = Date(measurement.dateTaken!!)

        append(getString(R.string.date))
        append(colon)
        append(DateFormat.getDateInstance(DateFormat.SHORT, locale).format(time))
        append("\n")

        append(getString(R.string.time))
        append(colon)
        append(DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(time))
        append("\n")

        if (measurement.comment != null) {
            append("\n")
            append(getString(R.string.comment))
            append(colon)
            append(measurement.comment)
            append("\n")
        }
    }
}
