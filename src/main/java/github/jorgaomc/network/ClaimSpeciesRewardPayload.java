/*
 * Network message naming one species whose reward is being claimed, with its own channel id and a
 * codec for sending it.
 */
package github.jorgaomc.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClaimSpeciesRewardPayload(String speciesKey) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("cobblemonresearchtasks", "claim_species_reward");
    public static final Type<ClaimSpeciesRewardPayload> TYPE = new Type<>(ID);
    /**
     * Sends the key as a length-prefixed UTF-8 string and rebuilds the record from it; the text is
     * not normalized, so it arrives in whatever case the sender used.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimSpeciesRewardPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ClaimSpeciesRewardPayload::speciesKey,
            ClaimSpeciesRewardPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
