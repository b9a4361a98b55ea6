/*
 * Stores map tiles, each a serialized data record plus a texture image, per registry key, and
 * keeps a bounded in-memory record of which tiles are known to be stored. The base class's load,
 * save, isTextureExists and delete call backend hooks, then update that record from the token each
 * hook returns. FileMode keeps two files per tile. DBMode keeps one SQLite row per tile, with
 * CRC32 checksums that let a save skip unchanged columns. A load succeeds only when both data and
 * texture decode; a tile missing either one is deleted from storage and from the record.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import org.sqlite.SQLiteDataSource
import java.awt.Rectangle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.sql.Connection
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter

abstract class TileDataStorage<T> {
    companion object {
        /**
         * Capacity handed to every TileCacheLimit built here, in the base class and in DBMode.
         */
        private const val CACHE_TILE_LIMIT = 1000
        private val serializer = TileDataSerializer()
        /**
         * Re-encodes image bytes as PNG with explicit compression settings. If any step throws,
         * for example when ImageIO cannot read the input, the input bytes are returned unchanged,
         * so the result is never null.
         */
        fun imageCompressor(imageByteArray: ByteArray): ByteArray {
            var outputStream: ByteArrayOutputStream? = null
            var writer: ImageWriter? = null
            var result: ByteArray? = null
            try {
                outputStream = ByteArrayOutputStream()
                writer = ImageIO.getImageWritersByFormatName("png").next()
                val params = writer.defaultWriteParam
                params.compressionMode = ImageWriteParam.MODE_EXPLICIT
                params.compressionQuality = 0f // 0.0f-1.0f
                writer.output = ImageIO.createImageOutputStream(outputStream)
                val image = ImageIO.read(ByteArrayInputStream(imageByteArray))
                writer.write(null, IIOImage(image, null, null), params)
                result = outputStream.toByteArray()
                outputStream.close()
                writer.dispose()
            } catch (e: Exception) {
                outputStream?.close()
                writer?.dispose()
                result = imageByteArray
            }
            // Both paths assign result before this point, so the non-null assertion holds.
            return result!!
        }

        // Samples random pixels: too many black ones or any fully transparent one marks the image as corrupt
        fun isImageCorrupt(nativeImage: NativeImage): Boolean {
            val width = nativeImage.getWidth()
            val height = nativeImage.getHeight()
            val sampleRate = 0.1
            val sampleCount = (width * height * sampleRate).toInt()
            var blackPixelCount = 0
            val threshold = (sampleCount * 0.7).toInt()
            for (i in 0..<sampleCount) {
                val x = (Math.random() * width).toInt()
                val y = (Math.random() * height).toInt()
                val color = nativeImage.getPixelRGBA(x, y)
                // Only the low 24 bits are compared, so alpha is ignored and any fully black pixel
                // counts.
                if ((color and 0x00FFFFFF) == 0x00000000) {
                    blackPixelCount += 1
                    if (blackPixelCount >= threshold) {
                        return true
                    }
                }
                // A single sampled pixel with alpha 0 is enough to flag the image, even if the
                // black threshold was never reached.
                if (((color shr 24) and 0xFF) == 0x00) {
                    return true
                }
            }
            return false
        }
    }




    /**
     * Base token type stored in the tile record. FileMode uses it as a bare presence marker, while
     * DBMode subclasses it to carry checksums.
     */
    open class Cache





    /**
     * Base methods reach the record only through getAvailableTileId(), so a subclass that
     * overrides the getter, as DBMode does, supplies its own record.
     */
    private val availableTileId = TileCacheLimit<T>(CACHE_TILE_LIMIT)

    open fun getAvailableTileId(): TileCacheLimit<T> = availableTileId

    abstract fun loadFromStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String, threadWorks: BaseThreadWorks): Pair<RenderMapTile.Data?, T?>
    abstract fun isTextureExistsInStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String): Pair<Boolean, T?>
    /**
     * Subclasses call this first and then remove the stored bytes. The string id is turned back
     * into the Rectangle key used by the record.
     */
    open fun delete(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String) {
        getAvailableTileId().remove(CommonTools.stringResLocPathToRectangle(tileId))
    }




    /**
     * The Rectangle is converted to the string id used as file name or row key. Data can come back
     * without a token, as FileMode does after discarding an incomplete tile, and then the record
     * is left unchanged.
     */
    fun load(runTimeRegKey: RenderRegistries.RegistryKey, tileId: Rectangle, threadWorks: BaseThreadWorks): RenderMapTile.Data? {
        val tileIdStr = CommonTools.rectangleToStringResLocPath(tileId)
        val (data, cache) = loadFromStorage(runTimeRegKey, tileIdStr, threadWorks)
        if (cache != null) {
            getAvailableTileId().set(tileId, cache)
        }
        return data
    }

    abstract fun saveToStorage(data: RenderMapTile.Data, threadWorks: BaseThreadWorks, onComplete: ((T?) -> Unit))
    /**
     * onComplete runs before the record is updated. In FileMode the callback runs inside a
     * background task; in DBMode it runs on the calling thread.
     */
    fun save(data: RenderMapTile.Data, threadWorks: BaseThreadWorks, onComplete: (() -> Unit)? = null) {
        saveToStorage(data, threadWorks) {
            onComplete?.invoke()
            if (it != null) {
                getAvailableTileId().set(data.rangeBlockPosCoordinates, it)
            } else {
                getAvailableTileId().get(data.rangeBlockPosCoordinates)
            }
        }
    }

    /**
     * A record hit answers without touching storage. On a miss, a positive storage answer seeds
     * the record. The non-null assertion relies on both backends returning a token whenever exists
     * is true.
     */
    fun isTextureExists(runTimeRegKey: RenderRegistries.RegistryKey, tileId: Rectangle): Boolean {
        if (getAvailableTileId().contains(tileId)) {
            return true
        }
        val (exists, cache) = isTextureExistsInStorage(runTimeRegKey, CommonTools.rectangleToStringResLocPath(tileId))
        if (exists) {
            getAvailableTileId().set(tileId, cache!!)
        }
        return exists
    }

    /**
     * Only empties the record here; DBMode extends this to flush and close its connections.
     */
    open fun close(threadWorks: BaseThreadWorks) {
        getAvailableTileId().clear()
    }

    fun clearExpiredCache() {
        getAvailableTileId().collect()
    }





    /**
     * Stores tile data under tile_data and the texture under tile_texture, each file named by the
     * tile's string id. Its tokens carry no information, so an entry in the record only marks the
     * tile as present.
     */
    class FileMode : TileDataStorage<TileDataStorage.Cache>() {
        companion object {
            /**
             * Creates the directory on every call if it is missing. The absolute path has no
             * trailing separator, so callers append "/" and the id.
             */
            val TILE_TEXTURE_PATH = { regKey: RenderRegistries.RegistryKey ->
                val path = regKey.key
                File("${RealtimeMap.SAVE_PATH}/${path}/tile_texture/").let { dir ->
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    dir
                }.absolutePath
            }

            val TILE_DATA_PATH = { regKey: RenderRegistries.RegistryKey ->
                val path = regKey.key
                File("${RealtimeMap.SAVE_PATH}/${path}/tile_data/").let { dir ->
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    dir
                }.absolutePath
            }
        }

        /**
         * The stored bytes are the re-encoded PNG, or the raw bytes if re-encoding failed.
         */
        private fun saveNativeImage(filePath: String, image: NativeImage) {
            val file = File(filePath)
            val bytes = image.asByteArray()
            CommonTools.updateDifferences(file, imageCompressor(bytes))
        }


        /**
         * Writes the serialized record to tile_data/<id>, replacing any earlier file with that
         * name.
         */
        private fun writeData(tileIdStr: String, data: RenderMapTile.Data) {
            val filePath = TILE_DATA_PATH(data.runTimeRegKey)+"/${tileIdStr}"
            val dOutStream = DataOutputStream(FileOutputStream(filePath))
            serializer.write(dOutStream, data)
        }
        /**
         * Any read or deserialization error is logged and turned into null, which loadFromStorage
         * treats as a missing half and then deletes the tile.
         */
        private fun readData(filePath: String): RenderMapTile.Data? {
            return try {
                val dInStream = DataInputStream(FileInputStream(filePath))
                serializer.read(dInStream)
            } catch (e: Exception) {
                RealtimeMap.LOGGER.info("[readData $filePath]\n${e.message}\n\n${e.stackTraceToString()}")
                null
            }
        }

        override fun delete(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String) {
            super.delete(runTimeRegKey, tileId)
            val filePath = TILE_DATA_PATH(runTimeRegKey)+"/${tileId}"
            val texturePath = TILE_TEXTURE_PATH(runTimeRegKey)+"/${tileId}"
            File(filePath).delete()
            File(texturePath).delete()
        }

        /**
         * An unmodified tile reports null at once on the caller's thread. Otherwise the data file
         * is written before the texture, and a tile without a texture still writes its data and
         * reports a token.
         */
        override fun saveToStorage(data: RenderMapTile.Data, threadWorks: BaseThreadWorks, onComplete: ((Cache?) -> Unit)) {
            if (!data.isModified) {
                onComplete(null)
                return
            }
            threadWorks.startTask("saveDataToStorage 256") {
                val tileId = CommonTools.rectangleToStringResLocPath(data.rangeBlockPosCoordinates)
                val texture = data.texture
                writeData(tileId, data)
                if (texture != null) {
                    saveNativeImage(TILE_TEXTURE_PATH(data.runTimeRegKey) + "/${tileId}", texture)
                }
                onComplete(Cache())
            }
        }

        /**
         * The data and texture files are read in two tasks, and both local results are read only
         * after threadWorks.joinAll(). Success attaches the texture, clears isModified so a
         * following save is skipped, and pushes the tile to the runtime registries.
         */
        override fun loadFromStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String, threadWorks: BaseThreadWorks): Pair<RenderMapTile.Data?, Cache?> {
            val filePath = TILE_DATA_PATH(runTimeRegKey)+"/${tileId}"
            val dataFile = File(filePath)
            var tData: RenderMapTile.Data? = null
            threadWorks.startTask("loadData 282") {
                tData = if (dataFile.exists()) readData(filePath) else null
            }
            var texture: NativeImage? = null
            // The texture file shares its name with the data file, which is the tile id.
            val texturePath = TILE_TEXTURE_PATH(runTimeRegKey) + "/${dataFile.name}"
            val textureFile = File(texturePath)
            threadWorks.startTask("loadData 292") {
                texture = if (textureFile.exists()) try {
                    NativeImage.read(textureFile.readBytes())
                } catch (e: Exception) { null } else null
            }
            threadWorks.joinAll()
            if (tData != null && texture != null) {
                tData!!.texture = texture
                tData!!.isModified = false
                tData!!.pushToRuntimeRegistries()
            } else {
                // The half-loaded texture is released before both files and the record entry are
                // removed.
                texture?.close()
                delete(runTimeRegKey, dataFile.name)
                return tData to null
            }
            return tData to Cache()
        }

        /**
         * Checks only the texture file and always returns a token; the base class uses that token
         * only when exists is true.
         */
        override fun isTextureExistsInStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String): Pair<Boolean, Cache?> {
            val filePath = TILE_TEXTURE_PATH(runTimeRegKey)+"/${tileId}"
            return File(filePath).exists() to Cache()
        }
    }

    /**
     * Keeps one SQLite database per registry key, with one row per tile holding the data blob, the
     * compressed texture blob and a CRC32 of each. Record tokens hold the last known checksums so
     * a save can compare against them without reading blobs.
     */
    class DBMode : TileDataStorage<DBMode.Cache>() {
        class Cache(val dataCRC: Long, val texCRC: Long) : TileDataStorage.Cache()

        private val availableTileId = TileCacheLimit<Cache>(CACHE_TILE_LIMIT)

        override fun getAvailableTileId(): TileCacheLimit<Cache> = availableTileId

        /**
         * Connections are opened lazily per key by getDB and reused until close() clears the map.
         */
        private val DB_CONN = ConcurrentHashMap<RenderRegistries.RegistryKey, Connection>()
        companion object {
            val DB_PATH = { regKey: RenderRegistries.RegistryKey -> File("${RealtimeMap.SAVE_PATH}/${regKey.key}.db").absolutePath }
            private const val QUERY_CREATE_TABLE = """
                CREATE TABLE IF NOT EXISTS tile (
                    id TEXT PRIMARY KEY, data BLOB, dataCRC INTEGER, texture BLOB, texCRC INTEGER
                );
            """
        }
        private fun getDB(runTimeRegKey: RenderRegistries.RegistryKey): Connection {
            DB_CONN[runTimeRegKey] ?: let {
                val dbPath = DB_PATH(runTimeRegKey)
                val isDbExists = File(dbPath).exists()
                DB_CONN[runTimeRegKey] = SQLiteDataSource().apply {
                    url = "jdbc:sqlite:${dbPath}"
                }.connection.also { c ->
                    if (!isDbExists) {
                        c.createStatement().apply {
                            execute("PRAGMA journal_mode=WAL")
                            execute(QUERY_CREATE_TABLE)
                            execute("CREATE INDEX IF NOT EXISTS idx_tileId ON tile(id)")
                            // In SQLite, a negative cache_size is measured in KiB, so -4096 is
                            // 4096 KiB.
                            execute("PRAGMA cache_size = -4096") // 4 мегабайта
                            execute("PRAGMA mmap_size = 6144")
                            execute("PRAGMA temp_store = MEMORY")
                        }.close()
                    }
                }
            }
            return DB_CONN[runTimeRegKey]!!
        }
        /**
         * A TRUNCATE checkpoint copies the WAL contents into the main database and resets the WAL
         * file to zero length.
         */
        private fun sync(conn: Connection) {
            conn.createStatement().use {
                it.execute("PRAGMA wal_checkpoint(TRUNCATE)")
            }
        }

        /**
         * This is a plain INSERT, so it fails if the id already exists because id is the primary
         * key. saveToStorage calls it only when no checksum for the tile is known.
         */
        private fun insert(conn: Connection, tileId: String, dataByteArr: ByteArray, currDataCRC: Long, texByteArr: ByteArray?, currTexCRC: Long) {
            val stmt = conn.prepareStatement("""
                INSERT INTO tile (id, data, dataCRC, texture, texCRC) 
                VALUES (?, ?, ?, ?, ?);
            """)
            stmt.setString(1, tileId)
            stmt.setBytes(2, dataByteArr)
            stmt.setLong(3, currDataCRC)
            stmt.setBytes(4, texByteArr)
            stmt.setLong(5, currTexCRC)
            stmt.executeUpdate()
            stmt.close()
        }
        /**
         * Runs one checkpoint task per open connection, ignores individual failures, and waits for
         * all of them to finish.
         */
        private fun syncData(threadWorks: BaseThreadWorks) {
            DB_CONN.values.forEach {
                threadWorks.startTask("TileDataStorage.syncData") {
                    try { sync(it) } catch (e: Exception) { null }
                }
            }
            threadWorks.joinAll()
        }

        override fun delete(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String) {
            super.delete(runTimeRegKey, tileId)
            val conn = getDB(runTimeRegKey)
            val stmt = conn.prepareStatement("DELETE FROM tile WHERE id = ?")
            stmt.setString(1, tileId)
            stmt.executeUpdate()
            stmt.close()
        }

        /**
         * Checkpoints before closing and then clears the map, so a later getDB opens a fresh
         * connection.
         */
        override fun close(threadWorks: BaseThreadWorks) {
            super.close(threadWorks)
            syncData(threadWorks)
            DB_CONN.values.forEach {
                it.close()
            }
            DB_CONN.clear()
        }

        /**
         * Runs in two phases on the caller's thread. First the record is serialized and the
         * texture compressed in parallel; then both checksums are computed in parallel while the
         * last known checksums are looked up. The result is an insert for a new tile, or an update
         * of only the columns whose checksum changed.
         */
        override fun saveToStorage(data: RenderMapTile.Data, threadWorks: BaseThreadWorks, onComplete: ((Cache?) -> Unit)) {
            if (!data.isModified) {
                onComplete(null)
                return
            }
            val tileId = data.rangeBlockPosCoordinates
            val tileIdStr = CommonTools.rectangleToStringResLocPath(tileId)

            var dataByteArr: ByteArray? = null
            var dataTask = threadWorks.startTask("dataRead") {
                val outByteArr = ByteArrayOutputStream()
                val outStream = DataOutputStream(outByteArr)
                serializer.write(outStream, data)
                dataByteArr = outByteArr.toByteArray()
            }
            var texByteArr: ByteArray? = null
            var texTask = threadWorks.startTask("texRead") {
                texByteArr = data.texture?.let { imageCompressor(it.asByteArray()) }
            }
            // Both byte arrays must be filled before the checksum tasks read them.
            dataTask.get()
            texTask.get()
            var currDataCRC: Long = 0
            dataTask = threadWorks.startTask("dataCRC") {
                val crc = CRC32()
                crc.update(dataByteArr)
                currDataCRC = crc.value
            }
            var currTexCRC: Long = 0
            texTask = threadWorks.startTask("texCRC") {
                val crc = CRC32()
                // With no texture, the CRC32 is never updated and stays at its initial value of 0.
                texByteArr?.let { crc.update(it) }
                currTexCRC = crc.value
            }
            // The record is checked first, falling back to a SELECT. A null result means no row
            // exists yet. This lookup overlaps with the checksum tasks.
            val lastCRC = getAvailableTileId().get(tileId) ?: isTextureExistsInStorage(data.runTimeRegKey, tileIdStr).second
            dataTask.get()
            texTask.get()
            val conn = getDB(data.runTimeRegKey)
            if (lastCRC == null) {
                insert(conn, tileIdStr, dataByteArr!!, currDataCRC, texByteArr, currTexCRC)
            } else {
                val dataNeedUpdate = currDataCRC != lastCRC.dataCRC
                val texNeedUpdate = currTexCRC != lastCRC.texCRC
                // Example: stored checksums (A, B) and new checksums (C, B) give dataNeedUpdate
                // only, so only data and dataCRC are written. Identical checksums write nothing
                // but still report the token.
                if (dataNeedUpdate || texNeedUpdate) {
                    val stmt = if (dataNeedUpdate && texNeedUpdate) {
                        conn.prepareStatement("UPDATE tile SET data = ?, dataCRC = ?, texture = ?, texCRC = ? WHERE id = ?")
                            .apply {
                                setBytes(1, dataByteArr)
                                setLong(2, currDataCRC)
                                setBytes(3, texByteArr)
                                setLong(4, currTexCRC)
                                setString(5, tileIdStr)
                            }
                    } else if (dataNeedUpdate) {
                        conn.prepareStatement("UPDATE tile SET data = ?, dataCRC = ? WHERE id = ?")
                            .apply {
                                setBytes(1, dataByteArr)
                                setLong(2, currDataCRC)
                                setString(3, tileIdStr)
                            }
                    } else {
                        conn.prepareStatement("UPDATE tile SET texture = ?, texCRC = ? WHERE id = ?")
                            .apply {
                                setBytes(1, texByteArr)
                                setLong(2, currTexCRC)
                                setString(3, tileIdStr)
                            }
                    }
                    stmt.executeUpdate()
                    stmt.close()
                }
            }
            // The new checksums become the record entry through save().
            onComplete(Cache(currDataCRC, currTexCRC))
        }

        /**
         * Reads a tile with one SELECT. A row whose data blob is null is deleted. Data and texture
         * decode in parallel, and both must succeed; otherwise the texture is released and the row
         * removed. A missing row returns null for both values.
         */
        override fun loadFromStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String, threadWorks: BaseThreadWorks): Pair<RenderMapTile.Data?, Cache?> {
            val conn = getDB(runTimeRegKey)
            val stmt = conn.prepareStatement("SELECT data, dataCRC, texture, texCRC FROM tile WHERE id = ?")
            stmt.setString(1, tileId)
            val result = stmt.executeQuery()
            if (result.next()) {
                val rawData = result.getBytes(1)
                if (rawData != null) {
                    var data: RenderMapTile.Data? = null
                    val dataTask = threadWorks.startTask("DBload.readData") {
                        data = try {
                            serializer.read(DataInputStream(ByteArrayInputStream(rawData)))
                        } catch (e: Exception) { null }
                    }

                    var texture: NativeImage? = null
                    // Blobs and checksum columns are read before stmt.close(), because closing a
                    // JDBC statement also closes its result set.
                    val rawTex = result.getBytes(3)
                    val texTask = threadWorks.startTask("DBload.readTex") {
                        if (rawTex != null) texture = try {
                            NativeImage.read(rawTex)
                        } catch (e: Exception) { null }
                    }
                    val dataCRC = result.getLong(2)
                    val texCRC = result.getLong(4)
                    stmt.close()
                    dataTask.get()
                    texTask.get()
                    if (data != null && texture != null) {
                        data!!.texture = texture
                        data!!.isModified = false
                        data!!.pushToRuntimeRegistries()
                        // The returned token carries the stored checksums, so the next save
                        // compares against what is actually in the row.
                        return data to Cache(dataCRC, texCRC)
                    } else {
                        texture?.close()
                        delete(runTimeRegKey, tileId)
                    }
                } else {
                    delete(runTimeRegKey, tileId)
                }
            }
            stmt.close()
            return null to null
        }

        /**
         * Tests whether the row exists, not whether its texture column is filled, and returns the
         * stored checksums as the token. It is used both by isTextureExists and by the fallback
         * lookup in saveToStorage.
         */
        override fun isTextureExistsInStorage(runTimeRegKey: RenderRegistries.RegistryKey, tileId: String): Pair<Boolean, Cache?> {
            val conn = getDB(runTimeRegKey)
            val stmt = conn.prepareStatement("SELECT id, dataCRC, texCRC FROM tile WHERE id = ?")
            stmt.setString(1, tileId)
            val result = stmt.executeQuery()
            val exists = result.next()
            val cache = if (exists) Cache(result.getLong(2), result.getLong(3)) else null
            result.close()
            stmt.close()
            return exists to cache
        }
    }

}
