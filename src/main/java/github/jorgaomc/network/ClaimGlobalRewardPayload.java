/*
 * Network message carrying one global reward tier to claim, with its own channel id and a codec
 * for sending it.
 */
package github.jorgaomc.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClaimGlobalRewardPayload(int tier) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "claim_global_reward");
    public static final Type<ClaimGlobalRewardPayload> TYPE = new Type<>(ID);
    /**
     * Writes the tier as a variable-length int, so a small tier number takes a single byte;
     * decoding rebuilds the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimGlobalRewardPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ClaimGlobalRewardPayload::tier,
            ClaimGlobalRewardPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
