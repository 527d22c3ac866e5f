// Build helper, run by exec-maven-plugin in generate-sources (JDK single-file program, no dependencies).
// Maven puts no AAR on a class path, so this unpacks the classes of the AARs that
// maven-dependency-plugin copied to target/aars/{main,test} into target/classes and
// target/test-classes, and runs Debian's aapt over their resources: it writes
// target/resources.ap_ (read by Robolectric through test_config.properties) and one R class per
// AAR package and for the app, compiled into target/classes.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * main runs once per build: it compares a stamp key and may stop early, then unpack fills the
 * shared aapt command with -S directories and the packages set with manifest package names, then
 * aapt writes the resource package and R sources, and javac compiles those sources into
 * target/classes.
 */
public class AarSetup {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources resolve; the
     * build needs this file at this fixed path.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory; with no argument the program fails with
        // ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        List<Path> mainAars = list(target.resolve("aars/main"));
        List<Path> testAars = list(target.resolve("aars/test"));
        Path stamp = target.resolve("aar-setup.stamp");
        // The key joins the sorted AAR path lists, the manifest's modification time and the newest
        // time under src/main/res, so adding, removing or renaming an AAR, or touching the
        // manifest or any app resource, makes the next run redo everything.
        String key = mainAars + "|" + testAars + "|" + Files.getLastModifiedTime(manifest) + "|" + newestIn(appRes);
        // The stamp alone is not enough: if resources.ap_ or the androidx core R class is gone,
        // for example after target/classes was cleaned, the work is redone even with a matching
        // key.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(target.resolve("resources.ap_"))
                && Files.exists(target.resolve("classes/androidx/core/R.class"))) {
            System.out.println("AarSetup: up to date");
            return;
        }
        Path resRoot = target.resolve("aar-res");
        TreeSet<String> packages = new TreeSet<>();
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK_RES));
        // App resources come first among the -S directories, and the AAR directories follow in
        // sorted file order; the app part is left out when src/main/res is missing.
        if (Files.isDirectory(appRes)) command.addAll(List.of("-S", appRes.toString()));
        // unpack adds to command and packages in place, so both must be complete before the -m and
        // --extra-packages arguments are appended below.
        for (Path aar : mainAars) unpack(aar, target.resolve("classes"), resRoot, packages, command);
        for (Path aar : testAars) {
            // The test set holds the main AARs too; only the test-only ones go to test-classes.
            if (!mainAars.contains(target.resolve("aars/main").resolve(aar.getFileName()))) {
                // The null arguments make unpack extract only the jars; resources, R.txt and
                // manifests of test-only AARs are ignored.
                unpack(aar, target.resolve("test-classes"), null, null, null);
            }
        }

        Path aaptOut = target.resolve("aapt");
        Path javaOut = aaptOut.resolve("java");
        Files.createDirectories(javaOut);
        // --extra-packages receives the package names joined by colons, in sorted order with
        // duplicates already dropped; with no packages it receives an empty string.
        command.addAll(List.of("-m", "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols",
                aaptOut.toString(), "-J", javaOut.toString(), "--extra-packages", String.join(":", packages)));
        // Standard error is merged into the same stream, so the ERROR check below sees both
        // streams. Reading all output before waitFor keeps aapt from blocking on a full pipe.
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // aapt can exit 0 after printing ERROR, so both are checked.
        if (aapt.waitFor() != 0 || output.contains("ERROR") || !Files.exists(aaptOut.resolve("R.txt"))) {
            System.err.println(output);
            throw new IllegalStateException("aapt failed");
        }
        List<String> sources;
        try (Stream<Path> files = Files.walk(javaOut)) {
            sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        // The R classes are written next to the unpacked AAR classes in target/classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
        // The stamp is written only after aapt and javac both succeed, so a failed run is retried
        // in full next time.
        Files.writeString(stamp, key);
        System.out.println("AarSetup: " + mainAars.size() + " main and " + testAars.size() + " test AARs, "
                + sources.size() + " R classes");
    }

    /**
     * The list is sorted, which keeps the key and the -S order the same from run to run; a missing
     * directory gives an empty list.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Files.walk includes the directory itself, so an existing but empty directory still gives its
     * own time rather than 0; a missing directory gives an empty string.
     */
    private static String newestIn(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return "";
        try (Stream<Path> files = Files.walk(dir)) {
            return String.valueOf(files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0));
        }
    }

    /** Classes and libs/*.jar go to classesDir; with resRoot set, res/ is extracted and patched for aapt v1. */
    private static void unpack(Path aar, Path classesDir, Path resRoot, TreeSet<String> packages, List<String> command)
            throws IOException {
        // For example, core.aar becomes core, and its resources go to aar-res/core/res, so AARs
        // never write into each other's folders.
        String name = aar.getFileName().toString().replace(".aar", "");
        Path resDir = resRoot == null ? null : resRoot.resolve(name).resolve("res");
        boolean hasRes = false;
        boolean hasSymbols = false;
        String packageName = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().collect(Collectors.toList())) {
                String path = entry.getName();
                if (entry.isDirectory()) continue;
                // All jars unpack flat into one directory, so a later jar overwrites a class file
                // with the same name.
                if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unzip(in.readAllBytes(), classesDir);
                    }
                } else if (resDir != null && path.startsWith("res/")) {
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    // Only XML under the values folders is rewritten; all other resources,
                    // including binary files, are copied byte for byte.
                    if (path.startsWith("res/values") && path.endsWith(".xml")) {
                        data = patchValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    // Cutting res/ keeps the qualifier folders, so res/values-v21/values.xml ends
                    // up at aar-res/core/res/values-v21/values.xml.
                    Path out = resDir.resolve(path.substring("res/".length()));
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                    hasRes = true;
                } else if (path.equals("R.txt")) {
                    // An empty R.txt counts as no symbols. An AAR with symbols but no res/ still
                    // gets its package listed, so aapt also writes an R class for it.
                    hasSymbols = zip.getInputStream(entry).readAllBytes().length > 0;
                } else if (path.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package attribute in the manifest text;
                    // without one, the AAR gets no R class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) packageName = m.group(1);
                }
            }
        }
        if (resDir == null) return;
        if (hasRes) command.addAll(List.of("-S", resDir.toString()));
        if ((hasRes || hasSymbols) && packageName != null) packages.add(packageName);
    }

    /** aapt v1 reads neither the short id form nor the android:lStar attribute (unknown to its framework-res). */
    private static String patchValues(String xml) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and a self-closing
        // declaration of android:lStar is removed; only the self-closing forms are matched.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    private static void unzip(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // The jar manifest is the only file skipped.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(entry.getName()).normalize();
                // Normalizing first lets entries whose names climb out with ../ be caught; any
                // path outside dir is dropped instead of written.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }
}
