/*
 * Stand-in part of the appliance's UniConf daemon: its key tree. Keys are slash-separated and
 * case-insensitive (the first spelling is kept); setting a key creates its missing parents with an
 * empty value; deleting a key deletes its subtree. Every change goes to every watcher (the connected
 * clients), a deletion with a null value. Loaded from a file of "key = value" lines.
 */
package standin.appliance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class KeyTree
{
    interface Watcher
    {
        void notice(String key, String value);
    }

    /** lower-case key -> {key as first spelled, value} */
    private final TreeMap<String, String[]> keys = new TreeMap<>();
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    static KeyTree load(Path file) throws IOException
    {
        KeyTree tree = new KeyTree();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0)
                continue;
            tree.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return tree;
    }

    void addWatcher(Watcher w)
    {
        watchers.add(w);
    }

    void removeWatcher(Watcher w)
    {
        watchers.remove(w);
    }

    static String norm(String key)
    {
        int b = 0, e = key.length();
        while (b < e && key.charAt(b) == '/')
            b++;
        while (e > b && key.charAt(e - 1) == '/')
            e--;
        return key.substring(b, e);
    }

    synchronized String get(String key)
    {
        String[] kv = keys.get(norm(key).toLowerCase());
        return kv == null ? null : kv[1];
    }

    /** Sets a key; a null value deletes it. */
    synchronized void set(String key, String value)
    {
        key = norm(key);
        if (value == null) {
            del(key);
            return;
        }
        for (int i = key.indexOf('/'); i > 0; i = key.indexOf('/', i + 1)) {
            String parent = key.substring(0, i);
            if (!keys.containsKey(parent.toLowerCase()))
                put(parent, "");
        }
        String[] old = keys.get(key.toLowerCase());
        if (old == null)
            put(key, value);
        else if (!old[1].equals(value))
            put(old[0], value);
    }

    private void put(String key, String value)
    {
        keys.put(key.toLowerCase(), new String[] {key, value});
        notice(key, value);
    }

    synchronized void del(String key)
    {
        key = norm(key);
        List<String[]> gone = new ArrayList<>(below(key).values());
        String[] self = keys.get(key.toLowerCase());
        if (self != null)
            gone.add(self);
        for (String[] kv : gone) {
            keys.remove(kv[0].toLowerCase());
            notice(kv[0], null);
        }
    }

    /** The keys under key, as {name relative to key, value}; with recurse false only its children. */
    synchronized List<String[]> subtree(String key, boolean recurse)
    {
        key = norm(key);
        int cut = key.isEmpty() ? 0 : key.length() + 1;
        List<String[]> out = new ArrayList<>();
        for (String[] kv : below(key).values()) {
            String rel = kv[0].substring(cut);
            if (recurse || rel.indexOf('/') < 0)
                out.add(new String[] {rel, kv[1]});
        }
        return out;
    }

    synchronized boolean hasChildren(String key)
    {
        return !below(norm(key)).isEmpty();
    }

    private Map<String, String[]> below(String key)
    {
        if (key.isEmpty())
            return keys;
        String lower = key.toLowerCase();
        return keys.subMap(lower + "/", lower + "0"); // '0' follows '/'
    }

    private void notice(String key, String value)
    {
        for (Watcher w : watchers)
            w.notice(key, value);
    }
}
