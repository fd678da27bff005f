/*
 * Loads the Tips tab's sections from tips.json, writing the defaults when the file is missing. Raw
 * sections are read into private file-shaped classes, cleaned into immutable TipSectionData
 * records, and published in one volatile assignment. getSections returns whatever was published
 * last. If the file cannot be read, the error is logged and the previous tips stay.
 */
package battle.tower.data;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.JsonConfigFiles;
import battle.tower.network.BattleTowerNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * The tips shown in the Tips tab, from config/cobblemon_battle_tower/tips.json (written with
 * defaults when missing). A title or line starting with "translate:" is a translation key.
 */
public final class TipsConfig {
    private static final String FILE_NAME = "tips.json";
    /**
     * Empty until the first successful load.
     */
    private static volatile List<BattleTowerNetwork.TipSectionData> sections = List.of();

    private TipsConfig() {
    }

    /**
     * The file's own shape, kept apart from the network record so nulls from the file can be
     * filtered before any record is built.
     */
    private static class TipsFile {
        List<Section> sections = new ArrayList<>();
    }

    private static class Section {
        String title;
        List<String> lines;

        Section(String title, List<String> lines) {
            this.title = title;
            this.lines = lines;
        }
    }

    public static List<BattleTowerNetwork.TipSectionData> getSections() {
        return sections;
    }

    /**
     * Rereads the file; one that cannot be read keeps the current tips. Sections without a title
     * are skipped and null lines dropped.
     */
    public static void load(MinecraftServer server) {
        try {
            TipsFile file = JsonConfigFiles.readOrWriteDefaults(
                    BattleTowerConfig.getConfigDir(server).resolve(FILE_NAME), TipsFile.class, TipsConfig::defaults);
            List<BattleTowerNetwork.TipSectionData> read = new ArrayList<>();
            // A missing sections list gives no tips instead of an error.
            for (Section section : file.sections == null ? List.<Section>of() : file.sections) {
                // Only a null title causes a skip; an empty title "" is kept as a section.
                if (section == null || section.title == null) {
                    continue;
                }
                List<String> lines = new ArrayList<>();
                // A section without a lines list, such as {"title":"X"}, is kept with no lines.
                for (String line : section.lines == null ? List.<String>of() : section.lines) {
                    if (line != null) {
                        lines.add(line);
                    }
                }
                // Lines are copied into an immutable list so the published record cannot change
                // later.
                read.add(new BattleTowerNetwork.TipSectionData(section.title, List.copyOf(lines)));
            }
            // Published only after every section has been processed, so readers never see a partly
            // built list.
            sections = List.copyOf(read);
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read {}, keeping the current tips: {}", FILE_NAME, e.getMessage());
        }
    }

    private static TipsFile defaults() {
        TipsFile file = new TipsFile();
        file.sections.add(new Section("How the tower works", List.of(
                "Lock in your team at the terminal, then start a battle to begin a run.",
                "Each win takes you one floor higher. A loss or a forfeit ends the run.",
                "BP is paid when a run ends, more the higher you climb.",
                "Your party must stay exactly as you locked it in until the run ends.")));
        file.sections.add(new Section("Held items", List.of(
                "Sustain: Leftovers - restores a little HP every turn.",
                "Sustain: Big Root - drain moves restore more HP.",
                "Damage: Expert Belt - boosts super-effective moves.",
                "Damage: Weakness Policy - sharply raises attack stats when hit super-effectively.",
                "Utility: Covert Cloak - blocks the extra effects of moves.",
                "Utility: Clear Amulet - stops other Pokemon from lowering your stats.")));
        // The "translate:" prefix makes this title a translation key rather than literal text.
        file.sections.add(new Section("translate:gui.tab.tasks", List.of(
                "Tasks count your lock-ins, runs, wins, floors and streaks.",
                "Claim a finished task's reward in the Tasks tab.")));
        return file;
    }
}
