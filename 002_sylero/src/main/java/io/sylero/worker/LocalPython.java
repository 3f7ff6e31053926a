/*
 * Picks the Python interpreter command. A configured value wins: a bare command name such as
 * `python3` is returned unchanged, while anything with a directory part is made absolute.
 * Otherwise it looks for a `.venv` interpreter in the working directory and up to two parents,
 * trying the Windows layout first. If none is found it falls back to the plain `python` command.
 */
package io.sylero.worker;

import java.nio.file.Files;
import java.nio.file.Path;

/** Falls back to a checkout-local virtualenv only when no interpreter was configured. */
public final class LocalPython {
    private LocalPython() {}

    public static String interpreter(String configured) {
        if (!configured.isBlank()) {
            Path path = Path.of(configured);
            return path.getParent() == null ? configured : path.toAbsolutePath()
                    .normalize().toString();
        }
        Path dir = Path.of("").toAbsolutePath();
        // Checks the working directory and up to two of its parents.
        for (int i = 0; i < 3 && dir != null; i++, dir = dir.getParent()) {
            for (String relative : new String[] {".venv/Scripts/python.exe",
                    ".venv/bin/python"}) {
                Path candidate = dir.resolve(relative);
                if (Files.isRegularFile(candidate)) return candidate.toString();
            }
        }
        return "python";
    }
}
