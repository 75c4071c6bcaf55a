/*
 * Unpacks the AARs for a Robolectric build, then runs aapt once. Main AARs give their jars to
 * target/classes, their res/ files to a folder of their own, and their manifest package to
 * --extra-packages; test-only AARs give just classes.jar. The aapt command grows during the scan,
 * so it runs after both loops, and the properties file is written last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): puts the classes of every AAR that Maven copied to
 * target/aars on the class path, and runs Debian's aapt over src/main/res and the AARs' res/,
 * which writes R for every package and the resources apk that Robolectric reads.
 */
public class Aars {
    /**
     * An AAR whose manifest declares this package is kept out of --extra-packages.
     */
    static final String APP_PACKAGE = "com.torromex.dwarfRushDruid";
    static final String OWN_EXTRA_PACKAGES = "torromex.com.sqba:com.torromex.vksociallibrary";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Mutable because one -S per AAR and the --extra-packages pair are appended later;
        // --auto-add-overlay lets those later -S folders add resources that src/main/res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-S", base.resolve("src/main/res").toString(),
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString()));
        // A sorted set, so a package declared by two AARs is passed once and always in the same
        // order.
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            // Entries keep their res/ prefix, so res/values/values.xml of foo.aar lands in
            // target/aar-res/foo.aar/res/values/values.xml, and the folder given to aapt is that
            // inner res.
            Path res = target.resolve("aar-res").resolve(aar.getFileName().toString());
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/.*\\.jar")) {
                        unjar(zip.getInputStream(e), target.resolve("classes"));
                    } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), res.resolve(e.getName()));
                    } else if (e.getName().equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        // Only the first package attribute found counts; a manifest without one
                        // adds nothing.
                        if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) command.addAll(List.of("-S", res.resolve("res").toString()));
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Matched by file name: an AAR present in both folders has already given its classes
            // to target/classes.
            if (Files.exists(target.resolve("aars/main").resolve(aar.getFileName()))) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry e = zip.getEntry("classes.jar");
                if (e != null) unjar(zip.getInputStream(e), target.resolve("test-classes"));
            }
        }
        // With collected packages a.b and c.d the value is OWN_EXTRA_PACKAGES + ":a.b:c.d".
        command.addAll(List.of("--extra-packages", OWN_EXTRA_PACKAGES + ":" + String.join(":", packages)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder, for example when there are no test AARs, gives an empty list instead
        // of an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void unjar(InputStream in, Path to) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // META-INF entries such as jar manifests and signatures are skipped; copy reads
                // only the current entry and leaves the jar stream open for the next one.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, to.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
