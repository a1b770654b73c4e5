package net.minecraft.server.dialog.action;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record CustomAll(Identifier id, Optional<CompoundTag> additions) {}
