/*
 * Unpacks each AAR under aar-test, sending its jar classes to main or test output by whether the
 * same file name also sits in aar-main; only main AARs also yield a manifest package, R-class
 * references and a patched res folder. Those res folders are ordered by priority and followed by a
 * generated ids folder. They then feed two aapt runs: writeTypePins reads only the dump of the
 * first, and the second writes the resource APK, R.java and the symbol file. main sets the static
 * base and target before anything reads them, and aapt reads base.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Turns the AARs that maven-dependency-plugin copied into target/aar-main and target/aar-test into
 * something javac and Robolectric can use, without Gradle or the Android SDK:
 *  - classes.jar (and libs/*.jar) of every AAR -> target/classes (test-only AARs -> target/test-classes)
 *  - res/ of every main AAR, rewritten where aapt (v1, Debian) rejects aapt2-only syntax
 *  - aapt package (twice: the 2nd pass pins one entry of every resource type so that type 0x01
 *    stays empty; aapt1 aborts with "First type is not attr!" otherwise once attr is pinned at 0x03)
 *  - R.java for the app and every library package except those in -Dskip (hand-written R$ classes)
 *  - com/android/tools/test_config.properties for Robolectric (binary resources mode)
 * usage: java tools/AarResources.java <basedir> <builddir> <appPackage> <skipPackages,comma> <maxResApi>
 */
public class AarResources {
  /**
   * Absolute project and build folders, set once in main; aapt reads base to find the assets
   * folder.
   */
  static Path base, target;
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] a) throws Exception {
    base = Paths.get(a[0]).toAbsolutePath(); target = Paths.get(a[1]).toAbsolutePath();
    String appPkg = a[2];
    // Packages in this set get no R.java, because they are never added to libPkgs.
    Set<String> skip = new HashSet<>(Arrays.asList(a[3].split(",")));
    int maxApi = Integer.parseInt(a[4]);
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    // The work folder is wiped first, so unpacked AARs or pins from an earlier run never feed into
    // this one.
    Path work = target.resolve("aapt"); deleteTree(work); Files.createDirectories(work);
    Set<String> mainAars = list(target.resolve("aar-main"));
    List<String> libPkgs = new ArrayList<>(); List<Path> resDirs = new ArrayList<>();
    Set<String> rRefs = new TreeSet<>();
    // Every AAR to process must be in aar-test; main ones are those whose file name is also in
    // aar-main.
    for (String f : list(target.resolve("aar-test"))) {
      boolean main = mainAars.contains(f);
      // Each AAR unpacks to a folder named after the file without ".aar", e.g. "core-foo.aar"
      // becomes aar/core-foo, which priority later reads back through the res folder's parent.
      Path dir = work.resolve("aar").resolve(f.replaceAll("\\.aar$", ""));
      unzip(target.resolve("aar-test").resolve(f), dir, n -> true);
      Path out = main ? classes : testClasses;
      // Only class files outside META-INF are copied, so jar manifests and service files never
      // reach the output folders.
      for (Path jar : jarsOf(dir)) unzip(jar, out, n -> n.endsWith(".class") && !n.startsWith("META-INF/"));
      // R usage is scanned only in main jars, so only main libraries can earn a copied R.java.
      if (main) for (Path jar : jarsOf(dir)) scanRRefs(jar, rRefs);
      if (!main) continue;
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
      // Takes the first package attribute in the manifest text; repeats and skipped packages are
      // dropped, and discovery order is kept.
      if (m.find() && !skip.contains(m.group(1)) && !libPkgs.contains(m.group(1))) libPkgs.add(m.group(1));
      Path res = dir.resolve("res");
      // Missing or empty res folders are left out; fixRes edits files in place before the folder
      // joins the list.
      if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) { fixRes(res, maxApi); resDirs.add(res); }
    }
    // The sort key is a rank digit prepended to the AAR folder name, so folders of equal rank fall
    // back to alphabetical order.
    resDirs.sort(Comparator.comparing(AarResources::priority));
    Path ids = work.resolve("ids-res");
    // The ids folder is added after sorting, so it is always the last -S folder, and it reflects
    // the fixRes edits made above.
    writeIds(resDirs, ids); resDirs.add(ids);
    Path appRes = base.resolve("src/main/res"), manifest = base.resolve("src/main/AndroidManifest.xml");
    // pass 1: unpinned types, only to learn which types exist and one real name of each
    Path p1 = work.resolve("pass1.ap_"), appResNoPins = work.resolve("app-res-unpinned");
    // Files named public*.xml are left out of the copy, so pass 1 runs with no fixed ids at all.
    copyTree(appRes, appResNoPins, n -> !n.matches("public.*\\.xml"));
    // Pass 1 passes no gen, sym or extra packages; only its APK's dump is used afterwards.
    aapt(manifest, appResNoPins, null, resDirs, null, null, null, p1);
    Path pins = work.resolve("pins-res");
    // Type names come from pass 1's dump, but the ids already pinned are read from the full app
    // res.
    writeTypePins(p1, appRes, pins);
    Path gen = target.resolve("generated-sources/aapt"); deleteTree(gen);
    Path apk = work.resolve("resources.ap_");
    // Pass 2 uses the full app res plus the pins; gen makes aapt write R.java and the symbol text
    // into the work folder, and extra is null, so only the app's R.java is made.
    aapt(manifest, appRes, pins, resDirs, gen, work, null, apk);
    // aapt --extra-packages writes the same R.java once per package (11 s for 38 packages, and javac then
    // compiles 80 MB of source): copy the app's R.java only for library packages whose bytecode uses R.
    Path appRFile = gen.resolve(appPkg.replace('.', '/') + "/R.java");
    // (?s) lets the non-greedy block-comment pattern span lines; the second replace collapses the
    // blank lines left behind.
    String appR = Files.readString(appRFile).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\\n\\s*\\n", "\n");
    Files.writeString(appRFile, appR); // javadoc is 80% of aapt's 2.2 MB R.java
    List<String> written = new ArrayList<>();
    for (String pkg : libPkgs) {
      String path = pkg.replace('.', '/');
      // A package qualifies when some collected prefix ends with its slash path, e.g.
      // "Landroidx/core" matches androidx.core.
      if (rRefs.stream().noneMatch(r -> r.endsWith(path))) continue;
      Path f = gen.resolve(pkg.replace('.', '/') + "/R.java");
      Files.createDirectories(f.getParent());
      // Each copy is the app's R with only its first package line replaced, so every library R
      // class carries the app's ids.
      Files.writeString(f, appR.replaceFirst("(?m)^package [^;]+;", "package " + pkg + ";"));
      written.add(pkg);
    }
    // From here libPkgs holds only packages that got an R.java, which is the count the summary
    // reports.
    libPkgs = written;
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Stored under test-classes so Robolectric finds it on the test classpath; the paths are
    // absolute because base and target were made absolute.
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
        + "\nandroid_custom_package=" + appPkg + "\n");
    System.out.println("[aapt] " + resDirs.size() + " res dirs, R for " + appPkg + " + " + libPkgs.size() + " library packages -> " + apk);
  }

  /** app/material first so that their values win; core-ish libraries last. */
  static String priority(Path res) {
    // The name is the unpacked AAR folder: "material-x" gives "0material-x", "core-foo" gives
    // "9core-foo", and an unmatched name "bar" gives "5bar".
    String n = res.getParent().getFileName().toString();
    return (n.startsWith("material") ? "0" : n.startsWith("appcompat") ? "1" : n.startsWith("core-") ? "9" : "5") + n;
  }

  static String run(List<String> cmd) throws Exception {
    // Merging stderr into stdout lets one read drain the process, so a full second pipe cannot
    // stall it.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A non-zero exit prints the collected output and aborts the whole tool.
    if (p.waitFor() != 0) { System.err.println(out); throw new IllegalStateException("failed: " + String.join(" ", cmd)); }
    return out;
  }

  static void aapt(Path manifest, Path appRes, Path pins, List<Path> resDirs, Path gen, Path sym, String extra, Path apk)
      throws Exception {
    // On a clash aapt keeps the leftmost -S folder, hence the order: app res, then pins, then the
    // priority-sorted library folders.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString(), "-I", FRAMEWORK, "-S", appRes.toString()));
    if (pins != null) { cmd.add("-S"); cmd.add(pins.toString()); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // sym must be given whenever gen is; pass 1 passes both as null.
    if (gen != null) { Files.createDirectories(gen); cmd.addAll(List.of("-m", "-J", gen.toString(), "--output-text-symbols", sym.toString())); }
    if (extra != null && !extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extra); }
    cmd.add("-F"); cmd.add(apk.toString());
    run(cmd);
  }

  /** Pins one existing entry of every type the app's public.xml leaves unpinned, so no type lands on 0x01. */
  static void writeTypePins(Path apk, Path appRes, Path pinsDir) throws Exception {
    // Maps type name to the type byte of the app's public ids, e.g. type attr with id 0x7f030001
    // gives attr to 3.
    Map<String, Integer> pinned = new HashMap<>();
    // Matches only type, name and id in that order with a 0x7f prefix; other attribute orders are
    // not counted.
    Pattern pub = Pattern.compile("<public\\s+type=\"([^\"]+)\"\\s+name=\"[^\"]+\"\\s+id=\"0x7f([0-9a-fA-F]{2})");
    try (Stream<Path> s = Files.walk(appRes)) {
      // Only xml files directly inside a values* folder are read.
      for (Path f : s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
        Matcher m = pub.matcher(Files.readString(f));
        while (m.find()) pinned.put(m.group(1), Integer.parseInt(m.group(2), 16));
      }
    }
    Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
    // Output is read before waitFor, so a full pipe cannot stall aapt.
    String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8); p.waitFor();
    Map<String, String> first = new TreeMap<>();
    // TreeMap keeps types alphabetical, and putIfAbsent keeps the first entry name dumped for each
    // type.
    Matcher m = Pattern.compile("spec resource 0x7f[0-9a-f]{6} [^:]+:([a-z]+)/([^:]+):").matcher(dump);
    while (m.find()) first.putIfAbsent(m.group(1), m.group(2));
    // Byte 1 is never handed out, nor any byte the app already pins.
    Set<Integer> used = new HashSet<>(pinned.values()); used.add(1);
    StringBuilder sb = new StringBuilder("<resources>\n");
    // Example: the app pins attr at 3 and the dump has anim, attr, color; anim gets 2, attr is
    // skipped, color gets 4 because 3 is taken.
    int next = 2;
    for (Map.Entry<String, String> e : first.entrySet()) {
      if (pinned.containsKey(e.getKey())) continue;
      while (used.contains(next)) next++;
      used.add(next);
      // Each pin takes entry index 0000 of its type.
      sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", e.getKey(), e.getValue(), next));
    }
    Files.createDirectories(pinsDir.resolve("values"));
    Files.writeString(pinsDir.resolve("values/public_types.xml"), sb.append("</resources>\n").toString());
  }

  /** aapt1 cannot forward-reference @id/x before @+id/x in the same file: declare all ids up front. */
  static void writeIds(List<Path> resDirs, Path out) throws IOException {
    // The TreeSet drops ids repeated across folders and sorts them, so the output file stays the
    // same between runs.
    TreeSet<String> ids = new TreeSet<>();
    // Only @+id declarations are collected, not plain @id references.
    Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = p.matcher(Files.readString(f, StandardCharsets.UTF_8));
        while (m.find()) ids.add(m.group(1));
      }
    }
    Files.createDirectories(out.resolve("values"));
    Files.writeString(out.resolve("values/ids.xml"),
        "<resources>\n" + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
  }

  /** Rewrites aapt2-only constructs; drops -vNN folders above the framework-res API level. */
  static void fixRes(Path res, int maxApi) throws IOException {
    for (Path d : Files.list(res).collect(Collectors.toList())) {
      // Only a trailing -vNN counts: with maxApi 23, "layout-v26" is deleted while "values-v21" is
      // kept and then patched.
      Matcher v = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
      if (v.find() && Integer.parseInt(v.group(1)) > maxApi) { deleteTree(d); continue; }
      // Only values folders get the rewrites below.
      if (!d.getFileName().toString().startsWith("values")) continue;
      for (Path f : Files.list(d).filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String s = Files.readString(f, StandardCharsets.UTF_8), o = s;
        // Bare id tags, self-closing or with an empty body, become item entries.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // A dimen whose body is only a number or percent, e.g. "50%" or "-0.5", becomes a fraction
        // item; dimens with units such as dp do not match.
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        // The format attribute is dropped from android: attrs, in either attribute order.
        s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        s = s.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
        // Within each declare-styleable, repeated self-closing attrs keep only the first of each
        // name; attrs with children are left as they are.
        Matcher m = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          Set<String> seen = new HashSet<>();
          Matcher a = Pattern.compile("<attr\\s+name=\"([^\"]+)\"\\s*/>").matcher(m.group(2));
          StringBuilder body = new StringBuilder();
          while (a.find()) a.appendReplacement(body, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
          a.appendTail(body);
          m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb); s = sb.toString();
        // A file is rewritten only when a replacement changed it.
        if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
      }
    }
  }

  /** Collects the text before every "/R$" in the class files' constant pools, e.g. "androidx/core". */
  static void scanRRefs(Path jar, Set<String> refs) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (!e.getName().endsWith(".class")) continue;
        // ISO-8859-1 maps each byte to one char, so no byte fails to decode.
        String c = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        // Each next search starts past the three-character match.
        for (int i = c.indexOf("/R$"); i >= 0; i = c.indexOf("/R$", i + 3)) {
          int b = i;
          while (b > 0 && (Character.isLetterOrDigit(c.charAt(b - 1)) || c.charAt(b - 1) == '_' || c.charAt(b - 1) == '/')) b--;
          if (b < i) refs.add(c.substring(b, i)); // may carry a stray leading byte ("Landroidx/core"): match with endsWith
        }
      }
    }
  }

  /**
   * classes.jar comes first, then every jar in libs in listing order.
   */
  static List<Path> jarsOf(Path aarDir) throws IOException {
    List<Path> r = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) r.add(aarDir.resolve("classes.jar"));
    if (Files.isDirectory(aarDir.resolve("libs")))
      try (Stream<Path> s = Files.list(aarDir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).forEach(r::add); }
    return r;
  }

  static Set<String> list(Path d) throws IOException {
    // A missing folder gives an empty set, so without aar-main every AAR is treated as test-only.
    if (!Files.isDirectory(d)) return new TreeSet<>();
    try (Stream<Path> s = Files.list(d)) {
      return s.map(x -> x.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
    }
  }

  interface Filter { boolean ok(String name); }

  static void unzip(Path zip, Path dest, Filter f) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !f.ok(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // Entries whose normalized path falls outside dest are skipped.
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        // A later entry overwrites an earlier one, so when two jars hold the same class, the last
        // one unpacked wins.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void copyTree(Path from, Path to, Filter f) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path x : s.collect(Collectors.toList())) {
        Path d = to.resolve(from.relativize(x).toString());
        // Every folder is recreated; the filter only decides which files are copied.
        if (Files.isDirectory(x)) Files.createDirectories(d);
        else if (f.ok(x.getFileName().toString())) Files.copy(x, d, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order lists children before their parent folders, so each folder is already empty
    // when its turn comes; a failed delete is not reported.
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
