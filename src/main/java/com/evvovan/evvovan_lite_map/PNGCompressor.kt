/*
 * Reduces an encoded image to a PNG with an indexed palette of at most 256 colours. compress
 * decodes the bytes and picks a pixel reader for the image type. quantizeImage then builds a
 * palette through generatePalette and medianCutQuantize, and maps each pixel to its nearest
 * palette entry. ColorBox splits the distinct colours by median cut along the widest RGB channel
 * and averages each box into one palette colour. getPixelColor is shared state that compress must
 * set before quantizeImage runs.
 */
package com.evvovan.evvovan_lite_map

import java.awt.image.BufferedImage
import java.awt.image.IndexColorModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class PNGCompressor {
    /**
     * Reads one pixel as a packed ARGB int; it is assigned on each compress call, so reading it
     * before compress throws an uninitialized-property error.
     */
    private lateinit var getPixelColor: (BufferedImage, Int, Int) -> Int

    fun compress(input: ByteArray): ByteArray {
        val image = ImageIO.read(ByteArrayInputStream(input))
        // Only these three types are accepted; any other decoded type throws here, before any
        // quantizing.
        if (image.type != BufferedImage.TYPE_INT_RGB && image.type != BufferedImage.TYPE_INT_ARGB && image.type != BufferedImage.TYPE_4BYTE_ABGR) {
            throw IllegalArgumentException("Image type not valid! ${image.type}")
        }

        // 定义色彩提取函数
        getPixelColor = if (image.type == BufferedImage.TYPE_4BYTE_ABGR) {
            { buffImg, x, y ->
                // The raster returns the bands in R, G, B, A order
                val data = buffImg.raster.getPixel(x, y, IntArray(4))
                ((data[3] and 0xFF) shl 24) or // Alpha
                ((data[0] and 0xFF) shl 16) or // Red
                ((data[1] and 0xFF) shl 8) or  // Green
                (data[2] and 0xFF)             // Blue
            }
        } else {
            { buffImg, x, y -> buffImg.getRGB(x, y) }
        }

        // 256 matches the 8-bit index width of the IndexColorModel that generatePalette builds.
        val quantizedImage = quantizeImage(image, 256)
        val outputStream = ByteArrayOutputStream()
        // The image is written through its IndexColorModel, so pixels are stored as palette
        // indices.
        ImageIO.write(quantizedImage, "png", outputStream)



        return outputStream.toByteArray()
    }

    private fun quantizeImage(image: BufferedImage, maxColors: Int): BufferedImage {
        val palette = generatePalette(image, maxColors)
        val indexedImage = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_INDEXED, palette)

        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                // The colour comes from the type-specific reader chosen in compress, while the
                // palette was built from getRGB values.
                val color = getPixelColor(image, x, y)
                // A linear scan per pixel, so the cost grows as width times height times palette
                // size.
                val index = findClosestColorIndex(color, palette)
                indexedImage.raster.setSample(x, y, 0, index)
            }
        }

        return indexedImage
    }

    private fun generatePalette(image: BufferedImage, maxColors: Int): IndexColorModel {
        // A set keeps each distinct ARGB value once, so a large uniform area weighs no more than a
        // single pixel of another colour.
        val colorSet = mutableSetOf<Int>()
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                colorSet.add(image.getRGB(x, y))
            }
        }
        val reducedColors = medianCutQuantize(colorSet.toList(), maxColors)

        val r = ByteArray(reducedColors.size)
        val g = ByteArray(reducedColors.size)
        val b = ByteArray(reducedColors.size)
        val a = ByteArray(reducedColors.size)

        reducedColors.forEachIndexed { i, color ->
            r[i] = ((color shr 16) and 0xFF).toByte() // Red
            g[i] = ((color shr 8) and 0xFF).toByte()  // Green
            b[i] = (color and 0xFF).toByte()          // Blue
            a[i] = ((color shr 24) and 0xFF).toByte() // Alpha
        }

        // The palette holds exactly maxColors entries, because medianCutQuantize stops at that
        // count.
        return IndexColorModel(8, reducedColors.size, r, g, b, a)
    }

    /**
     * Each pass replaces the box with the largest RGB volume by its two halves, a net gain of one
     * box. The result therefore has exactly maxColors entries for maxColors of 1 or more, one
     * average colour per box.
     */
    private fun medianCutQuantize(colors: List<Int>, maxColors: Int): List<Int> {
        val boxes = mutableListOf(ColorBox(colors))

        while (boxes.size < maxColors) {
            // maxByOrNull picks the first box among equal volumes. The list is never empty here,
            // because two boxes are added back for each one removed.
            val largestBox = boxes.maxByOrNull { it.getVolume() } ?: break
            boxes.remove(largestBox)
            boxes.addAll(largestBox.split())
        }

        return boxes.map { it.getAverageColor() }
    }

    /**
     * Uses squared distance over all four ARGB channels, and the strict < keeps the lowest index
     * on ties. The largest possible distance is 4*255*255 = 260100, well inside Int.
     */
    private fun findClosestColorIndex(color: Int, palette: IndexColorModel): Int {
        var closestIndex = 0
        var closestDistance = Int.MAX_VALUE

        for (i in 0 until palette.mapSize) {
            val r = palette.getRed(i)
            val g = palette.getGreen(i)
            val b = palette.getBlue(i)
            val a = palette.getAlpha(i)

            val cr = (color shr 16) and 0xFF
            val cg = (color shr 8) and 0xFF
            val cb = color and 0xFF
            val ca = (color shr 24) and 0xFF

            val distance = (cr - r) * (cr - r) +
                    (cg - g) * (cg - g) +
                    (cb - b) * (cb - b) +
                    (ca - a) * (ca - a)

            if (distance < closestDistance) {
                closestDistance = distance
                closestIndex = i
            }
        }
        return closestIndex
    }

    /**
     * The channel ranges are computed once at construction. Alpha takes no part in the range,
     * volume or split, but it is averaged.
     */
    private class ColorBox(private val colors: List<Int>) {
        private val redRange = getRange { (it shr 16) and 0xFF }
        private val greenRange = getRange { (it shr 8) and 0xFF }
        private val blueRange = getRange { it and 0xFF }

        /**
         * Example: red 10..20, green 0..0 and blue 5..9 give 11*1*5 = 55.
         */
        fun getVolume(): Int {
            return (redRange.second - redRange.first + 1) *
                    (greenRange.second - greenRange.first + 1) *
                    (blueRange.second - blueRange.first + 1)
        }

        fun split(): List<ColorBox> {
            val redSpan = redRange.second - redRange.first
            val greenSpan = greenRange.second - greenRange.first
            val blueSpan = blueRange.second - blueRange.first

            // On ties red wins over green, and green wins over blue.
            val longestAxis = if (redSpan >= greenSpan && redSpan >= blueSpan) {
                16 // Red axis
            } else if (greenSpan >= blueSpan) {
                8 // Green axis
            } else {
                0 // Blue axis
            }

            // longestAxis is the shift of the chosen channel's byte. Cutting the sorted list at
            // size/2 gives halves of size/2 and size - size/2, so 5 colours split into 2 and 3.
            val sortedColors = colors.sortedBy { (it shr longestAxis) and 0xFF }
            val mid = sortedColors.size / 2

            return listOf(
                ColorBox(sortedColors.subList(0, mid)),
                ColorBox(sortedColors.subList(mid, sortedColors.size))
            )
        }

        fun getAverageColor(): Int {
            // The sums are Long so that many channel values add up without overflow. Each average
            // truncates, so red values 10 and 13 give 23 / 2 = 11.
            val (rSum, gSum, bSum, aSum) = colors.fold(Quadruple(0L, 0L, 0L, 0L)) { acc, color ->
                Quadruple(
                    acc.first + ((color shr 16) and 0xFF),
                    acc.second + ((color shr 8) and 0xFF),
                    acc.third + (color and 0xFF),
                    acc.fourth + ((color shr 24) and 0xFF)
                )
            }
            val size = colors.size
            // An empty box, which a split of a single colour produces, yields 0.
            if (size == 0) return 0
            return ((aSum / size).toInt() shl 24) or
                    ((rSum / size).toInt() shl 16) or
                    ((gSum / size).toInt() shl 8) or
                    (bSum / size).toInt()
        }

        /**
         * For an empty colour list the range falls back to 0..255.
         */
        private fun getRange(selector: (Int) -> Int): Pair<Int, Int> {
            val values = colors.map(selector)
            val min = values.minOrNull() ?: 0
            val max = values.maxOrNull() ?: 255
            return min to max
        }
    }

    /**
     * Carries the four running channel sums through the fold in getAverageColor.
     */
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
