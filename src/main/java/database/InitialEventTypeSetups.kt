package database

import database.models.EventType

// Each name is the one passed to Events.add for that kind of event.

internal val PlayerDeathEventSetup: EventType.() -> Unit = { this.name = "PlayerDeathEvent" }

internal val PlayerJoinEventSetup: EventType.() -> Unit = { this.name = "PlayerJoinEvent" }

internal val PlayerQuitEventSetup: EventType.() -> Unit = { this.name = "PlayerQuitEvent" }

internal val ServerStartEventSetup: EventType.() -> Unit = { this.name = "ServerStartEvent" }

internal val ServerShutdownEventSetup: EventType.() -> Unit = { this.name = "ServerShutdownEvent" }
