/*
 * Registers a client receiver for the server's open-UI packet, which gunzips the packet's byte
 * snapshot into a UTF-8 string on the client thread and opens the mastery screen with that text.
 */
package github.jorgaomc;

import github.jorgaomc.client.gui.MasteryScreen;
import github.jorgaomc.network.OpenUiPayload;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public class CobblemonResearchTasksClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Receive open packets from the server and show the mastery screen.
		ClientPlayNetworking.registerGlobalReceiver(OpenUiPayload.TYPE, (payload, context) -> {
			// Ensure we are on the client thread
			context.client().execute(() -> {
				Minecraft mc = Minecraft.getInstance();
				// Starts empty and is reset to empty if decompression throws, so a missing,
				// zero-length or corrupt payload still reaches setScreen and opens the screen
				// without data.
				String snapshot = "";
				try {
					byte[] gz = payload.snapshotGzip();
					if (gz != null && gz.length > 0) {
						try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gz));
							 Reader r = new InputStreamReader(gis, StandardCharsets.UTF_8)) {
							// Simple read all
							StringBuilder sb = new StringBuilder();
							// Reads in 4096-char chunks until read returns -1, appending only the
							// n chars each call actually filled.
							char[] buf = new char[4096];
							int n;
							while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
							snapshot = sb.toString();
						}
					}
				} catch (Exception ignored) {
					snapshot = "";
				}
				mc.setScreen(new MasteryScreen(snapshot));
			});
		});
	}
}
