package net.fabricmc.api;

/** Stand-in for the Fabric Loader interface of this name. */
public interface ClientModInitializer {
	void onInitializeClient();
}
