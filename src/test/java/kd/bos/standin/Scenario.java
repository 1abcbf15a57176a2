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
        s.lines.forEach(l -> assertTrue(!l.startsWith("exception"), () -> String.join("\n", s.lines)));
        return s;
    }

    /** Asserts that the lines appear in this order (each one a prefix of a printed line). */
    public Scenario has(String... expected) {
        int at = 0;
        for (String e : expected) {
            while (at < lines.size() && !lines.get(at).startsWith(e)) {
                at++;
            }
            assertTrue(at < lines.size(), () -> "missing '" + e + "' in order in:\n" + String.join("\n", lines));
            at++;
        }
        return this;
    }

    /** Asserts that the parts appear in this order, each one inside a printed line. */
    public Scenario contains(String... parts) {
        int at = 0;
        int from = 0;
        for (String p : parts) {
            while (at < lines.size() && lines.get(at).indexOf(p, from) < 0) {
                at++;
                from = 0;
            }
            assertTrue(at < lines.size(), () -> "missing part '" + p + "' in order in:\n" + String.join("\n", lines));
            from = lines.get(at).indexOf(p, from) + p.length();
        }
        return this;
    }

    public Scenario lacks(String prefix) {
        assertTrue(lines.stream().noneMatch(l -> l.startsWith(prefix)), () -> "unexpected '" + prefix + "' in:\n" + String.join("\n", lines));
        return this;
    }

    public List<String> lines() {
        return lines;
    }

    public Scenario is(List<String> expected) {
        assertEquals(String.join("\n", expected), String.join("\n", lines));
        return this;
    }
}
