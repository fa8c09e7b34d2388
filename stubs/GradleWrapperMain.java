// Stand-in for the Gradle wrapper and its `test` task (no Gradle can be had here), for running a
// delivery card's frozen `./gradlew ... test --tests X` command by hand in a throwaway repository.
// It is no build tool: it compiles src/main/java and src/test/java of the project folder (`-p`, else
// the working folder) with the running JDK's compiler into build/classes, runs as test cases every
// public no-argument method named test* of each test class the `--tests` patterns select (simple or
// full class name, `*` as wildcard; all test classes without one; no JUnit: a thrown exception or
// error fails the case) and writes Gradle's JUnit XML reports, build/test-results/test/TEST-<class>.xml.
// It exits 0 only when every selected case passed; `--offline` and other options are accepted and ignored.
//
// As the repository's wrapper (the class is the one `./gradlew` starts):
//   javac -d /tmp/gw stubs/GradleWrapperMain.java && jar cf REPO/gradle/wrapper/gradle-wrapper.jar -C /tmp/gw .
//   REPO/gradlew:  #!/bin/sh
//                  exec java -cp "$(dirname "$0")/gradle/wrapper/gradle-wrapper.jar" org.gradle.wrapper.GradleWrapperMain "$@"
package org.gradle.wrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

public class GradleWrapperMain {
    public static void main(String[] args) throws Exception {
        Path project = Path.of("").toAbsolutePath();
        List<String> patterns = new ArrayList<>();
        boolean test = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-p", "--project-dir" -> project = Path.of(args[++i]).toAbsolutePath();
                case "--tests" -> patterns.add(args[++i]);
                case "test" -> test = true;
                default -> { }
            }
        }
        if (!test) {
            System.err.println("This Gradle stand-in runs only the test task");
            System.exit(1);
        }
        Path classes = project.resolve("build/classes");
        Files.createDirectories(classes);
        List<String> sources = javaFiles(project.resolve("src/main/java"));
        List<String> tests = javaFiles(project.resolve("src/test/java"));
        List<String> compile = new ArrayList<>(List.of("-d", classes.toString()));
        compile.addAll(sources);
        compile.addAll(tests);
        // Only the project's own sources are on the class path, so tests that use JUnit or any
        // other library fail to compile here, though they build under Gradle.
        if (sources.size() + tests.size() > 0 && ToolProvider.getSystemJavaCompiler().run(null, null, null, compile.toArray(String[]::new)) != 0) {
            System.err.println("Compilation failed");
            System.exit(1);
        }
        Path reports = Files.createDirectories(project.resolve("build/test-results/test"));
        int ran = 0, failed = 0;
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() })) {
            for (String file : tests) {
                String name = project.resolve("src/test/java").relativize(Path.of(file)).toString().replace(".java", "").replace('/', '.');
                if (!patterns.isEmpty() && patterns.stream().noneMatch(p -> matches(p, name))) continue;
                Class<?> type = loader.loadClass(name);
                StringBuilder cases = new StringBuilder();
                int count = 0, failures = 0;
                for (Method method : type.getMethods()) {
                    if (!method.getName().startsWith("test") || method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())) continue;
                    count++;
                    String failure = null;
                    try {
                        method.invoke(type.getConstructor().newInstance());
                    } catch (InvocationTargetException thrown) {
                        StringWriter trace = new StringWriter();
                        thrown.getCause().printStackTrace(new PrintWriter(trace));
                        failure = "<failure message=\"" + xml(String.valueOf(thrown.getCause().getMessage())) + "\">" + xml(trace.toString()) + "</failure>";
                        System.out.println(name + " > " + method.getName() + "() FAILED: " + thrown.getCause());
                    }
                    if (failure != null) failures++;
                    cases.append("  <testcase name=\"").append(method.getName()).append("()\" classname=\"").append(name).append("\">")
                        .append(failure == null ? "" : failure).append("</testcase>\n");
                }
                Files.writeString(reports.resolve("TEST-" + name + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuite name=\"" + name
                    + "\" tests=\"" + count + "\" failures=\"" + failures + "\" errors=\"0\" skipped=\"0\">\n" + cases + "</testsuite>\n");
                ran += count;
                failed += failures;
            }
        }
        if (ran == 0) {
            System.err.println("No tests found for given includes: " + patterns);
            System.exit(1);
        }
        System.out.println(ran + " tests completed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static List<String> javaFiles(Path root) throws Exception {
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).sorted().toList();
        }
    }

    /**
     * Only class names are matched. Gradle also accepts Class.method patterns that select single
     * test methods, but here such a pattern matches no class, so that class is skipped.
     */
    private static boolean matches(String pattern, String name) {
        String regex = pattern.replace(".", "\\.").replace("*", ".*");
        return name.matches(regex) || name.substring(name.lastIndexOf('.') + 1).matches(regex);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
