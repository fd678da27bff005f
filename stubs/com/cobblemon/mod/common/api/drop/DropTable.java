// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.drop;

/** A drop table; the stand-in's tables hold no entries, so an entity with one drops nothing. */
public class DropTable {
}
