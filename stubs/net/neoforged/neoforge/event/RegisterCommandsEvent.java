// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

/** Game bus: commands are registered into the server's dispatcher. */
public class RegisterCommandsEvent extends Event {
    /**
     * Carries only the dispatcher; NeoForge's event also carries the command selection and build
     * context.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    // host side (stand-in only): post with server.getCommands().getDispatcher()
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
