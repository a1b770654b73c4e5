package net.minecraft.network.chat;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public interface Component {
	String getString();
	static Component literal(String text) { return () -> text; }
}
