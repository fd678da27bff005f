// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.entity.PlatformType;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import java.util.UUID;

/** A Pokémon in the world. Building one for a Pokémon makes it that Pokémon's sent-out entity. */
public class PokemonEntity extends PathfinderMob {
    private static final EntityDataAccessor<PoseType> POSE_TYPE = new EntityDataAccessor<>();

    private final Pokemon pokemon;
    private UUID battleId;

    public PokemonEntity(Level level, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, level);
        this.pokemon = pokemon;
        pokemon.setState(new SentOutState(this));
    }

    public static EntityDataAccessor<PoseType> getPOSE_TYPE() {
        return POSE_TYPE;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    /** The battle this entity fights in, or null. */
    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    /** Pokémon of a flying type can fly. */
    public boolean canFly() {
        // The stub decides flight from the types, while Cobblemon reads it from the form's
        // behaviour settings.
        return "flying".equals(typeName(0)) || "flying".equals(typeName(1));
    }

    private String typeName(int index) {
        var type = index == 0 ? pokemon.getPrimaryType() : pokemon.getSecondaryType();
        return type == null ? null : type.getName();
    }

    /** Flight, drops, beam, phasing and platform are how the entity looks and moves; none is simulated. */
    public void setFlying(boolean flying) {
    }

    public void setDrops(DropTable drops) {
    }

    public void setBeamMode(int beamMode) {
    }

    public void setPhasingTargetId(int phasingTargetId) {
    }

    public void setPlatform(PlatformType platform) {
    }

    /** Takes the entity out of the world; the Pokémon is then no longer sent out. */
    public void recallWithAnimation() {
        // The entity leaves at once here, with no recall animation or delay, unlike Cobblemon.
        discard();
        if (pokemon.getEntity() == this) {
            pokemon.setState(new InactivePokemonState());
        }
    }
}
