/*
 * Writes and reads RenderMapTile.Data as a fixed sequence of values through SimpleSerializer
 * adapters, so read must consume fields in exactly the order write emits them.
 */
package com.evvovan.evvovan_lite_map

import java.awt.Rectangle
import java.io.DataInputStream
import java.io.DataOutputStream

import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation

class TileDataSerializer : SimpleSerializer.Adapter<RenderMapTile.Data> {
    /**
     * The non-null assertions make a missing adapter registration fail as soon as this serializer
     * is constructed.
     */
    val aString = SimpleSerializer.Adapters.getAdapter(String::class.java)!!
    val aResLoc = SimpleSerializer.Adapters.getAdapter(ResourceLocation::class.java)!!
    val aRectangle = SimpleSerializer.Adapters.getAdapter(Rectangle::class.java)!!
    val aListCoord2D = SimpleSerializer.Adapters.ACollection(Coord2D::class.java)
    val aListBlockPos = SimpleSerializer.Adapters.ACollection(BlockPos::class.java)
    val aNullableInt = SimpleSerializer.Adapters.ANullable(Int::class.java)

    override fun write(output: DataOutputStream, data: RenderMapTile.Data) {
        aResLoc.write(output, data.levelDimension)
        aString.write(output, data.traceMode.id)
        aRectangle.write(output, data.rangeBlockPosCoordinates)
        output.writeBoolean(data.isAllTraceTileLoadCompletely)
        aListCoord2D.write(output, data.getUnloadedBlockPos { it })
        aListBlockPos.write(output, data.getTempBlockPos { it })
        aNullableInt.write(output, data.isRequestedForUpdate?.value)
    }

    override fun read(input: DataInputStream): RenderMapTile.Data {
        val data = RenderMapTile.Data(
            aResLoc.read(input),
            traceMode = object : RenderMapTile.TraceMode {
                // The trace mode is rebuilt as an anonymous object carrying only the stored id.
                override val id: String = aString.read(input)
            },
            rangeBlockPosCoordinates = aRectangle.read(input),
        )

        data.isAllTraceTileLoadCompletely = input.readBoolean()
        // The lambda receives the tile's collection; write passes it out unchanged and read
        // appends the decoded entries to it.
        data.getUnloadedBlockPos { it.addAll(aListCoord2D.read(input)) }
        data.getTempBlockPos { it.addAll(aListBlockPos.read(input)) }

        val requestValue = aNullableInt.read(input)
        // A null value restores no request; otherwise an anonymous RequestUpdate holding only that
        // value is created.
        val requestUpdate = if (requestValue != null) object : RenderMapTile.RequestUpdate {
            override val value: Int = requestValue
        } else null

        data.isRequestedForUpdate = requestUpdate
        // Set last, so the loaded tile starts unmodified regardless of the assignments above.
        data.isModified = false

        return data
    }
}
