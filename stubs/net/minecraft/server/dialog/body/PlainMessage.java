package net.minecraft.server.dialog.body;

import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record PlainMessage(Component contents, int width) {}
