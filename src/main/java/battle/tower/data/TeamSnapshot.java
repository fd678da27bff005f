/*
 * Freezes a party when it is locked in by turning each Pokemon into the SNBT text of its Cobblemon
 * NBT. captureTeam writes that text using the server's registries and clears the cache.
 * getOriginalTeam parses the text back into new Pokemon on first use and caches them. Both need
 * TowerDataManager.init to have run, because they get their registries from it.
 */
package battle.tower.data;

import battle.tower.BattleTower;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * The team as it was locked in, stored with the player's data: each Pokemon as the SNBT text of
 * Cobblemon's NBT form, so later changes to the party do not reach it.
 */
public class TeamSnapshot {
    private UUID ownerId;
    /**
     * Together with ownerId, this is the state that is saved; the Pokemon objects themselves are
     * not.
     */
    private List<String> team = new ArrayList<>();
    /**
     * Transient, so it is never saved; it is rebuilt from team on the first read after loading or
     * capturing.
     */
    private transient List<Pokemon> originalTeam;

    public void captureTeam(List<Pokemon> pokemon, UUID owner) {
        RegistryAccess registryAccess = TowerDataManager.registryAccess();
        List<String> saved = new ArrayList<>();
        for (Pokemon member : pokemon) {
            // Writes into a fresh tag and takes its SNBT text, so no object from the live party is
            // kept.
            saved.add(member.saveToNBT(registryAccess, new CompoundTag()).getAsString());
        }
        this.ownerId = owner;
        this.team = saved;
        // Clears the cache so the next read parses the newly captured team instead of returning
        // the old one.
        this.originalTeam = null;
    }

    /**
     * Copies of the Pokemon as they were locked in. One that cannot be read back is left out
     * (logged), so the party no longer matches the snapshot.
     */
    public List<Pokemon> getOriginalTeam() {
        if (originalTeam == null) {
            RegistryAccess registryAccess = TowerDataManager.registryAccess();
            List<Pokemon> loaded = new ArrayList<>();
            for (String saved : team) {
                try {
                    // Builds a new Pokemon from each entry, so callers get copies and never the
                    // party's own instances.
                    loaded.add(new Pokemon().loadFromNBT(registryAccess, TagParser.parseTag(saved)));
                } catch (CommandSyntaxException e) {
                    BattleTower.LOGGER.error("Failed to read a locked-in Pokemon of {}: {}", ownerId, e.getMessage());
                }
            }
            // Cached as an immutable list, and the same list is returned until the next
            // captureTeam.
            originalTeam = List.copyOf(loaded);
        }
        return originalTeam;
    }
}
