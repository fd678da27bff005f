/*
 * Renders the terminal block's hologram by drawing one standalone baked model each frame. The
 * model is looked up in the model manager by the location that TOWER_MODEL builds once, and this
 * renderer keeps no other state.
 */
package battle.tower.client;

import battle.tower.block.HoloBattleTowerBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;

/**
 * Draws the holographic tower model (BattleTowerClient.TOWER_MODEL_LOCATION) on the terminal block.
 */
public class HoloBattleTowerRenderer implements BlockEntityRenderer<HoloBattleTowerBlockEntity> {

    private static final ModelResourceLocation TOWER_MODEL = ModelResourceLocation.standalone(BattleTowerClient.TOWER_MODEL_LOCATION);

    public HoloBattleTowerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HoloBattleTowerBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        // Asked for on every frame rather than stored in a field.
        BakedModel model = minecraft.getModelManager().getModel(TOWER_MODEL);
        // The pose stack is used as given, so the model sits at the block's origin. The null state
        // and the 1.0F tints draw the model's own colours into the translucent buffer, with the
        // block's light and overlay.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                bufferSource.getBuffer(RenderType.translucent()), null, model, 1.0F, 1.0F, 1.0F, packedLight, packedOverlay);
    }
}
