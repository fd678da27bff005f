// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity as plain state: where it is, which way it faces, its flags. Nothing moves it but the caller. */
public abstract class Entity {
    private final EntityType<?> type;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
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

    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    public void setPos(double x, double y, double z) {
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
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Adds to the entity's motion. */
    public void push(double dx, double dy, double dz) {
        deltaMovement = deltaMovement.add(new Vec3(dx, dy, dz));
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** A plain entity is removed at once; living ones die instead. */
    public void kill() {
        discard();
    }

    /** Plain entities take no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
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
