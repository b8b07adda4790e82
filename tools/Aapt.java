import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Usage: java Aapt.java <framework-res.apk> <src/main> <aar-unpack-dir> <R source dir> <resource apk>
 * Compiles the app's res/ together with the res/ of every unpacked AAR with Debian's aapt: writes
 * R.java for the manifest's package, com.selrodor.live and each library package that has resources,
 * and the resource apk that Robolectric loads.
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        Path framework = Paths.get(args[0]), main = Paths.get(args[1]), aars = Paths.get(args[2]);
        Path rDir = Paths.get(args[3]), apk = Paths.get(args[4]);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", framework.toString(),
                "-S", main.resolve("res").toString()));
        Path assets = main.resolve("assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Set<String> packages = new TreeSet<>(List.of("com.selrodor.live"));
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        List<Path> libs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars)) {
            for (Path d : ds) libs.add(d);
        }
        Collections.sort(libs);
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res) || !Files.list(res).findAny().isPresent()) continue;
            cmd.add("-S");
            cmd.add(res.toString());
            Matcher m = pkg.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        System.out.println("Aapt: R for " + packages.size() + " extra package(s), resources in " + apk);
    }
}
