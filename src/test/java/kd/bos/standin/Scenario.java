package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

/** Runs a scenario through the runner and checks the lines it printed. */
public final class Scenario {
    private final List<String> lines;

    private Scenario(List<String> lines) {
        this.lines = lines;
    }

    public static Scenario run(String json) {
        Scenario s = new Scenario(Runner.run(json));
        // Any printed line starting with "exception" fails the scenario, and the message shows
        // every line.
        s.lines.forEach(l -> assertTrue(!l.startsWith("exception"), () -> String.join("\n", s.lines)));
        return s;
    }

    /** Asserts that the lines appear in this order (each one a prefix of a printed line). */
    public Scenario has(String... expected) {
        // at is shared across all expected prefixes, so each match must come after the previous
        // one.
        int at = 0;
        for (String e : expected) {
            while (at < lines.size() && !lines.get(at).startsWith(e)) {
                at++;
            }
            assertTrue(at < lines.size(), () -> "missing '" + e + "' in order in:\n" + String.join("\n", lines));
            // Stepping past the matched line stops one line from satisfying two expectations.
            at++;
        }
        return this;
    }

    /** Asserts that the parts appear in this order, each one inside a printed line (as written, or as JSON pairs of one
     * object in any order). */
    public Scenario contains(String... parts) {
        int at = 0;
        int from = 0;
        for (String p : parts) {
            // Splits only at commas that begin another "key": pair, so each pair of an object can
            // be matched on its own.
            String[] pairs = p.split(",(?=\"[A-Za-z0-9_.]+\":)");
            // A part matches either literally from position from, or as pairs inside one JSON
            // object of the line.
            while (at < lines.size() && lines.get(at).indexOf(p, from) < 0 && !holds(lines.get(at), from, pairs)) {
                at++;
                from = 0;
            }
            assertTrue(at < lines.size(), () -> "missing part '" + p + "' in order in:\n" + String.join("\n", lines));
            // Later parts may sit further along the same line, after the first pair of this one.
            from = lines.get(at).indexOf(pairs[0], from) + pairs[0].length();
        }
        return this;
    }

    /** The first pair stands in the line after the index, and the other pairs in the same JSON object, in any order. */
    private static boolean holds(String line, int from, String[] pairs) {
        // Every occurrence of the first pair is tried, since the first may lie in a different
        // object.
        for (int start = line.indexOf(pairs[0], from); start >= 0; start = line.indexOf(pairs[0], start + 1)) {
            int brace = pairs[0].indexOf('{');
            // If the first pair carries its own '{', the object starts there; otherwise it starts
            // at the nearest '{' before the match.
            int open = brace >= 0 ? start + brace : line.lastIndexOf('{', start);
            if (open < 0) {
                // With no enclosing object, only a part of a single pair can hold.
                return pairs.length == 1;
            }
            int depth = 0;
            int end = open;
            while (end < line.length()) {
                char c = line.charAt(end++);
                // Brackets count with braces, so nested arrays stay inside the object.
                depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            String object = line.substring(open, end);
            boolean all = true;
            for (String pair : pairs) {
                // For the first pair, the text up to its '{' is dropped, because the object itself
                // begins there.
                all &= object.contains(pair == pairs[0] ? pair.substring(brace + 1) : pair);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public Scenario lacks(String prefix) {
        assertTrue(lines.stream().noneMatch(l -> l.startsWith(prefix)), () -> "unexpected '" + prefix + "' in:\n" + String.join("\n", lines));
        return this;
    }

    public List<String> lines() {
        return lines;
    }

    public Scenario is(List<String> expected) {
        // The whole output must match exactly, line for line.
        assertEquals(String.join("\n", expected), String.join("\n", lines));
        return this;
    }
}
