// Part of the host stand-in: reads the form and entity definitions (defs/*.json on the class path,
// from src/main/resources and stubs/resources) and builds the entity types from them.
//
// A definition: {"ID": {"entity": "other id whose fields the form uses (optional)", "app": "the form's app id (optional)",
//   "plugins": ["class", ...], "fields": {"name": "kind"}, "entries": {"entry": {"name": "kind"}},
//   "controls": {"key": "TreeView"}, "items": {"itemkey": "opkey"}, "ops": {"opkey": "save|delete|newentry:entry|deleteentry:entry|refresh|close|donothing"}}}
// A field kind is an entity id (a reference), "multi:ENTITY", "date", "decimal", "long", "int",
// "boolean" or "text". Fields not listed are kept as they are given. An id defined in several files
// (by several groups) gets the union of their maps and lists.
// An object among an entry's fields is a sub-entry with its own fields.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;

public final class Definitions {
    private static Map<String, JSONObject> defs;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Definitions() {
    }

    private static synchronized Map<String, JSONObject> all() {
        if (defs == null) {
            defs = new HashMap<>();
            try {
                Enumeration<URL> dirs = Definitions.class.getClassLoader().getResources("defs");
                while (dirs.hasMoreElements()) {
                    File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        JSONObject o = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                        for (String k : o.keySet()) {
                            merge(defs.computeIfAbsent(k, x -> new JSONObject()), o.getJSONObject(k));
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return defs;
    }

    /** Adds a definition given in another file: its maps (fields, entries, ...) join those already read. */
    private static void merge(JSONObject into, JSONObject d) {
        for (String key : d.keySet()) {
            Object have = into.get(key);
            Object add = d.get(key);
            if (have instanceof JSONObject && add instanceof JSONObject) {
                merge((JSONObject) have, (JSONObject) add);
            } else if (have instanceof JSONArray && add instanceof JSONArray) {
                ((JSONArray) add).stream().filter(x -> !((JSONArray) have).contains(x)).forEach(((JSONArray) have)::add);
            } else {
                into.put(key, add);
            }
        }
    }

    /** The raw definition of a form or entity; an empty one when it is not defined. */
    public static JSONObject def(String id) {
        JSONObject d = all().get(id);
        return d == null ? new JSONObject() : d;
    }

    /** The entity type of an entity or form; an empty type when it is not defined. */
    public static synchronized MainEntityType type(String id) {
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            JSONObject d = def(id);
            if (d.containsKey("entity") && !id.equals(d.getString("entity"))) {
                return type(d.getString("entity"));
            }
            t = new MainEntityType(id);
            addFields(t, d.getJSONObject("fields"));
            // an entry is a field whose value is an object: a sub-entry with its own fields
            addFields(t, d.getJSONObject("entries"));
            TYPES.put(id, t);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        // as on the host, an entry row's first properties are id and seq (DynamicObject.getInt(1) reads seq)
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        java.util.Arrays.asList("id", "seq").stream().filter(fields::containsKey).forEach(keys::add);
        keys.addAll(fields.keySet());
        for (String f : keys) {
            if (fields.get(f) instanceof JSONObject) {
                DynamicObjectType sub = new DynamicObjectType(f);
                addFields(sub, fields.getJSONObject(f));
                t.addProperty(new DynamicProperty(f, "entry", null, sub));
                continue;
            }
            String kind = fields.getString(f);
            DynamicProperty p;
            if ("bos_org".equals(kind)) {
                p = new OrgProp(f);
            } else if ("date".equals(kind)) {
                p = new DateTimeProp(f);
            } else if (kind.startsWith("multi:")) {
                p = new DynamicProperty(f, "multi", kind.substring(6), null);
            } else if (kind.matches("text|decimal|long|int|boolean")) {
                p = new DynamicProperty(f, kind, null, null);
            } else {
                p = new DynamicProperty(f, "ref", kind, null);
            }
            t.addProperty(p);
        }
    }
}
