package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.server.dialog.action.CustomAll;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record ActionButton(CommonButtonData button, Optional<CustomAll> action) {}
