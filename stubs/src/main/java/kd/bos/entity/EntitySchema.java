/* Part of the stand-in for the platform's entity metadata: reads the engine's schema, the JSON
 * files under schema/ on the class path (every such directory). Each file is an array of tables:
 *   {"entity": "wf_task" (or absent for a table that only given SQL reads), "table": "t_wf_task",
 *    "route": "wf" (the database route; "wf" when absent),
 *    "fields": [["id", "FID", "long"], ["name", "FNAME", "localestring"], ...]}
 * The first field is the primary key. Types: long, int, decimal, string, text, date, boolean,
 * basedata (a reference to another entity, kept as its long id) and localestring (kept in the
 * table's "_L" table, one row per language). An optional fourth element names the referenced
 * entity of a basedata field (reading the field then gives that entity's object), or gives a
 * string field's default value (e.g. " " for the platform's NOT NULL DEFAULT ' ' columns).
 * With "like": "wf_hiprocinst" (a separate storage's copy of that entity) a table has the fields of
 * that entity, its own "fields" (which may be left out) replacing those of their names.
 * A database gets the tables of the routes that lead to it. An entry of an entity is an entity
 * named "<entity>.<entry>". */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRouteSetting;

public class EntitySchema {

    /** One table of the schema. */
    public static class Table {
        public final String entity;
        public final String table;
        public final String route;
        public final List<String[]> fields;

        Table(String entity, String table, String route, List<String[]> fields) {
            this.entity = entity;
            this.table = table;
            this.route = route == null ? "wf" : route;
            this.fields = fields;
        }

        public boolean hasLocaleFields() {
            return fields.stream().anyMatch(f -> "localestring".equals(f[2]));
        }
    }

    private static volatile List<Table> tables;

    private EntitySchema() {
    }

    public static List<Table> tables() {
        if (tables == null) {
            synchronized (EntitySchema.class) {
                if (tables == null) {
                    tables = Collections.unmodifiableList(load());
                }
            }
        }
        return tables;
    }

    private static List<Table> load() {
        List<Table> result = new ArrayList<>();
        try {
            Map<Table, String> likes = new LinkedHashMap<>();
            List<File> files = new ArrayList<>();
            for (URL dir : Collections.list(EntitySchema.class.getClassLoader().getResources("schema"))) {
                File[] inDir = new File(dir.toURI()).listFiles((d, name) -> name.endsWith(".json"));
                Arrays.sort(inDir == null ? new File[0] : inDir);
                files.addAll(Arrays.asList(inDir == null ? new File[0] : inDir));
            }
            for (File file : files) {
                try (InputStream in = file.toURI().toURL().openStream()) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    for (Object o : JSON.parseArray(text)) {
                        JSONObject t = (JSONObject) o;
                        List<String[]> fields = new ArrayList<>();
                        for (Object f : t.containsKey("fields") ? t.getJSONArray("fields") : new JSONArray()) {
                            fields.add(((JSONArray) f).toArray(new String[0]));
                        }
                        Table table = new Table(t.getString("entity"), t.getString("table"), t.getString("route"), fields);
                        result.add(table);
                        if (t.containsKey("like")) {
                            likes.put(table, t.getString("like"));
                        }
                    }
                }
            }
            likes.forEach((table, like) -> like(table, like, result));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the schema", e);
        }
        return result;
    }

    /** Gives the table the fields of the entity like, in their order, its own replacing those of their names. */
    private static void like(Table table, String like, List<Table> all) {
        List<String[]> own = new ArrayList<>(table.fields);
        table.fields.clear();
        for (Table other : all) {
            if (like.equals(other.entity)) {
                for (String[] f : other.fields) {
                    String[] mine = own.stream().filter(o -> o[0].equalsIgnoreCase(f[0])).findFirst().orElse(f);
                    own.remove(mine);
                    table.fields.add(mine);
                }
            }
        }
        table.fields.addAll(own);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Creates each table of the schema whose route leads to url, and its "_L" table, that the database lacks. */
    public static void createTables(Statement st, String url) throws SQLException {
        List<String> done = new ArrayList<>();
        for (Table t : tables()) {
            String key = t.table.toLowerCase(Locale.ROOT);
            if (done.contains(key) || !DBRouteSetting.urlOf(t.route).equals(url)) {
                continue;
            }
            done.add(key);
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.table).append(" (");
            StringBuilder ddlL = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.table)
                    .append("_L (FPKID VARCHAR(64) PRIMARY KEY, FID BIGINT, FLOCALEID VARCHAR(20)");
            for (int i = 0; i < t.fields.size(); i++) {
                String[] f = t.fields.get(i);
                if ("localestring".equals(f[2])) {
                    // the "_L" table's text per language; the table keeps the current language's
                    ddlL.append(", ").append(f[1]).append(" VARCHAR(2000)");
                }
                ddl.append(i == 0 ? "" : ", ").append(f[1]).append(' ').append(sqlType(f[2]));
                if (i == 0) {
                    ddl.append(" PRIMARY KEY");
                }
            }
            st.execute(ddl.append(')').toString());
            if (t.hasLocaleFields()) {
                st.execute(ddlL.append(')').toString());
            }
        }
    }

    static String sqlType(String type) {
        switch (type) {
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "text":
                return "CLOB";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR(2000)";
        }
    }
}
