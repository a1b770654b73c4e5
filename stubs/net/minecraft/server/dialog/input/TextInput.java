package net.minecraft.server.dialog.input;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record TextInput(int width, Component label, boolean labelVisible, String initial, int maxLength, Optional<MultilineOptions> multiline) {
	public record MultilineOptions(Optional<Integer> maxLines, Optional<Integer> height) {}
}
