/*
 * Image helpers for NativeImage pixel data: nearest-neighbour resizing from an image or an atlas
 * sprite, colour tinting, rectangle copying, alpha-masked overlaying and quarter-turn rotation.
 * Every pixel loop starts one BaseThreadWorks task per row, so each task writes only its own row
 * of the target, and joinAll is called before the method returns. Pixels are packed ints with
 * alpha in the top byte. rotate90 converts an integer difference into one of the four angles that
 * rotate accepts.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.renderer.texture.TextureAtlasSprite

class TextureTools {
    companion object {

        /**
         * A simple nearest neighbor algorithm to resize a NativeImage
         */
        fun resizeNativeImage(source: NativeImage, newWidth: Int, newHeight: Int, threadWorks: BaseThreadWorks): NativeImage {
            val resizedImage = NativeImage(newWidth, newHeight, false)

            // Each row becomes a separate task that captures its own y.
            for (y in 0 until newHeight) {
                threadWorks.startTask("resizeNativeImage") {

                    for (x in 0 until newWidth) {
                        // The source column is x scaled by source/target width, then rounded; for
                        // a 16-pixel source resized to 4, columns 0..3 sample 0, 4, 8 and 12. The
                        // clamp is needed when upscaling more than twice: with a 1-pixel source
                        // and a width of 4, x = 3 gives 0.75, which rounds to 1 and is clamped
                        // back to 0.
                        val srcX = ((x * source.width) / newWidth.toFloat())
                            .roundToInt()
                            .coerceIn(0, source.width - 1)
                        val srcY = ((y * source.height) / newHeight.toFloat())
                            .roundToInt()
                            .coerceIn(0, source.height - 1)
                        val color = source.getPixelRGBA(srcX, srcY)

                        resizedImage.setPixelRGBA(x, y, color)
                    }
                }
            }

            threadWorks.joinAll() // We wait until all threads are done

            return resizedImage
        }

        /**
         * A simple nearest neighbor algorithm to resize a TextureAtlasSprite into a NativeImage
         */
        fun resizeNativeImage(
            source: TextureAtlasSprite,
            newWidth: Int,
            newHeight: Int,
            threadWorks: BaseThreadWorks
        ): NativeImage {
            val resizedImage = NativeImage(newWidth, newHeight, false)
            // Sizes come from the sprite's contents, so the mapping is relative to the sprite's
            // own width and height.
            val spriteContent = source.contents()
            val sourceWidth = spriteContent.width()
            val sourceHeight = spriteContent.height()

            for (y in 0 until newHeight) {
                threadWorks.startTask("resizeNativeImage") {
                    for (x in 0 until newWidth) {
                        val srcX = ((x * sourceWidth) / newWidth.toFloat())
                            .roundToInt()
                            .coerceIn(0, sourceWidth - 1)
                        val srcY = ((y * sourceHeight) / newHeight.toFloat())
                            .roundToInt()
                            .coerceIn(0, sourceHeight - 1)
                        // The same rounding and clamping as the NativeImage overload applies, so
                        // srcX and srcY stay inside the sprite's size.
                        val color = source.getPixelRGBA(0, srcX, srcY)
                        resizedImage.setPixelRGBA(x, y, color)
                    }
                }
            }

            threadWorks.joinAll() // waits for all previously started tasks

            return resizedImage
        }

        /**
         * Multiplies each of the pixel's lower three bytes by the tint's byte in the same
         * position, divided by 255; the pixel's alpha byte is kept unchanged.
         */
        fun applyTint(image: NativeImage, tintColor: Int, threadWorks: BaseThreadWorks) {
            val height = image.height

            for (y in 0..<height) {
                threadWorks.startTask("applyTint") {
                    val width = image.width

                    for (x in 0..<width) {
                        val originalColor = image.getPixelRGBA(x, y)
                        val alpha = (originalColor shr 24) and 0xFF
                        val red = (originalColor shr 16) and 0xFF
                        val green = (originalColor shr 8) and 0xFF
                        val blue = originalColor and 0xFF

                        // Only the low 24 bits of tintColor are used, so any alpha in its top byte
                        // has no effect.
                        val tintRed = (tintColor shr 16) and 0xFF
                        val tintGreen = (tintColor shr 8) and 0xFF
                        val tintBlue = tintColor and 0xFF

                        // Integer division truncates: a channel of 200 under a tint of 128 gives
                        // 200 × 128 / 255 = 100.
                        val newRed = (red * tintRed / 255).coerceIn(0, 255)
                        val newGreen = (green * tintGreen / 255).coerceIn(0, 255)
                        val newBlue = (blue * tintBlue / 255).coerceIn(0, 255)

                        val tintedColor = (alpha shl 24) or (newRed shl 16) or (newGreen shl 8) or newBlue
                        image.setPixelRGBA(x, y, tintedColor)
                    }
                }
            }

            threadWorks.joinAll()
        }


        /**
         * Scales all four channels, including alpha, by float factors; results are truncated
         * toward zero and clamped, so factors above 1 saturate at 255 and negative factors give 0.
         */
        fun applyTint(image: NativeImage, tintR: Float, tintG: Float, tintB: Float, tintA: Float, threadWorks: BaseThreadWorks) {
            for (y in 0..<image.height) {
                threadWorks.startTask("applyTint") {
                    for (x in 0..<image.width) {
                        val pixel = image.getPixelRGBA(x, y)
                        // Bits 16–23 are treated as blue and the low byte as red, and the pixel is
                        // written back with the same packing.
                        val a = (pixel shr 24) and 0xFF
                        val b = (pixel shr 16) and 0xFF
                        val g = (pixel shr 8) and 0xFF
                        val r = pixel and 0xFF

                        // For example, r = 200 with tintR = 1.5 gives 300, which is clamped to
                        // 255.
                        val newR = (r * tintR).toInt().coerceIn(0, 255)
                        val newG = (g * tintG).toInt().coerceIn(0, 255)
                        val newB = (b * tintB).toInt().coerceIn(0, 255)
                        val newA = (a * tintA).toInt().coerceIn(0, 255)

                        image.setPixelRGBA(x, y, (newA shl 24) or (newB shl 16) or (newG shl 8) or newR)
                    }
                }
            }

            threadWorks.joinAll()
        }

        /**
         * Copies a widthFrom × heightFrom block pixel by pixel; nothing is clipped, so callers
         * must keep both the source rectangle and its destination inside their images.
         */
        fun copyRect(
            source: NativeImage,
            target: NativeImage,
            xFrom: Int,
            yFrom: Int,
            widthFrom: Int,
            heightFrom: Int,
            xTo: Int,
            yTo: Int,
            threadWorks: BaseThreadWorks
        ) {
            for (y in 0..<heightFrom) {
                threadWorks.startTask("copyRect") {
                    for (x in 0..<widthFrom) {
                        val color = source.getPixelRGBA(xFrom + x, yFrom + y)
                        target.setPixelRGBA(xTo + x, yTo + y, color)
                    }
                }
            }

            threadWorks.joinAll()
        }

        fun patch(container: NativeImage, patch: NativeImage, xOffset: Int, yOffset: Int, threadWorks: BaseThreadWorks) {
            // Only the overlap with the container is visited: with an 8-wide patch at xOffset −3
            // on a 16-wide container, x runs 0..4 and reads patch columns 3..7. When there is no
            // overlap, the start is at or past the end and the loops do nothing.
            val startX = max(0, xOffset)
            val startY = max(0, yOffset)
            val endX = min(container.width, xOffset + patch.width)
            val endY = min(container.height, yOffset + patch.height)

            for (y in startY..<endY) {
                threadWorks.startTask("TextureTools.patch") {
                    for (x in startX..<endX) {
                        val patchX = x - xOffset
                        val patchY = y - yOffset

                        val patchPixel = patch.getPixelRGBA(patchX, patchY)

                        // Any pixel with nonzero alpha fully replaces the container pixel and
                        // fully transparent pixels are skipped; nothing is blended.
                        if (((patchPixel shr 24) and 0xFF) > 0)
                            container.setPixelRGBA(x, y, patchPixel)
                    }
                }
            }

            threadWorks.joinAll()
        }

        fun rotate(source: NativeImage, rotation: Int, threadWorks: BaseThreadWorks): NativeImage {
            // At 90 and 270 the width and height swap, so a 16×8 source yields an 8×16 result.
            val rotatedWidth = if (rotation % 180 == 0) source.width else source.height
            val rotatedHeight = if (rotation % 180 == 0) source.height else source.width
            val rotated = NativeImage(rotatedWidth, rotatedHeight, true)

            for (y in 0..<source.height) {
                threadWorks.startTask("TextureTools.rotate") {
                    for (x in 0..<source.width) {
                        val pixel = source.getPixelRGBA(x, y)
                        val (rotatedX, rotatedY) = when (rotation) {
                            0 -> x to y
                            // At 90, the source's top-right pixel (width − 1, 0) lands at (0, 0);
                            // at 270 the top-left (0, 0) lands at (height − 1, 0). Any value other
                            // than 0, 90, 180 or 270 reaches the else branch and throws inside the
                            // row task.
                            90 -> y to (source.width - 1 - x)
                            180 -> (source.width - 1 - x) to (source.height - 1 - y)
                            270 -> (source.height - 1 - y) to x
                            else -> throw IllegalArgumentException("Invalid rotation")
                        }

                        rotated.setPixelRGBA(rotatedX, rotatedY, pixel)
                    }
                }
            }

            threadWorks.joinAll()

            return rotated
        }

        /**
         * Reduces the difference modulo 4 into 0..3 and multiplies by 90. Kotlin's % keeps the
         * sign of the dividend, so reference 1 with minReference 2 gives −1, which is shifted to 3
         * and returns 270. The result is always 0, 90, 180 or 270, the values rotate accepts.
         */
        fun rotate90(reference: Int, minReference: Int): Int {
            return (((reference - minReference) % 4)
                .let { if (it < 0) it + 4 else it }) * 90
        }

    }
}
