package net.minecraft.server.dialog;

import net.minecraft.server.dialog.input.TextInput;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record Input(String key, TextInput control) {}
