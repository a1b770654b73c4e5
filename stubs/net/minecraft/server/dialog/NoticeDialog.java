package net.minecraft.server.dialog;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record NoticeDialog(CommonDialogData common, ActionButton action) {}
