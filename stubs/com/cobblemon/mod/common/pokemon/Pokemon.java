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
import com.cobblemon.mod.common.pokemon.properties.FlagProperty;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A Pokémon as plain state: species, level, health, held item, ability, types, flags and the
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
    private final List<FlagProperty> customProperties = new ArrayList<>();
    private PokemonState state = new InactivePokemonState();
    private UUID tetheringId;
    private final SettableObservable<StoreCoordinates> storeCoordinates = new SettableObservable<>(null);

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
        this.level = Math.max(1, Math.min(100, level));
        currentHealth = Math.min(currentHealth, getMaxHealth());
    }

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

    /** Holds the given stack (one taken from it when decrement is set) and returns the old one. */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement, boolean notify) {
        ItemStack old = heldItem;
        heldItem = decrement ? stack.split(1) : stack.copy();
        return old;
    }

    public ItemStack removeHeldItem() {
        ItemStack old = heldItem;
        heldItem = ItemStack.EMPTY;
        return old;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Form and look markers, e.g. "dynamax_form=gmax"; the set itself is changed. */
    public Set<String> getAspects() {
        return aspects;
    }

    public List<FlagProperty> getCustomProperties() {
        return customProperties;
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    public PokemonState getState() {
        return state;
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

    public void setTetheringId(UUID tetheringId) {
        this.tetheringId = tetheringId;
    }

    public SettableObservable<StoreCoordinates> getStoreCoordinates() {
        return storeCoordinates;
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
        if (teraType != null) {
            tag.putString("TeraType", teraType.getId().toString());
        }
        tag.putString("CaughtBall", caughtBall.getName().toString());
        if (!heldItem.isEmpty()) {
            tag.putString("HeldItem", BuiltInRegistries.ITEM.getKey(heldItem.getItem()).toString());
            tag.putInt("HeldItemCount", heldItem.getCount());
        }
        tag.put("PersistentData", persistentData.copy());
        tag.putString("Aspects", String.join(",", aspects));
        List<String> flags = new ArrayList<>();
        for (FlagProperty property : customProperties) {
            flags.add(property.getKey() + "=" + property.getValue());
        }
        tag.putString("Flags", String.join(",", flags));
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
        teraType = tag.contains("TeraType") ? TeraTypes.get(tag.getString("TeraType")) : null;
        caughtBall = new PokeBall(ResourceLocation.parse(tag.getString("CaughtBall")));
        heldItem = tag.contains("HeldItem")
                ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("HeldItem"))), tag.getInt("HeldItemCount"))
                : ItemStack.EMPTY;
        persistentData = tag.getCompound("PersistentData").copy();
        aspects.clear();
        customProperties.clear();
        for (String aspect : tag.getString("Aspects").split(",")) {
            if (!aspect.isEmpty()) {
                aspects.add(aspect);
            }
        }
        for (String flag : tag.getString("Flags").split(",")) {
            String[] parts = flag.split("=", 2);
            if (parts.length == 2) {
                customProperties.add(new FlagProperty(parts[0], Boolean.parseBoolean(parts[1])));
            }
        }
        return this;
    }
}
