/*
 * Right-clicking the item on the server turns the player's mastery snapshot JSON from
 * MasteryManager into gzipped UTF-8 bytes and sends them to that player's client as an
 * OpenUiPayload. An IOException while compressing is logged and nothing is sent, and the use
 * reports success on both sides whatever happens.
 */
package github.jorgaomc.item;

import github.jorgaomc.CobblemonResearchTasks;
import github.jorgaomc.network.OpenUiPayload;
import github.jorgaomc.storage.MasteryManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ResearchBookItem extends Item {
    public ResearchBookItem(Properties properties) {
        super(properties);
    }

    // Right-click: send the player's snapshot (gzipped JSON) so the client opens the mastery screen
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server side, with a ServerPlayer, builds and sends the snapshot; on the client
        // the call just falls through to the success result.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            try {
                String snapshot = MasteryManager.get().buildPlayerSnapshotJson(sp.getUUID());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Closing the gzip stream before toByteArray writes its last compressed block and
                // trailer, so the payload holds a complete gzip stream.
                try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                    gz.write(snapshot.getBytes(StandardCharsets.UTF_8));
                }
                ServerPlayNetworking.send(sp, new OpenUiPayload(bytes.toByteArray()));
            } catch (IOException e) {
                CobblemonResearchTasks.LOGGER.warn("Failed to open the research book", e);
            }
        }
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }
}
