/*
 * Writes and reads values as raw binary through DataOutputStream and DataInputStream, using
 * per-type adapters kept in a static map keyed by Class. Callers fetch an adapter with getAdapter
 * and must read values in exactly the order they were written, because the stream holds no type
 * tags, names or separators. ANullable and ACollection wrap the registered adapter for a given
 * class, adding a presence flag or an element count in front of its bytes. The ResourceLocation
 * adapter reuses the String adapter for both of its parts.
 */
package com.evvovan.evvovan_lite_map

import java.awt.Rectangle
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation

class SimpleSerializer {

    /**
     * An implementation's read must consume exactly the bytes its write produced, since nothing in
     * the stream marks where one value ends and the next begins.
     */
    interface Adapter<T> {
        fun write(output: DataOutputStream, data: T)
        fun read(input: DataInputStream): T
    }

    interface NullableAdapter<T> {
        fun write(output: DataOutputStream, data: T?)
        fun read(input: DataInputStream): T?
    }

    class Adapters {

        companion object {
            /**
             * Lookup uses the exact Class as key, so an object whose runtime class is a subclass
             * of a registered type finds no adapter under its own class; Int::class.java here is
             * the primitive int class.
             */
            private val defaultAdapters = ConcurrentHashMap<Class<*>, Adapter<*>>().apply {
                put(String::class.java, object : Adapter<String> {
                    override fun write(output: DataOutputStream, data: String) {
                        val dataBytes = data.toByteArray()

                        // Layout is a 4-byte big-endian byte count followed by the encoded bytes,
                        // so "ab" takes 6 bytes; the count is in bytes, not characters.
                        output.writeInt(dataBytes.size)
                        output.write(dataBytes)
                    }

                    override fun read(input: DataInputStream): String {
                        // A negative count makes the ByteArray constructor throw, and a stream
                        // ending early makes readFully throw EOFException.
                        val size = input.readInt()
                        val bytes = ByteArray(size)

                        input.readFully(bytes)

                        return String(bytes)
                    }
                })
                put(Int::class.java, object : Adapter<Int> {
                    override fun write(output: DataOutputStream, data: Int) {
                        output.writeInt(data)
                    }

                    override fun read(input: DataInputStream): Int {
                        return input.readInt()
                    }
                })
                put(Rectangle::class.java, object : Adapter<Rectangle> {
                    override fun write(output: DataOutputStream, data: Rectangle) {
                        // XYWH
                        output.writeInt(data.x)
                        output.writeInt(data.y)
                        output.writeInt(data.width)
                        output.writeInt(data.height)
                    }

                    override fun read(input: DataInputStream): Rectangle {
                        return Rectangle(input.readInt(), input.readInt(), input.readInt(), input.readInt())
                    }

                })
                put(ResourceLocation::class.java, object : Adapter<ResourceLocation> {
                    override fun write(output: DataOutputStream, data: ResourceLocation) {
                        // The !! throws if String has no adapter; it is registered earlier in this
                        // same map.
                        val stringAdapter = getAdapter(String::class.java)!!

                        // NS -> Path
                        stringAdapter.write(output, data.namespace)
                        stringAdapter.write(output, data.path)
                    }

                    override fun read(input: DataInputStream): ResourceLocation {
                        val stringAdapter = getAdapter(String::class.java)!!

                        // Kotlin evaluates arguments left to right, so the namespace is read
                        // before the path, matching the order in which write stored them.
                        return ResourceLocation.fromNamespaceAndPath(
                            stringAdapter.read(input),
                            stringAdapter.read(input)
                        )
                    }
                })
                put(Coord2D::class.java, object : Adapter<Coord2D> {
                    override fun write(output: DataOutputStream, data: Coord2D) {
                        // Eight bytes in total: x, then y, each as a 4-byte int.
                        output.writeInt(data.x)
                        output.writeInt(data.y)
                    }

                    override fun read(input: DataInputStream): Coord2D {
                        return Coord2D(input.readInt(), input.readInt())
                    }

                })
                put(BlockPos::class.java, object : Adapter<BlockPos> {
                    override fun write(output: DataOutputStream, data: BlockPos) {
                        output.writeInt(data.x)
                        output.writeInt(data.y)
                        output.writeInt(data.z)
                    }

                    override fun read(input: DataInputStream): BlockPos {
                        return BlockPos(input.readInt(), input.readInt(), input.readInt())
                    }

                })
            }

            @Suppress("UNCHECKED_CAST")
            fun <T> getAdapter(clazz: Class<T>): Adapter<T>? {
                // Returns null for any class not in the map; the cast is unchecked, so it cannot
                // itself detect a mismatched adapter.
                return defaultAdapters[clazz] as Adapter<T>?
            }
        }

        /**
         * Prefixes each value with one boolean byte: a nullable Int of 5 is written as 01 00 00 00
         * 05, while null is the single byte 00.
         */
        class ANullable<T>(val clazz: Class<T>) : NullableAdapter<T> {
            override fun write(output: DataOutputStream, data: T?) {
                // The adapter is looked up before the null check, so a class with no registered
                // adapter throws even when data is null.
                val dataAdapter = getAdapter(clazz)!!

                if (data == null)
                    output.writeBoolean(false)
                else {
                    output.writeBoolean(true) // It is not null, hence we store true
                    dataAdapter.write(output, data)
                }
            }

            override fun read(input: DataInputStream): T? {
                val dataAdapter = getAdapter(clazz)!!
                val isNotNull = input.readBoolean()

                return if (isNotNull)
                    dataAdapter.read(input)
                else
                    null
            }
        }

        /**
         * Stores a 4-byte element count followed by each element in the collection's iteration
         * order; two Coord2D values take 4 + 2 × 8 = 20 bytes.
         */
        class ACollection<T>(val elementClazz: Class<T>) : Adapter<Collection<T>> {
            override fun write(output: DataOutputStream, data: Collection<T>) {
                val eAdapter = getAdapter(elementClazz)!!

                output.writeInt(data.size)
                for (d in data)
                    eAdapter.write(output, d)
            }

            override fun read(input: DataInputStream): Collection<T> {
                val eAdapter = getAdapter(elementClazz)!!
                val size = input.readInt()
                // Reading always yields an ArrayList, whatever collection type was written; a
                // negative count from the stream makes this constructor throw.
                val elements = ArrayList<T>(size)

                repeat(size) {
                    elements.add(eAdapter.read(input))
                }

                return elements
            }
        }
    }
}
