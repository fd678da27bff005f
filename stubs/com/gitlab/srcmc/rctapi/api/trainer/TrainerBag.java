// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.trainer;

import java.util.LinkedHashMap;
import java.util.Map;

/** The items a trainer NPC may use, by item id and count. */
public class TrainerBag {
    private final Map<String, Integer> items = new LinkedHashMap<>();

    public void add(String itemId, int count) {
        items.merge(itemId, count, Integer::sum);
    }
}
