package github.jorgaomc;

import github.jorgaomc.command.ResearchTasksCommand;
import github.jorgaomc.config.ConfigManager;
import github.jorgaomc.events.CobblemonMasteryEventHandler;
import github.jorgaomc.item.ResearchBookItem;
import github.jorgaomc.network.ClaimGlobalRewardPayload;
import github.jorgaomc.network.ClaimSpeciesRewardPayload;
import github.jorgaomc.network.OpenUiPayload;
import github.jorgaomc.storage.MasteryManager;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point. Payload types, the research book item, its creative tab, claim receivers and
 * the server lifecycle and tick hooks are all registered here.
 */
public class CobblemonResearchTasks implements ModInitializer {
	public static final String MOD_ID = "cobblemonresearchtasks";

	// This logger is used to write text to the console and the log file.
	// It is considered best practice to use your mod id as the logger's name.
	// That way, it's clear which mod wrote info, warnings, and errors.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Register networking payload types (UI open)
		PayloadTypeRegistry.playS2C().register(OpenUiPayload.TYPE, OpenUiPayload.CODEC);
		// C2S claims
		PayloadTypeRegistry.playC2S().register(ClaimGlobalRewardPayload.TYPE, ClaimGlobalRewardPayload.CODEC);
		// Payload types are registered before the receivers below, because a receiver can only be
		// bound to a type that is already registered.
		PayloadTypeRegistry.playC2S().register(ClaimSpeciesRewardPayload.TYPE, ClaimSpeciesRewardPayload.CODEC);

		// Load configuration
		ConfigManager.load();

		// Initialize manager early
		MasteryManager.get();

		// Register our custom item
		ResourceLocation bookId = ResourceLocation.fromNamespaceAndPath(MOD_ID, "research_book");
		// The book is registered with a maximum stack size of 1.
		Item RESEARCH_BOOK = Registry.register(
				BuiltInRegistries.ITEM,
				bookId,
				new ResearchBookItem(new Item.Properties().stacksTo(1))
		);

		// Create and register the creative tab and add the item to it
		ResourceLocation tabId = ResourceLocation.fromNamespaceAndPath(MOD_ID, "main");
		// The icon and display lambdas capture RESEARCH_BOOK, so the item must be registered
		// before the tab is built.
		CreativeModeTab group = FabricItemGroup.builder()
				.icon(() -> new ItemStack(RESEARCH_BOOK))
				.title(Component.translatable("itemGroup." + MOD_ID + ".main"))
				.displayItems((displayContext, entries) -> entries.accept(RESEARCH_BOOK))
				.build();
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, tabId, group);

		// Receivers for rewards claims
		ServerPlayNetworking.registerGlobalReceiver(ClaimGlobalRewardPayload.TYPE, (payload, context) -> {
			// Packet handlers do not run on the server thread. The claim is handed to the server
			// thread so MasteryManager is only touched there. A failed claim is logged and does
			// not disconnect the player.
			context.player().server.execute(() -> {
				try {
					MasteryManager.get().claimGlobalTier(context.player(), payload.tier());
				} catch (Exception e) {
					LOGGER.warn("Failed to claim global reward", e);
				}
			});
		});
		ServerPlayNetworking.registerGlobalReceiver(ClaimSpeciesRewardPayload.TYPE, (payload, context) -> {
			context.player().server.execute(() -> {
				try {
					MasteryManager.get().claimSpeciesReward(context.player(), payload.speciesKey());
				} catch (Exception e) {
					LOGGER.warn("Failed to claim species reward", e);
				}
			});
		});

		// Register Cobblemon event handlers
		CobblemonMasteryEventHandler.register();

		// Register commands
		try { ResearchTasksCommand.register(); } catch (Throwable t) { LOGGER.warn("Failed to register commands", t); }

		// On server start, reset mastery data for the new world
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			try {
				// This runs on every server start, so mastery state from a previously opened world
				// never carries over.
				MasteryManager.get().resetForNewWorld(server);
			} catch (Exception e) {
				LOGGER.warn("Failed to reset mastery data on world start", e);
			}
		});

		// On player join, load their backup
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			try {
				Path worldDir = server.getWorldPath(LevelResource.ROOT);
				// The backup is loaded before the book check, so the check sees this player's
				// restored state.
				MasteryManager.get().loadBackup(worldDir, handler.player.getUUID());
				// Ensure the player has a Research Book on join
				MasteryManager.get().ensureResearchBookGranted(handler.player, worldDir);
			} catch (Exception e) {
				LOGGER.warn("Failed to handle mastery data on join", e);
			}
		});

		// Autosave periodically
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Autosave based on interval
			long intervalTicks = ConfigManager.getAutosaveSeconds() * 20L;
			// The interval is the configured seconds × 20 ticks, e.g. 300 s gives 6000 ticks. Zero
			// or negative values fall back to 1200 ticks (60 s).
			if (intervalTicks <= 0) intervalTicks = 20L * 60L;
			// Without an overworld the time is 0, and 0 is divisible by every interval, so
			// autosave and both scans run on every tick.
			long time = server.overworld() != null ? server.overworld().getGameTime() : 0L;
			// This keys off world game time, not ticks since startup, so the first save after a
			// start can come before a full interval has passed.
			if (time % intervalTicks == 0L) {
				try {
					MasteryManager.get().autosave(server);
				} catch (Exception e) {
					LOGGER.warn("Mastery autosave failed", e);
				}
			}
			// Friendship polling every 10 ticks
			if (time % 10L == 0L) {
				try {
					MasteryManager.get().scanAndUpdateFriendship(server);
				} catch (Exception e) {
					// This is logged at debug level because the scan repeats every 10 ticks and
					// would otherwise flood the log.
					LOGGER.debug("Friendship scan failed", e);
				}
			}
			// Ride polling every 20 ticks (1s)
			if (time % 20L == 0L) {
				try {
					MasteryManager.get().scanAndUpdateRiding(server);
				} catch (Exception e) {
					LOGGER.debug("Riding scan failed", e);
				}
			}
		});

		// On player disconnect, save their backup
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			try {
				Path worldDir = server.getWorldPath(LevelResource.ROOT);
				MasteryManager.get().saveBackup(worldDir, handler.player.getUUID());
			} catch (Exception e) {
				LOGGER.warn("Failed to save mastery backup on disconnect", e);
			}
		});

		// On server stop, persist latest state
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			try {
				MasteryManager.get().autosave(server);
			} catch (Exception e) {
				LOGGER.warn("Mastery save on stop failed", e);
			}
		});

		LOGGER.info("Cobblemon Mastery initialized");
	}
}
