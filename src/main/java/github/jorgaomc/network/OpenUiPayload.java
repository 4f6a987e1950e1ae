/*
 * Network message whose whole content is one byte array, with its own channel id and a codec for
 * sending it.
 */
package github.jorgaomc.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenUiPayload(byte[] snapshotGzip) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "open_ui");
    public static final Type<OpenUiPayload> TYPE = new Type<>(ID);
    /**
     * BYTE_ARRAY writes a length prefix followed by the bytes; because the component is an array,
     * the record's equals compares it by reference, not by content.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenUiPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE_ARRAY, OpenUiPayload::snapshotGzip,
            OpenUiPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
