// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity as plain state: where it is, which way it faces, its flags. Nothing moves it but the caller. */
public abstract class Entity {
    private final EntityType<?> type;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean invulnerable;
    public boolean noPhysics;
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public void setPos(double x, double y, double z) {
        // Minecraft also moves the bounding box and tracks the chunk, but here only the three
        // fields change.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        // Minecraft ignores a rotation that is not finite, but this stub stores any value, as
        // setXRot does too.
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Motion is not simulated. */
    public void push(double dx, double dy, double dz) {
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** How the entity shows (name tag, gravity, visibility, sound) is not simulated. */
    public void setCustomName(Component customName) {
    }

    public void setCustomNameVisible(boolean customNameVisible) {
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setNoGravity(boolean noGravity) {
    }

    public void setInvisible(boolean invisible) {
    }

    public void setSilent(boolean silent) {
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }
}
