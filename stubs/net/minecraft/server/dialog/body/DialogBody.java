package net.minecraft.server.dialog.body;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public interface DialogBody {}
