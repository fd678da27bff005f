// Stand-in for Mojang authlib (com.mojang.authlib), written from this mod's calls: plain state.
package com.mojang.authlib.properties;

/** A signed profile property, such as the "textures" skin data. */
public record Property(String name, String value, String signature) {}
