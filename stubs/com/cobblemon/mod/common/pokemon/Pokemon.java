// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A Pokémon as plain state: species, level, health, held item, ability, types, aspects and the
 * mod's persistent data. Max health follows from the level alone: 3 x level + 10.
 */
public class Pokemon {
    private static final ResourceLocation DEFAULT_BALL = ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball");

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private int currentHealth;
    private boolean shiny;
    private boolean gmaxFactor;
    private ItemStack heldItem = ItemStack.EMPTY;
    Ability ability;
    TeraType teraType;
    private PokeBall caughtBall = new PokeBall(DEFAULT_BALL);
    private CompoundTag persistentData = new CompoundTag();
    private final Set<String> aspects = new LinkedHashSet<>();
    private PokemonState state = new InactivePokemonState();
    private final SettableObservable<StoreCoordinates> storeCoordinates = new SettableObservable<>();

    /** A level 1 Pokémon of the first species in the table, at full health. */
    public Pokemon() {
        species = PokemonSpecies.INSTANCE.getSpecies().iterator().next();
        species.applyDefaults(this);
        currentHealth = getMaxHealth();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    public MutableComponent getDisplayName(boolean showTitle) {
        return Component.literal(species.getName());
    }

    public ElementalType getPrimaryType() {
        return species.getPrimaryType();
    }

    public ElementalType getSecondaryType() {
        return species.getSecondaryType();
    }

    public int getLevel() {
        return level;
    }

    /** Levels run from 1 to 100; current health never exceeds the new maximum. */
    public void setLevel(int level) {
        // The level is capped at 100 here, while Cobblemon caps it at its configured maximum
        // level.
        this.level = Math.max(1, Math.min(100, level));
        currentHealth = Math.min(currentHealth, getMaxHealth());
    }

    /**
     * Cobblemon instead derives max health from the species' base HP, the IVs, the EVs and the
     * level.
     */
    public int getMaxHealth() {
        return 3 * level + 10;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    public void setCurrentHealth(int health) {
        currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    public void heal() {
        currentHealth = getMaxHealth();
    }

    public boolean getShiny() {
        return shiny;
    }

    public boolean getGmaxFactor() {
        return gmaxFactor;
    }

    public void setGmaxFactor(boolean gmaxFactor) {
        this.gmaxFactor = gmaxFactor;
    }

    public Ability getAbility() {
        return ability;
    }

    public TeraType getTeraType() {
        return teraType;
    }

    public PokeBall getCaughtBall() {
        return caughtBall;
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    /** Holds a copy of the given stack; the mod never asks for one to be taken from it. */
    public void swapHeldItem(ItemStack stack, boolean decrement, boolean notify) {
        // The decrement and notify flags are ignored here, unlike Cobblemon, where decrement takes
        // the item out of the given stack.
        heldItem = stack.copy();
    }

    public void removeHeldItem() {
        heldItem = ItemStack.EMPTY;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Form and look markers, e.g. "dynamax_form=gmax"; the set itself is changed. */
    public Set<String> getAspects() {
        return aspects;
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    /** The entity this Pokémon is sent out as, or null. */
    public PokemonEntity getEntity() {
        return state instanceof SentOutState sentOut ? sentOut.getEntity() : null;
    }

    public void tryRecallWithAnimation() {
        PokemonEntity entity = getEntity();
        if (entity != null) {
            entity.recallWithAnimation();
        }
    }

    /** Where the Pokémon is stored; the stand-in's parties hold their Pokémon in slots and do not track it. */
    public SettableObservable<StoreCoordinates> getStoreCoordinates() {
        return storeCoordinates;
    }

    /** Tethering (to a pasture block) is not simulated. */
    public void setTetheringId(UUID tetheringId) {
    }

    /** A copy through NBT, not sent out, with a new UUID when asked. */
    public Pokemon clone(boolean newUUID, RegistryAccess registryAccess) {
        Pokemon copy = new Pokemon().loadFromNBT(registryAccess, saveToNBT(registryAccess, new CompoundTag()));
        if (newUUID) {
            copy.uuid = UUID.randomUUID();
        }
        return copy;
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        tag.putString("Species", species.getResourceIdentifier().toString());
        tag.putInt("Level", level);
        tag.putInt("Health", currentHealth);
        tag.putBoolean("Shiny", shiny);
        tag.putBoolean("GmaxFactor", gmaxFactor);
        tag.putString("Ability", ability.getName());
        tag.putString("TeraType", teraType.getId().toString());
        tag.putString("CaughtBall", caughtBall.getName().toString());
        if (!heldItem.isEmpty()) {
            tag.putString("HeldItem", BuiltInRegistries.ITEM.getKey(heldItem.getItem()).toString());
            tag.putInt("HeldItemCount", heldItem.getCount());
        }
        tag.put("PersistentData", persistentData.copy());
        tag.putString("Aspects", String.join(",", aspects));
        return tag;
    }

    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag tag) {
        uuid = tag.getUUID("UUID");
        Species loaded = PokemonSpecies.INSTANCE.getByName(tag.getString("Species"));
        if (loaded != null) {
            species = loaded;
        }
        level = tag.getInt("Level");
        currentHealth = tag.getInt("Health");
        shiny = tag.getBoolean("Shiny");
        gmaxFactor = tag.getBoolean("GmaxFactor");
        ability = new Ability(tag.getString("Ability"));
        teraType = TeraTypes.get(tag.getString("TeraType"));
        caughtBall = new PokeBall(ResourceLocation.parse(tag.getString("CaughtBall")));
        heldItem = tag.contains("HeldItem")
                ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("HeldItem"))), tag.getInt("HeldItemCount"))
                : ItemStack.EMPTY;
        persistentData = tag.getCompound("PersistentData").copy();
        aspects.clear();
        for (String aspect : tag.getString("Aspects").split(",")) {
            if (!aspect.isEmpty()) {
                aspects.add(aspect);
            }
        }
        return this;
    }
}
