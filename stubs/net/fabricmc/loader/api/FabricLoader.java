package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader: the game directory comes from the launcher's --gameDir (system property fabric.gameDir). */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	public static FabricLoader getInstance() { return INSTANCE; }
	public Path getGameDir() { return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath(); }
	/**
	 * Unlike Fabric Loader, this never creates the config directory.
	 */
	public Path getConfigDir() { return getGameDir().resolve("config"); }
}
