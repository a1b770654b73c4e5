package net.minecraft.client.multiplayer.resolver;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record ServerAddress(String host, int port) {
	public static ServerAddress parseString(String value) {
		int colon = value.lastIndexOf(':');
		// Bad port throws here; Minecraft returns ServerAddress.INVALID.
		return colon < 0 ? new ServerAddress(value, 25565) : new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
	}

	public String getHost() { return host; }
	public int getPort() { return port; }
}
