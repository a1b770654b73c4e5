package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.body.PlainMessage;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public record CommonDialogData(Component title, Optional<Component> externalTitle, boolean canCloseWithEscape, boolean pause, DialogAction afterAction, List<PlainMessage> body, List<Input> inputs) {}
