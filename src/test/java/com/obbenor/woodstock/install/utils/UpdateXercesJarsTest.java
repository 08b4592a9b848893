/*
 * Runs the UpdateXercesJars program in its own JVM over an install folder and a JDK folder built
 * in a temp directory. install writes sandbox.cfg and the bundled xerces and xslt4j jars. Each
 * test then checks the exit code, the output, the rewritten dynamicclasspath.cfg.in and which jars
 * are gone. The cases cover a full update, a run with one argument, a failing run and the Windows
 * branch. The Windows branch is chosen by passing os.name to the child JVM.
 */
package com.obbenor.woodstock.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obbenor.security.TestSupport;

class UpdateXercesJarsTest {

    private static final String MAIN = UpdateXercesJars.class.getName();

    /** An install folder with bundled xerces and xslt4j jars and its sandbox.cfg (not Windows). */
    private static Path install(Path dir, Path jdk) throws IOException {
        Path inst = dir.resolve("inst");
        Files.createDirectories(inst.resolve("properties"));
        // sandbox.cfg points INSTALL_DIR at this folder and JAVA_HOME at the given JDK path;
        // XERCES_VER matches the 2_11_0 folder of the bundled xerces jar.
        Files.writeString(inst.resolve("properties/sandbox.cfg"), "INSTALL_DIR=" + inst + "\nXERCES_VER=2_11_0\n"
                + "JAVA_HOME=" + jdk + "\nMATRIX_FILE=" + inst.resolve("matrix.xml") + "\n");
        for (String jar : new String[] { "jar/xerces/2_11_0/xercesImpl.jar", "jar/xslt4j/2_7_19/xalan.jar" }) {
            Files.createDirectories(inst.resolve(jar).getParent());
            // Both jars hold only the text "jar"; the tests check only whether each file still
            // exists.
            Files.writeString(inst.resolve(jar), "jar");
        }
        return inst;
    }

    @Test
    void switchesInstallToTheJdkXmlJars(@TempDir Path dir) throws Exception {
        // This JDK gets jre/lib/xml.jar and an endorsed xalan.jar. After the run, the xml.jar path
        // must stand in the class-path file and the endorsed xalan.jar must be deleted.
        Path jdk = dir.resolve("jdk");
        Files.createDirectories(jdk.resolve("jre/lib/endorsed"));
        Files.writeString(jdk.resolve("jre/lib/xml.jar"), "jar");
        Files.writeString(jdk.resolve("jre/lib/endorsed/xalan.jar"), "jar");
        Path inst = install(dir, jdk);
        Path dcl = inst.resolve("properties/dynamicclasspath.cfg.in");
        Files.write(dcl, List.of("&INSTALL_DIR;/jar/xerces/2_11_0/xercesImpl.jar",
                "&INSTALL_DIR;/jar/xslt4j/2_7_19/xalan.jar", "&INSTALL_DIR;/jar/other/other.jar"));

        TestSupport.Run r = TestSupport.run(null, MAIN, inst.toString(), jdk.toString());

        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("are successfully updated"), r.output);
        // Both bundled entries collapse into one absolute path to the JDK's xml.jar in first
        // position. The unrelated entry keeps its place after it.
        assertEquals(List.of(jdk.resolve("jre/lib/xml.jar").toString(), "&INSTALL_DIR;/jar/other/other.jar"),
                Files.readAllLines(dcl));
        assertFalse(Files.exists(inst.resolve("jar/xerces/2_11_0/xercesImpl.jar")));
        assertFalse(Files.exists(inst.resolve("jar/xslt4j/2_7_19/xalan.jar")));
        assertFalse(Files.exists(jdk.resolve("jre/lib/endorsed/xalan.jar")));
    }

    @Test
    void failedUpdateExitsOneAndOneArgumentDoesNothing(@TempDir Path dir) throws Exception {
        Path jdk = dir.resolve("jdk");
        // The JDK folder is never created here; install only names it in sandbox.cfg.
        Path inst = install(dir, jdk);

        // One argument: nothing is done.
        TestSupport.Run r = TestSupport.run(null, MAIN, inst.toString());
        assertEquals(0, r.exitCode, r.output);
        assertTrue(Files.exists(inst.resolve("jar/xerces/2_11_0/xercesImpl.jar")));

        // No class-path file to strip the entries from: both deletions report failure.
        r = TestSupport.run(null, MAIN, inst.toString(), jdk.toString());
        // Exit code 1 and "are not updated" mark the failed run, against 0 and "are successfully
        // updated" in the full update.
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("are not updated"), r.output);
    }

    @Test
    void onWindowsTheTokenEntriesAndTheirJarsGo(@TempDir Path dir) throws Exception {
        Path jdk = dir.resolve("jdk");
        Files.createDirectories(jdk.resolve("jre/lib/endorsed"));
        Files.writeString(jdk.resolve("jre/lib/endorsed/xml.jar"), "jar");
        Path inst = install(dir, jdk);
        Path dcl = inst.resolve("properties/dynamicclasspath.cfg.in");
        Files.write(dcl, List.of("&INSTALL_DIR;/jar/xerces/2_11_0/xercesImpl.jar",
                "&INSTALL_DIR;/jar/xslt4j/2_7_19/xalan.jar", "&INSTALL_DIR;/jar/other/other.jar"));

        // os.name is set only in the child JVM, so the program takes its Windows branch on any
        // machine running the test.
        TestSupport.Run r = TestSupport.runWithOptions(TestSupport.settings(), List.of("-Dos.name=Windows 10"), null, MAIN,
                inst.toString(), jdk.toString());

        assertEquals(0, r.exitCode, r.output);
        // This time the entry written is the JDK's endorsed xml.jar, and no jre/lib/xml.jar exists
        // in this JDK folder.
        assertEquals(List.of(jdk.resolve("jre/lib/endorsed/xml.jar").toString(), "&INSTALL_DIR;/jar/other/other.jar"),
                Files.readAllLines(dcl));
        assertFalse(Files.exists(inst.resolve("jar/xerces/2_11_0/xercesImpl.jar")));
        assertFalse(Files.exists(inst.resolve("jar/xslt4j/2_7_19/xalan.jar")));
    }
}
