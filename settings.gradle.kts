// Marks the project root for the tests that look for docs/ by a Gradle settings file; the build itself is Maven (pom.xml).
