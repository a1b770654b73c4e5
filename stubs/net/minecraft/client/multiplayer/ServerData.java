package net.minecraft.client.multiplayer;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public class ServerData {
	public String name;
	public String ip;

	/**
	 * Ignores type, which Minecraft's ServerData keeps.
	 */
	public ServerData(String name, String ip, Type type) { this.name = name; this.ip = ip; }

	public enum Type { LAN, REALM, OTHER }
}
