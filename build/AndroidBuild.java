/*
 * Unpacks Android libraries for a Maven build and runs aapt. Main AARs are handled first: their
 * classes go into target/classes, their res folders into target/aar/<name>, and their manifest
 * packages are collected. Test AARs follow, but only their classes are used. Their jars go into
 * target/test-classes, and any AAR whose file name already appeared under main is skipped. The
 * collected res folders and packages then feed one aapt run, which must come after every unpack.
 * The Robolectric config is written last and names the apk that run produces.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step for Maven, which cannot put an Android library (.aar) on a class path: unpacks the
 * AARs that the dependency plugin copied to target/aars, puts their classes on the compile (main)
 * or test class path, runs aapt over the app's and the libraries' res folders to make R and the
 * resource apk, and writes Robolectric's test_config.properties. Run as `java AndroidBuild.java BASEDIR`.
 */
public class AndroidBuild {

    /**
     * Captures the value of the first package attribute in the manifest text; for example,
     * package="a.b" gives a.b.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        // The app's own res folder leads the list, and library res folders are appended in the
        // sorted AAR order.
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        // A TreeSet removes duplicates and keeps the packages sorted, so the --extra-packages
        // argument is the same from run to run.
        Set<String> packages = new TreeSet<>();
        // Holds main AAR file names so the test loop can skip them, since the main classes folder
        // is already on Maven's test class path.
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            // For example, target/aars/main/lib-1.0.aar unpacks its res under target/aar/lib-1.0.
            Path out = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            String manifest = unpack(aar, classes, out);
            Matcher m = PACKAGE.matcher(manifest);
            // A library adds a res folder and an extra R package only when its manifest has a
            // package attribute and it actually shipped a res folder.
            if (m.find() && Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res").toString());
                packages.add(m.group(1));
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                // A null res target makes unpack ignore the test library's resources.
                unpack(aar, testClasses, null);
            }
        }
        Path rDir = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Files.createDirectories(rDir);
        // -m makes package folders under the -J directory; --auto-add-overlay accepts resources
        // that exist only in the later -S folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", packages), "-J", rDir.toString(), "-F", apk.toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // inheritIO sends aapt's output to the build log, and a non-zero exit stops the build
        // before the config is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Robolectric finds this file on the test class path; the custom package makes it look
        // resources up under the app's package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.ixnoria.deliveryapp\n");
    }

    /**
     * A missing folder gives an empty list, so a project without AARs still builds; paths are
     * sorted so the unpack order is stable.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Puts the AAR's classes.jar and libs/*.jar into classesDir, its res into resOut; returns its manifest. */
    static String unpack(Path aar, Path classesDir, Path resOut) throws IOException {
        // Stays empty if the AAR has no manifest, and then PACKAGE finds no match.
        String manifest = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                // Reads only the current zip entry's bytes, so a nested jar is expanded without a
                // temporary file.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    extractJar(zip.readAllBytes(), classesDir);
                } else if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes());
                } else if (resOut != null && name.startsWith("res/")) {
                    // The entry name keeps its res/ prefix, so files land in resOut/res/...
                    Path file = resOut.resolve(name);
                    Files.createDirectories(file.getParent());
                    Files.write(file, zip.readAllBytes());
                }
            }
        }
        return manifest;
    }

    /**
     * Copies every file except META-INF entries into dir; Files.write truncates, so a class that
     * appears in two jars ends up as the one written last.
     */
    static void extractJar(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                    Path file = dir.resolve(e.getName());
                    Files.createDirectories(file.getParent());
                    Files.write(file, zip.readAllBytes());
                }
            }
        }
    }
}
