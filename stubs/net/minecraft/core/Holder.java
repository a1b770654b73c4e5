package net.minecraft.core;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public interface Holder<T> {
	T value();
	static <T> Holder<T> direct(T value) { return () -> value; }
}
