// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.trainer;

/** The items a trainer NPC may use; the stand-in's AI uses none, so they are not kept. */
public class TrainerBag {
    public void add(String itemId, int count) {
    }
}
