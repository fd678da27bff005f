// Stand-in for DataFixerUpper (com.mojang.datafixers), written from this mod's calls.
package com.mojang.datafixers.types;

/** A data-fixer type; the mod only passes null where one is asked for. */
public abstract class Type<A> {
}
