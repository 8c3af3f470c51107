// Build step run by exec-maven-plugin (java <this file> ...) before Kotlin compiles; JDK only.
//  1. each AAR's classes.jar (and libs/*.jar) is unpacked: target/aar/main into target/classes,
//     target/aar/test into target/test-classes (Maven puts no AAR on a class path);
//  2. the main AARs' res/ folders are copied to target/aar-res, rewriting what aapt1 and the
//     API-29 framework-res.apk do not know (<id name=.../>, android:lStar);
//  3. Debian's aapt links src/main/res and the library res into target/resources.ap_ and writes
//     R.java for the app and (--extra-packages) every library;
//  4. BuildConfig.java is written;
//  5. com/android/tools/test_config.properties (read by Robolectric) goes to target/test-classes.
// args: <basedir> <build dir> <framework-res.apk> <app package> <debug true|false>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        // The base and build directories are made absolute, so every path handed to aapt and
        // written to the properties file works whatever directory Maven runs this from.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        String frameworkRes = args[2], appPackage = args[3];
        Path aarRes = target.resolve("aar-res"), gen = target.resolve("generated-sources/android");
        // Both output trees are deleted first, so resources from an AAR dropped since the last run
        // and R.java files of packages no longer linked do not linger; target/classes and
        // test-classes are not cleared.
        deleteTree(aarRes);
        deleteTree(gen);
        Files.createDirectories(gen);

        // -m with -J writes each R.java under its package's folders, and --auto-add-overlay lets
        // later -S folders add resources that the first lacks. aapt gives the earlier -S folder
        // precedence, so src/main/res, listed first, wins over a library resource of the same
        // name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // A TreeSet sorts and de-duplicates package names, so two AARs declaring one package add
        // it once and --extra-packages reads the same on every run.
        TreeSet<String> libPackages = new TreeSet<>();
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        // Only the main AARs add resources and library packages; test AARs contribute only their
        // classes.
        for (String kind : List.of("main", "test")) {
            boolean main = kind.equals("main");
            Path dest = target.resolve(main ? "classes" : "test-classes");
            // list returns the .aar files sorted by path, so library -S folders are appended in
            // file-name order and the earlier name wins a resource clash.
            for (Path aar : list(target.resolve("aar/" + kind))) {
                String name = aar.getFileName().toString();
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // classes.jar and any jar under libs/ are unpacked into dest; other
                        // entries fall through to the branches below.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, dest); }
                        } else if (main && n.startsWith("res/")) {
                            // Each AAR gets its own folder, aar-res/<aar file name>/res, so
                            // same-named resources of two libraries do not overwrite each other on
                            // disk.
                            Path out = aarRes.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            // Only .xml files are rewritten; images and other binary resources are
                            // copied byte for byte.
                            if (n.endsWith(".xml")) bytes = filterXml(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            Files.write(out, bytes);
                        } else if (main && n.equals("AndroidManifest.xml")) {
                            // The manifest is read as text, and the first package="..." found
                            // names the library. A manifest without one adds no package, so aapt
                            // writes no R for it.
                            Matcher m = pkgAttr.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) libPackages.add(m.group(1));
                        }
                    }
                }
                // This folder exists only if the AAR had res/ entries, so a code-only library adds
                // no -S argument.
                Path res = aarRes.resolve(name).resolve("res");
                if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
            }
        }
        // The app's own R.java is written from the manifest given with -M; removing its package
        // keeps it out of the extra list.
        libPackages.remove(appPackage);
        cmd.add("--extra-packages");
        cmd.add(String.join(":", libPackages));
        Process p;
        try {
            // inheritIO sends aapt's output to the Maven log. A missing aapt binary surfaces here
            // as an IOException, turned into an install hint.
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run aapt: apt-get install aapt android-framework-res", e);
        }
        // A non-zero exit fails the build with the whole command line; BuildConfig and the test
        // properties are not written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path bc = gen.resolve(appPackage.replace('.', '/')).resolve("BuildConfig.java");
        Files.createDirectories(bc.getParent());
        Files.writeString(bc, "package " + appPackage + ";\n\npublic final class BuildConfig {\n"
                + "  public static final boolean DEBUG = " + Boolean.parseBoolean(args[4]) + ";\n"
                + "  public static final String APPLICATION_ID = \"" + appPackage + "\";\n}\n");

        // These properties point Robolectric at the manifest and at resources.ap_, which exists
        // only once aapt has succeeded, so this step has to come last.
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Properties tc = new Properties();
        tc.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        tc.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        tc.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(props)) { tc.store(w, "written by build-tools/AndroidPrep.java"); }
    }

    // aapt 10 is aapt1: it knows no <id name="x"/> (aapt2 syntax) and no attribute newer than API 29.
    static String filterXml(String s) {
        // For example, <id name="foo"/> becomes <item name="foo" type="id"/>; an <id> element
        // carrying other attributes does not match and stays as it is.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // keeps the R.styleable field ColorStateListItem_android_lStar that androidx.core reads
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // This runs after the declaration rewrite, whose android_lStar name no longer matches, and
        // removes each android:lStar="..." attribute together with the whitespace before it.
        return s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        // The entry stream passed in is closed by the caller's try-with-resources.
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests and module descriptors are skipped, so one jar's copy does not land
            // among the merged classes.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            // After normalize, an entry such as ../x resolves outside dest and fails the
            // startsWith check, so it is skipped instead of written.
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets a later jar overwrite a class of the same name, so with sorted
            // AARs the last file name wins. Copying from z reads only the current entry.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder, such as an absent target/aar/test, gives an empty list instead of an
        // error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
