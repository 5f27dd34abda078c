import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Prepares AAR dependencies for a plain javac/kotlinc + Robolectric build (no Gradle, no SDK).
 * Run by exec-maven-plugin with the JDK's single-file source launcher:  java AarPrep.java key=value...
 *
 *  - every *.aar in mainAars: classes.jar + libs/*.jar are expanded into `classes` (compile + test class path),
 *    res/ and AndroidManifest.xml go to work/<aar-name>/ (for aapt)
 *  - every *.aar in testAars: classes.jar + libs/*.jar are expanded into `testClasses`
 *  - aapt2 then generates R.java for the app package and for every library package (--extra-packages)
 *    and the binary resource apk that Robolectric loads (android_resource_apk).
 *    (aapt2, not aapt v1: Debian's aapt v1 rejects res/navigation/ as an invalid resource directory.)
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (String a : args) {
            int i = a.indexOf('=');
            o.put(a.substring(0, i), a.substring(i + 1));
        }
        Path work = Path.of(o.get("work"));
        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        String appPackage = packageOf(Path.of(o.get("manifest")));

        for (Path aar : aars(Path.of(o.get("mainAars")))) {
            Path dir = work.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            explode(aar, Path.of(o.get("classes")), dir);
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && !pkg.equals(appPackage)) packages.add(pkg);
        }
        for (Path aar : aars(Path.of(o.get("testAars")))) {
            explode(aar, Path.of(o.get("testClasses")), null);
        }

        // aapt2 (aapt v1 rejects res/navigation): compile every res dir to a .flata, then link them all.
        String aapt2 = o.getOrDefault("aapt2", "aapt2");
        Path flat = work.resolve("flat");
        Files.createDirectories(flat);
        List<String> overlays = new ArrayList<>();
        for (Path r : libRes) {
            Path out = flat.resolve(r.getParent().getFileName() + ".flata");
            run(List.of(aapt2, "compile", "--dir", r.toString(), "-o", out.toString()));
            overlays.add(out.toString());
        }
        Path appFlat = flat.resolve("app.flata");
        run(List.of(aapt2, "compile", "--dir", o.get("res"), "-o", appFlat.toString()));
        overlays.add(appFlat.toString()); // last overlay wins: the app overrides its libraries

        Path gen = Path.of(o.get("gen"));
        Files.createDirectories(gen);
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "--auto-add-overlay",
                "--manifest", o.get("manifest"),
                "-I", o.get("frameworkRes"),
                "--java", gen.toString(),
                "-o", o.get("apk")));
        if (o.containsKey("assets") && Files.isDirectory(Path.of(o.get("assets")))) {
            link.add("-A");
            link.add(o.get("assets"));
        }
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        for (String f : overlays) {
            link.add("-R");
            link.add(f);
        }
        System.out.println("[AarPrep] " + libRes.size() + " library res dirs, " + packages.size() + " extra R packages");
        run(link);
    }

    private static void run(List<String> cmd) throws Exception {
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            System.err.println("[AarPrep] failed (" + rc + "): " + String.join(" ", cmd));
            System.exit(rc);
        }
    }

    private static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** classes.jar and libs/*.jar -> classesOut (expanded); res/** and AndroidManifest.xml -> resOut. */
    private static void explode(Path aar, Path classesOut, Path resOut) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    expandJar(new ZipInputStream(zin), classesOut);
                } else if (resOut != null && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                    copy(zin, resOut, n);
                }
            }
        }
    }

    private static void expandJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            copy(jar, out, e.getName());
        }
    }

    private static void copy(InputStream in, Path root, String name) throws IOException {
        Path target = root.resolve(name).normalize();
        if (!target.startsWith(root.normalize())) throw new IOException("bad zip entry " + name);
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String packageOf(Path manifest) throws Exception {
        if (!Files.exists(manifest)) return null;
        String p = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(manifest.toFile()).getDocumentElement().getAttribute("package");
        return p.isEmpty() ? null : p;
    }
}
