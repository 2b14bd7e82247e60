/*
 * Sends an action for a control, naming the control by its enum name and passing the control's own
 * verify setting.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.Commands

/**
 * Returns the channel's String reply unchanged.
 */
internal suspend fun sendActionCall(
    channel: CarChannel,
    control: Commands.Control,
    action: Commands.Action): String =
    channel.sendAction(control.name, action, control.verify)
