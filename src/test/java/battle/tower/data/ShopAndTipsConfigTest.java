/*
 * Checks how ShopConfig and TipsConfig read JSON files from the mod's config folder under the test
 * server directory. Defaults are in place before any file is written. A valid file replaces them
 * and drops entries that fail validation, while a file that cannot be parsed leaves the last good
 * list in place. A written file is only seen after an explicit load(server) call.
 */
package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import battle.tower.TestHost;
import battle.tower.network.BattleTowerNetwork.ShopItemEntry;
import battle.tower.network.BattleTowerNetwork.TipSectionData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopAndTipsConfigTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;
    Path configDir;

    @BeforeEach
    void startServer() {
        server = TestHost.startServer(serverDir);
        configDir = serverDir.resolve("config/cobblemon_battle_tower");
    }

    @Test
    void theShopIsReadFromItsFileSkippingInvalidItems() throws Exception {
        ShopItemEntry candy = ShopConfig.getShopItem("rare_candy");
        // The default rare candy costs 10, gives one item and has an empty command.
        assertEquals(new ShopItemEntry("rare_candy", "Rare Candy", 10, "cobblemon:rare_candy", 1, ""), candy);

        Files.writeString(configDir.resolve("shop.json"), """
                {"items": [
                  {"id": "gems", "displayName": "Emeralds", "bpCost": 4, "itemId": "minecraft:emerald"},
                  {"id": "gems", "bpCost": 1, "itemId": "minecraft:diamond"},
                  {"id": "free", "bpCost": -1, "itemId": "minecraft:diamond"},
                  {"id": "nothing", "bpCost": 1},
                  {"bpCost": 1, "itemId": "minecraft:diamond"},
                  {"id": "fly", "bpCost": 9, "command": "effect give {player} minecraft:levitation"}
                ]}""");
        // Of the six entries only the first gems and fly survive. The second gems repeats an id,
        // free has a negative cost, nothing has neither an item nor a command, and one entry has
        // no id. Fly falls back to its id as its display name, with an empty item id and a count
        // of 1.
        ShopConfig.load(server);
        assertEquals(List.of(
                new ShopItemEntry("gems", "Emeralds", 4, "minecraft:emerald", 1, ""),
                new ShopItemEntry("fly", "fly", 9, "", 1, "effect give {player} minecraft:levitation")),
                ShopConfig.getAllShopItems());
        assertNull(ShopConfig.getShopItem("rare_candy"));

        // A truncated array cannot be parsed, so the two items from the previous load stay.
        Files.writeString(configDir.resolve("shop.json"), "{\"items\": [");
        ShopConfig.load(server);
        assertEquals(2, ShopConfig.getAllShopItems().size());
    }

    @Test
    void tipsAreReadFromTheirFileWithTranslationKeysKeptForTheScreen() throws Exception {
        // The default sections already exist before any tips file is written, and the third one
        // keeps its translate: title.
        assertEquals("translate:gui.tab.tasks", TipsConfig.getSections().get(2).title());

        Files.writeString(configDir.resolve("tips.json"), """
                {"sections": [
                  {"title": "translate:gui.tab.tips", "lines": ["translate:gui.tips.subtitle", null, "Plain"]},
                  {"lines": ["no title"]},
                  {"title": "Empty"}
                ]}""");
        // The null line and the untitled section are dropped, and a section without lines gets an
        // empty list. Strings with the translate: prefix pass through unchanged.
        TipsConfig.load(server);
        assertEquals(List.of(
                new TipSectionData("translate:gui.tab.tips", List.of("translate:gui.tips.subtitle", "Plain")),
                new TipSectionData("Empty", List.of())),
                TipsConfig.getSections());
    }
}
