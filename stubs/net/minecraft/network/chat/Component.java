// Stand-in for Minecraft's Component: literal text with a style and siblings, and its JSON (de)serializer.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.ChatFormatting;

public interface Component {
    String getContents();
    Style getStyle();
    List<Component> getSiblings();
    default String getString() {
        StringBuilder b = new StringBuilder(getContents());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
    static MutableComponent m_237119_() { return new MutableComponent(""); }

    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        public static MutableComponent m_130701_(String json) {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : read(e);
        }
        public static String m_130703_(Component c) { return GSON.toJson(write(c)); }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement el : e.getAsJsonArray()) {
                    if (first == null) first = read(el); else first.m_7220_(read(el));
                }
                if (first == null) throw new JsonParseException("Unexpected empty array of components");
                return first;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            JsonObject o = e.getAsJsonObject();
            // Only plain text objects are read here. Minecraft also reads translate, score,
            // selector, keybind and nbt components, which throw in this stub.
            if (!o.has("text")) throw new JsonParseException("Don't know how to turn " + o + " into a Component");
            MutableComponent c = m_237113_(o.get("text").getAsString());
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.m_131140_(ChatFormatting.getByName(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            Style style = s;
            c.m_130938_(x -> style);
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement el : extra) c.m_7220_(read(el));
            }
            return c;
        }

        private static JsonObject write(Component c) {
            JsonObject o = new JsonObject();
            o.addProperty("text", c.getContents());
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().getName());
            if (s.getBold() != null) o.addProperty("bold", s.getBold());
            if (s.getItalic() != null) o.addProperty("italic", s.getItalic());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(write(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
