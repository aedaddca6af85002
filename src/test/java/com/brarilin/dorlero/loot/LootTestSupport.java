package com.brarilin.dorlero.loot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Game;
import standin.Out;

/** A fresh world per test; player names are new in each test, since the mod keeps sessions in static maps. */
abstract class LootTestSupport {
    private static int run;
    @TempDir Path world;
    MinecraftServer server;
    String a, b, c; // killer, victim, third player

    @BeforeEach
    void start() {
        server = Game.start(world);
        run++;
        a = "alice" + run; b = "bob" + run; c = "carol" + run;
    }

    @AfterEach
    void stop() {
        for (ServerPlayer p : server.m_6846_().m_11314_()) LootSessionManager.forceEndSessionNow(server, p.m_20148_());
        Game.stop();
        Out.clear();
    }

    /** a and b (and c) online; b holds three diamonds at X 64 0 and a kills him from two blocks away; b respawns. */
    void killAt(int x, boolean third) {
        Game.join(a); Game.join(b);
        if (third) Game.join(c);
        Game.hold(b, net.minecraft.world.InteractionHand.MAIN_HAND, "minecraft:diamond", 3);
        Game.tp(b, x, 64, 0, null);
        Game.tp(a, x + 2, 64, 0, null);
        Game.attack(a, b, 25);
        Game.respawn(b);
        Game.tick(1);
    }

    static ServerPlayer p(String name) { return Game.player(name); }

    static int count(String name, Item item) {
        int n = 0;
        for (int i = 0; i < 41; i++) if (p(name).m_150109_().m_8020_(i).m_150930_(item)) n += p(name).m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    static Item diamond() { return ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("minecraft:diamond")); }
    static Item head() { return Items.f_42680_; }

    boolean said(String text) { return Out.lines().stream().anyMatch(l -> l.contains(text)); }

    String block(int x, int y, int z) { return server.m_129783_().m_8055_(new BlockPos(x, y, z)).toString(); }

    List<ItemEntity> items() { return server.m_129783_().entities().stream().filter(e -> e instanceof ItemEntity).map(e -> (ItemEntity) e).toList(); }
}
