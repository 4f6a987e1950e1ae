// Stand-in for Minecraft's ByteBufCodecs (not the real class): codecs of the plain value types.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(RegistryFriendlyByteBuf::writeVarInt, RegistryFriendlyByteBuf::readVarInt);
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(RegistryFriendlyByteBuf::writeUtf, RegistryFriendlyByteBuf::readUtf);
    public static final StreamCodec<RegistryFriendlyByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(RegistryFriendlyByteBuf::writeByteArray, RegistryFriendlyByteBuf::readByteArray);

    private ByteBufCodecs() {}
}
