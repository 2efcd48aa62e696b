/*
 * Prepares an Android build without an SDK. For each AAR in aars-all.txt it expands the class jars
 * into classes when the AAR is also in aars-runtime.txt, or into test-classes otherwise. It also
 * collects manifest packages and copies res/ files, rewriting their XML for aapt1. The rewritten
 * XML is gathered into one string, from which androidStub builds a small apk of the android attrs
 * framework-res lacks. main then runs aapt package once for the R sources and resources.apk, and
 * last writes the properties file that points at them.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (no Android SDK here):
 * unpacks the AndroidX AARs' classes onto Maven's class paths, makes R and the
 * binary resources with Debian's aapt, and writes the config Robolectric reads.
 * Args: project dir, target dir.
 */
public class Prep {
    /**
     * Both the base include for aapt package and the source of the attr names androidStub treats
     * as already known.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Taken out of the extra R packages and written to the test config as the custom package.
     */
    static final String APP_PACKAGE = "com.melmeno.android.http.driver";
    /**
     * Colon-separated packages that get an R class even when no AAR declares them; they seed the
     * package set.
     */
    static final String OTHER_R_PACKAGES = "com.caltaTia.pinpad";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        // Both files hold AAR paths joined by the path separator; a missing or blank file gives an
        // empty list, so nothing is unpacked.
        Set<String> runtime = new HashSet<>(list(target.resolve("aars-runtime.txt")));
        List<String> all = list(target.resolve("aars-all.txt"));
        Path aarRes = target.resolve("aar-res");
        // Cleared so resource dirs from AARs no longer listed aren't passed to aapt as -S dirs.
        deleteTree(aarRes);
        List<String> resDirs = new ArrayList<>();
        // A TreeSet keeps the --extra-packages value sorted and free of duplicates, so two AARs
        // with one package add it once.
        Set<String> packages = new TreeSet<>(Arrays.asList(OTHER_R_PACKAGES.split(":")));
        // Holds the text of every rewritten resource XML, which androidStub scans for android:
        // names.
        StringBuilder referencedAttrs = new StringBuilder();
        for (String aar : all) {
            // An AAR in the runtime list goes on the main class path; one listed only in aars-all
            // goes to the test classes.
            Path out = target.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            // For example, /x/core-1.0.aar gives core-1.0, its folder under aar-res.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path res = aarRes.resolve(name);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and any jar under libs/ are read fully into memory and expanded
                    // into the same dir, so a later entry overwrites an earlier one with the same
                    // name.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(new ByteArrayInputStream(zip.readAllBytes()), out);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The AAR manifest is plain XML, so a regex finds package="..."; a
                        // manifest without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/")) {
                        byte[] data = zip.readAllBytes();
                        // Drops the res/ prefix, so res/values/values.xml lands at
                        // aar-res/<name>/values/values.xml.
                        Path f = res.resolve(n.substring(4));
                        Files.createDirectories(f.getParent());
                        // Every .xml under res goes through aapt1Values, not only values files;
                        // other files such as images are copied byte for byte.
                        if (n.endsWith(".xml")) {
                            String text = aapt1Values(new String(data, StandardCharsets.UTF_8));
                            referencedAttrs.append(text);
                            Files.writeString(f, text);
                        } else {
                            Files.write(f, data);
                        }
                    }
                }
            }
            // Only AARs that had resources get an -S dir, in aars-all order.
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }
        packages.remove(APP_PACKAGE);

        // Runs after the loop because it needs the rewritten XML of every AAR.
        Path stubApk = androidStub(target, referencedAttrs.toString());

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m writes the R sources into package directories under -J, and -f overwrites output from
        // an earlier run.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK));
        // The stub is a second include, so references to the newer android attrs resolve to the
        // ids it declares.
        if (stubApk != null) cmd.addAll(List.of("-I", stubApk.toString()));
        // The app's own res is passed first, then each AAR dir in list order.
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        // --extra-packages makes aapt write the same R class again under each listed package.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", target.resolve("resources.apk").toString()));
        run(cmd);

        // Written under test-classes so it lands on the test class path at the path
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_resource_apk=" + target.resolve("resources.apk") + "\n" +
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
                "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** AAR values are written for aapt2; aapt1 wants ids as items and no format on android: attrs. */
    static String aapt1Values(String text) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Removes a format written before the name of an android: attr; attrs outside android:
        // keep their format.
        text = text.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
        // Does the same for a format after the name, keeping the opening via $1: <attr
        // name="android:alpha" format="float"/> becomes <attr name="android:alpha"/>.
        text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        return text;
    }

    /**
     * A tiny "android" package holding the android attrs newer than the API 29 framework-res,
     * with the ids the android-all jar gives them.
     */
    static Path androidStub(Path target, String referenced) throws Exception {
        Set<String> known = new HashSet<>();
        // Stderr is merged into the stream read before waitFor, so the dump can't stall on a full
        // pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) known.add(m.group(1));
        p.waitFor();
        Set<String> wanted = new TreeSet<>();
        // Any android:name in the rewritten XML is a candidate, whether attr name or value; names
        // framework-res already has are skipped, and the TreeSet keeps the stub sorted.
        m = Pattern.compile("android:(\\w+)").matcher(referenced);
        while (m.find()) if (!known.contains(m.group(1))) wanted.add(m.group(1));
        // android-all.txt holds the path of the jar whose android.R$attr constants give the ids.
        String androidAll = Files.readString(target.resolve("android-all.txt")).trim();
        StringBuilder xml = new StringBuilder("<resources>\n");
        // A null parent loads android.R$attr from that jar alone, not from this program's class
        // path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, loader);
            for (String name : wanted) {
                Field f;
                // Names the jar's R$attr doesn't have, such as referenced names that aren't attrs,
                // are skipped.
                try { f = attr.getField(name); } catch (NoSuchFieldException e) { continue; }
                if (!Modifier.isStatic(f.getModifiers())) continue;
                // The broad format lets any kind of value be assigned to a stub attr.
                xml.append("<attr name=\"").append(name).append("\" format=\"float|reference|color|dimension|integer|boolean|string\"/>\n");
                // The public entry fixes the attr's id to the jar's constant; toHexString drops
                // leading zeros, so 0x01010102 is written as 0x1010102.
                xml.append("<public type=\"attr\" name=\"").append(name)
                   .append("\" id=\"0x").append(Integer.toHexString(f.getInt(null))).append("\"/>\n");
            }
        }
        xml.append("</resources>\n");
        Path dir = target.resolve("android-stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), xml.toString());
        // Package android makes the stub's attrs resolve as android:name.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = target.resolve("android-stub.apk");
        // -x asks aapt for non-application resource ids, in keeping with the ids set by the public
        // entries.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        // Always returns the apk path; an aapt failure throws in run instead.
        return apk;
    }

    static List<String> list(Path file) throws IOException {
        String s = Files.exists(file) ? Files.readString(file).trim() : "";
        // File.pathSeparator is ':' on Unix; a blank file gives an empty list rather than one
        // empty path.
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // META-INF entries are skipped, so no jar's manifest or signature files reach the
                // class dir.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                // Normalizing, then checking the prefix, drops any entry whose name, such as ../x,
                // would land outside out.
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.write(f, zip.readAllBytes());
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes children before their parent, so each directory is empty when
            // its turn comes; failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All merged output is read before waitFor, so the process can't block on a full pipe; it
        // is printed only on failure.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            // aapt's "entry count inconsistent" warnings about the attr stub are harmless; errors show here
            System.err.println(out);
            // A nonzero exit stops the build, with the whole command line in the message.
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }
}
