// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.util.Text;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A trainer NPC: name, team and AI, backed by a living entity; gimmicks and bag are taken but not used. */
public class TrainerNPC extends Trainer {
    private final Text name;
    private final Pokemon[] team;
    private final BattleAI ai;
    private final LivingEntity entity;

    public TrainerNPC(Text name, Pokemon[] team, GimmicksMap gimmicks, TrainerBag bag, BattleAI ai, LivingEntity entity) {
        this.name = name;
        this.team = team.clone();
        this.ai = ai;
        this.entity = entity;
    }

    /** Fights as a trainer actor named after the NPC, with the entity's UUID. */
    @Override
    public BattleActor createBattleActor() {
        List<BattlePokemon> battleTeam = new ArrayList<>();
        for (Pokemon pokemon : team) {
            if (pokemon != null) {
                battleTeam.add(BattlePokemon.Companion.safeCopyOf(pokemon));
            }
        }
        UUID id = entity != null ? entity.getUUID() : UUID.randomUUID();
        return new TrainerBattleActor(name.toString(), id, battleTeam, ai);
    }

    /** Gimmicks per Pokémon of the team; the stand-in's battles use none, so they are not kept. */
    public static class GimmicksMap {
        public void to(Pokemon pokemon, Gimmicks gimmicks) {
        }
    }
}
