package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the Minecraft class of this name: string entries only, as the dialog inputs give them. */
public class CompoundTag implements Tag {
	/**
	 * Holds strings only; Minecraft's CompoundTag holds any tag type.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	public void putString(String key, String value) { values.put(key, value); }
	public String getStringOr(String key, String fallback) { return values.getOrDefault(key, fallback); }
	public Set<String> keySet() { return values.keySet(); }
	@Override public String toString() { return values.toString(); }
}
