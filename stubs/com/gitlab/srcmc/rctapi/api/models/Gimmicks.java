// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.models;

/** Which battle gimmicks one Pokémon of a trainer may use: its tera type (null for none), Dynamax, Z-moves. */
public record Gimmicks(String tera, boolean dynamax, boolean zMove) {
}
