/*
 * Client entry point: it registers the mod's payload types, then the handshake receivers that use
 * them, and last starts modpack synchronization, which keeps its server profiles in the config
 * folder's dialogauth directory.
 */
package ru.norverio.dialogauth.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.norverio.dialogauth.DialogAuthPayloads;

public final class DialogAuthClient implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("dialogauth");

	@Override
	public void onInitializeClient() {
		DialogAuthPayloads.initialize();
		SecureClientHandler.registerReceivers();
		ModpackSync.initialize(new ServerProfileStore(FabricLoader.getInstance().getConfigDir().resolve("dialogauth")));
		LOGGER.info("Dialog Auth initialised");
	}
}
