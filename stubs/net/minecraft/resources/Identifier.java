package net.minecraft.resources;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record Identifier(String namespace, String path) {
	public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
	/**
	 * No character check; Minecraft rejects invalid identifiers.
	 */
	public static Identifier parse(String value) { int colon = value.indexOf(':'); return colon < 0 ? new Identifier("minecraft", value) : new Identifier(value.substring(0, colon), value.substring(colon + 1)); }
	@Override public String toString() { return namespace + ":" + path; }
}
