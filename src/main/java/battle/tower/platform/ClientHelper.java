/*
 * Defers client renderer registrations until NeoForge's renderer-registration event arrives.
 * Callers hand in a consumer through the two public methods. register either runs it against the
 * stored event or appends it to PENDING. onRegisterRenderers stores the event, runs everything in
 * PENDING in order and then empties it. Both methods are synchronized on the class, so a
 * registration cannot slip into PENDING after the drain and be lost.
 */
package battle.tower.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client registrations on NeoForge. A renderer asked for before EntityRenderersEvent.RegisterRenderers
 * waits for it; one asked for after it goes into that event at once.
 */
public final class ClientHelper {
    /**
     * Registrations waiting for the event, kept in the order they were made; empty once the event
     * has fired.
     */
    private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> PENDING = new ArrayList<>();
    /**
     * Null until the event fires and never cleared afterwards, so every later registration is
     * applied to this same event.
     */
    private static EntityRenderersEvent.RegisterRenderers renderersEvent;

    private ClientHelper() {
    }

    /**
     * The type's registry holder is read only when the renderer goes into the event.
     */
    public static <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T> provider) {
        register(event -> event.registerBlockEntityRenderer(type.get(), provider));
    }

    /**
     * The type's registry holder is read only when the renderer goes into the event.
     */
    public static <T extends Entity> void registerEntityRenderer(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {
        register(event -> event.registerEntityRenderer(type.get(), provider));
    }

    private static synchronized void register(Consumer<EntityRenderersEvent.RegisterRenderers> registration) {
        if (renderersEvent != null) {
            registration.accept(renderersEvent);
        } else {
            PENDING.add(registration);
        }
    }

    /**
     * Mod-bus listener (client only).
     */
    public static synchronized void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The event is stored before the drain for a reason. A consumer that registers another
        // renderer re-enters register, which is allowed because the lock is reentrant. That inner
        // call then applies at once instead of adding to PENDING while forEach walks it, which
        // would throw a ConcurrentModificationException.
        renderersEvent = event;
        PENDING.forEach(registration -> registration.accept(event));
        PENDING.clear();
    }
}
