// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources.model;

/** The baked models by location; nothing is baked here, so every location gives the missing model. */
public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
    };

    public BakedModel getModel(ModelResourceLocation location) {
        return missingModel;
    }
}
