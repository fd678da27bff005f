// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this JVM runs; the host sets it before constructing mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
