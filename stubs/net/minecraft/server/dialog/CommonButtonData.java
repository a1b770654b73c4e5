package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record CommonButtonData(Component label, Optional<Component> tooltip, int width) {}
