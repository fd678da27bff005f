// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** The baked models by location; a location that was not loaded gives the missing model. */
public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
    };
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }
}
