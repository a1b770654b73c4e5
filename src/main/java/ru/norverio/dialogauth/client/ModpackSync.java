/*
 * Intercepts connections to servers that have a stored profile and synchronizes their mods before
 * joining. On a background thread, connect resolves the profile, checks the manifest key through
 * ModpackTrustStore, fetches the verified manifest and builds a change plan. Back on the client
 * thread, it connects directly when nothing changes and no key needs confirming, and otherwise
 * shows a confirmation screen. install confirms trust if needed, runs ModpackInstaller.sync, and
 * then either connects or asks for a restart. initialize must run first because it sets the shared
 * profile store and HTTP client.
 */
package ru.norverio.dialogauth.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ModpackSync {
	/** Addresses that skip synchronization for the rest of the session once connected directly. */
	private static final Set<String> BYPASS = new HashSet<>();
	private static ServerProfileStore profiles;
	private static HttpClient http;

	private ModpackSync() {}

	public static void initialize(ServerProfileStore profileStore) {
		Path config = FabricLoader.getInstance().getConfigDir().resolve("dialogauth");
		profiles = profileStore;
		Path file = config.resolve("modpack.properties");
		if (Files.isRegularFile(file)) {
			Properties properties = new Properties();
			try (InputStream input = Files.newInputStream(file)) {
				properties.load(input);
				String url = properties.getProperty("url", "");
				// Addresses are split on commas with any surrounding whitespace; blank entries are
				// skipped and each address is migrated with the same url.
				for (String address : properties.getProperty("servers", "").split("\\s*,\\s*")) if (!address.isBlank()) profiles.ensureLegacy(address, url);
			} catch (IOException exception) {
				// A broken legacy config stops initialization instead of being silently ignored.
				throw new IllegalStateException("Could not migrate modpack synchronization config", exception);
			}
		}
		http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/**
	 * Synchronized together with connectDirect because BYPASS is a plain HashSet shared across
	 * threads.
	 */
	public static synchronized boolean shouldIntercept(String address) {
		if (BYPASS.contains(address)) return false;
		try {
			// A failed profile lookup is logged and treated as an unmanaged server, so the
			// connection goes ahead without sync.
			return profiles.findByAddress(address).isPresent();
		} catch (IOException exception) {
			DialogAuthClient.LOGGER.error("Could not resolve Dialog Auth server profile", exception);
			return false;
		}
	}

	public static void connect(Screen parent, Minecraft client, ServerAddress address, ServerData info, boolean quickPlay, TransferState transferState) {
		ModpackDownloadScreen progress = new ModpackDownloadScreen(parent);
		client.setScreen(progress);
		CompletableFuture.supplyAsync(() -> {
			try {
				// If the profile has vanished since interception, orElseThrow fails and the error
				// is shown on the progress screen.
				ServerProfileStore.ServerProfile initialProfile = profiles.findByAddress(info.ip).orElseThrow();
				URI uri = URI.create(initialProfile.manifestUrl());
				ModpackTrustStore trust = new ModpackTrustStore(initialProfile.modpackKey(), FabricLoader.getInstance().getConfigDir().resolve("dialogauth/modpack-public.key"));
				ModpackTrustStore.TrustState state = trust.inspect(uri, http);
				ModpackManifest manifest = ModpackManifest.fetch(uri, state.publicKey(), http);
				ServerProfileStore.ServerProfile profile = initialProfile;
				// When the manifest declares a serverId different from the stored one, the profile
				// is re-keyed to it and trust is re-inspected with that profile's key.
				if (!manifest.serverId().isEmpty() && !manifest.serverId().equals(initialProfile.serverId())) {
					profile = profiles.ensure(manifest.serverId(), info.ip, uri.toString());
					trust = new ModpackTrustStore(profile.modpackKey());
					state = trust.inspect(uri, http);
				}
				// The plan carries both fingerprints so the confirmation screen can show a key
				// change.
				ModpackChangePlan plan = ModpackChangePlan.create(manifest, FabricLoader.getInstance().getGameDir().resolve("mods"), state.newFingerprint()).withOldFingerprint(state.oldFingerprint());
				return new Prepared(manifest, plan, uri, trust, state);
			} catch (Exception exception) {
				// Wrapping lets showFailure tell this failure apart and report the original cause.
				throw new ModpackFailure(exception);
			}
		}).whenComplete((prepared, failure) -> client.execute(() -> {
			if (failure != null) {
				showFailure(progress, "синхронизации", failure);
			} else if (prepared.plan().isEmpty() && !prepared.trustState().requiresConfirmation()) {
				connectDirect(parent, client, address, info, quickPlay, transferState);
			} else {
				// Without a declared serverId, the server address serves as the label.
				String serverId = prepared.manifest().serverId().isEmpty() ? info.ip : prepared.manifest().serverId();
				// The second callback opens the root of the manifest's host as a link.
				client.setScreen(new ModpackConfirmationScreen(parent, prepared.plan(), serverId, info.ip, () -> install(parent, client, address, info, quickPlay, transferState, prepared), () -> ConfirmLinkScreen.confirmLinkNow(parent, prepared.manifestUri().resolve("/"), false)));
			}
		}));
	}

	private static void install(Screen parent, Minecraft client, ServerAddress address, ServerData info, boolean quickPlay, TransferState transferState, Prepared prepared) {
		ModpackDownloadScreen progress = new ModpackDownloadScreen(parent);
		client.setScreen(progress);
		progress.status("Скачиваем и проверяем выбранные моды…");
		CompletableFuture.supplyAsync(() -> {
			try {
				if (prepared.trustState().requiresConfirmation()) prepared.trust().confirm(prepared.trustState());
				// With only a key to confirm, the empty result leads straight to connectDirect
				// without touching mods.
				if (prepared.plan().isEmpty()) return List.of();
				return ModpackInstaller.sync(prepared.manifest(), prepared.manifestUri(), FabricLoader.getInstance().getGameDir().resolve("mods"), http);
			} catch (Exception exception) {
				throw new ModpackFailure(exception);
			}
		}).whenComplete((changed, failure) -> client.execute(() -> {
			if (failure != null) showFailure(progress, "установки", failure);
			else if (changed.isEmpty()) connectDirect(parent, client, address, info, quickPlay, transferState);
			else progress.restartRequired();
		}));
	}

	private static void showFailure(ModpackDownloadScreen progress, String operation, Throwable failure) {
		// The failure may arrive wrapped in a CompletionException around ModpackFailure, so both
		// layers are removed before the message is shown.
		Throwable unwrapped = failure instanceof CompletionException completion && completion.getCause() != null ? completion.getCause() : failure;
		Throwable cause = unwrapped instanceof ModpackFailure wrapper ? wrapper.getCause() : unwrapped;
		progress.status("Ошибка " + operation + ": " + cause.getMessage());
		DialogAuthClient.LOGGER.error("Modpack " + operation + " failed", cause);
	}

	private record Prepared(ModpackManifest manifest, ModpackChangePlan plan, URI manifestUri, ModpackTrustStore trust, ModpackTrustStore.TrustState trustState) {}

	public static synchronized void connectDirect(Screen parent, Minecraft client, ServerAddress address, ServerData info, boolean quickPlay, TransferState transferState) {
		// Adding the address first makes shouldIntercept return false for it for the rest of the
		// session, so this connection is not intercepted again.
		BYPASS.add(info.ip);
		ConnectScreen.startConnecting(parent, client, address, info, quickPlay, transferState);
	}

	private static final class ModpackFailure extends RuntimeException { ModpackFailure(Throwable cause) { super(cause); } }
}
