// Stand-in for Minecraft's DimensionDataStorage: saved data by name, read from and written to world/data/<name>.snbt.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) { this.dir = dir; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            // Reads and writes plain SNBT text in <name>.snbt, unlike Minecraft, which uses
            // compressed NBT in <name>.dat.
            Path f = dir.resolve(name + ".snbt");
            try {
                d = Files.exists(f) ? load.apply(TagParser.parse(Files.readString(f))) : factory.get();
            } catch (IOException e) { throw new UncheckedIOException(e); }
            cache.put(name, d);
        }
        return (T) d;
    }

    public void save() {
        cache.forEach((name, d) -> {
            if (!d.isDirty()) return;
            try {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve(name + ".snbt"), d.m_7176_(new CompoundTag()).toString());
            } catch (IOException e) { throw new UncheckedIOException(e); }
            d.setDirty(false);
        });
    }
}
