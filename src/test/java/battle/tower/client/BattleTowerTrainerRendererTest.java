/*
 * Checks which texture the trainer renderer returns for a spawned tower trainer, first with no
 * skin files loaded and then after a skin image is written and reloaded. A floor is started
 * through the client messages so the server spawns a trainer, and the entity is then handed to the
 * client level. A renderer is built from the one registered for the trainer's entity type. The
 * same renderer instance is queried before and after the reload, so it must pick up skins loaded
 * after it was created.
 */
package battle.tower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.data.SkinManager;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.network.BattleTowerNetwork;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trainer a tower battle spawns, as the player's client gets it and draws it with the renderer
 * that the client start registered.
 */
class BattleTowerTrainerRendererTest {
    // The tests run in target/, the game folder.
    private static final Path SKIN = Path.of("config", "cobblemon_battle_tower", "skins", "Red.png");

    @TempDir
    Path serverDir;

    @Test
    @SuppressWarnings("unchecked")
    void theTrainerIsDrawnWithALoadedSkinForRandomAndTheDefaultSkinWhenNoneAreLoaded() throws IOException {
        // Removes any skin file left from an earlier run so the first load finds none.
        Files.deleteIfExists(SKIN);
        SkinManager.loadSkins();
        MinecraftServer server = TestHost.startServer(serverDir);
        ServerPlayer player = TestHost.join(server, "SkinAda", "Pikachu");
        PacketDistributor.connectClient(player);
        BattleTowerNetwork.sendLockInTeam("LEVEL_50", false, "SINGLES", "NORMAL", 2);
        BattleTowerNetwork.sendStartBattleRequest(1, new BlockPos(4, 64, 9));
        server.runPendingTasks();
        BattleTowerTrainerEntity spawned = StreamSupport.stream(player.serverLevel().getAllEntities().spliterator(), false)
                .filter(BattleTowerTrainerEntity.class::isInstance).map(BattleTowerTrainerEntity.class::cast).findFirst().orElseThrow();

        BattleTowerTrainerEntity trainer = (BattleTowerTrainerEntity) Minecraft.getInstance().level.addEntityFromServer(spawned);
        // Trainers spawned here ask for a random skin rather than a named one.
        assertEquals("__random__", trainer.getCustomSkin());
        EntityRenderer<BattleTowerTrainerEntity> renderer = (EntityRenderer<BattleTowerTrainerEntity>)
                TestHost.renderers().getEntityRenderers().get(trainer.getType()).create(new EntityRendererProvider.Context());
        // With no skins loaded, the random choice falls back to the default player skin chosen
        // from the entity's UUID.
        assertEquals(DefaultPlayerSkin.get(trainer.getUUID()).texture(), renderer.getTextureLocation(trainer));

        Files.createDirectories(SKIN.getParent());
        // A blank 64 by 64 image is enough to count as a loaded skin.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", SKIN.toFile());
        SkinManager.loadSkins();
        ResourceLocation skin = renderer.getTextureLocation(trainer);
        // The loaded skin is served as a dynamic texture registered with the texture manager under
        // a battle_tower_skin path.
        assertTrue(skin.getPath().startsWith("dynamic/battle_tower_skin_"), skin.getPath());
        assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(skin));
        // A second lookup for the same trainer returns the same location rather than a new one.
        assertEquals(skin, renderer.getTextureLocation(trainer));
    }
}
