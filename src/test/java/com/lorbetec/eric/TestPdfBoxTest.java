/*
 * Tests TestPdfBox with JUnit 4: its command-line entry point, PNG vignette generation, copying a
 * PDF while writing its ICC profiles, and mapping Java colour spaces to PDF ones. Each test builds
 * its input with pdf() inside a fresh temporary folder. It then checks the files written next to
 * that PDF through beside() and assertImage(). The ICC test works in the JVM's working directory,
 * so it clears existing .icc files there before counting what loadPdfFile writes.
 */
package com.lorbetec.eric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in target/ (surefire's workingDirectory), where loadPdfFile writes its ICC profiles.
 */
public class TestPdfBoxTest {

    /**
     * The JDK's built-in gray profile, used both as the embedded profile in generated PDFs and as
     * the expected content of every profile written back out.
     */
    private static final byte[] GRAY = ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData();

    /**
     * Each test gets fresh folders that are deleted afterwards; pdf() takes a new folder per call,
     * so two generated test.pdf files never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsUsageOrRendersTheFile() throws Exception {
        // With no arguments the program must print usage and exit with status 2.
        assertTrue(runMain(2).contains("Usage: java -jar TestPdfBox.jar < file>"));
        File file = pdf(null, PDRectangle.A4);
        // The expected output line ends in CRLF whatever the platform, and the vignette must land
        // beside the input file.
        assertTrue(runMain(0, file.getPath()).contains("999\r\n"));
        assertTrue(beside(file, "test.png").exists());
    }

    @Test
    public void generateVignetteWritesFirstOrEveryPage() throws Exception {
        File file = pdf(null, PDRectangle.A4, PDRectangle.A5);
        // A4 is 595 by 842 points, so a 200 limit on the long side gives 200*595/842 = 141.3,
        // truncated to 141; the default size gives 120*595/842 = 84.8, so 84. A5 at 100 gives
        // 100*420/595 = 70.6, so 70.
        assertImage(beside(file, "test.png"), TestPdfBox.generateVignette(file.toPath(), 200, false), 141, 200);
        assertImage(beside(file, "test.png"), TestPdfBox.generateVignette(file.toPath(), null, false), 84, 120);
        // With all pages requested, the path of the last page's image is returned, and earlier
        // pages get numbered siblings.
        assertImage(beside(file, "test-2.png"), TestPdfBox.generateVignette(file.toPath(), 100, true), 70, 100);
        assertTrue(beside(file, "test-1.png").exists());
        // A missing input yields null rather than an exception.
        assertNull(TestPdfBox.generateVignette(beside(file, "none.pdf").toPath(), 120, false));
    }

    @Test
    public void generateVignetteFallsBackToPlaceholderWhenRenderingFails() throws Exception {
        File file = pdf(null, new PDRectangle(400, 200));
        // Rendering a 400 by 200 page at a 100000-pixel limit is expected to fail, so the result
        // is a 120 by 120 image instead of one at the requested scale.
        assertImage(beside(file, "test.png"), TestPdfBox.generateVignette(file.toPath(), 100000, false), 120, 120);
    }

    @Test
    public void loadPdfFileCopiesAndWritesProfiles() throws Exception {
        // Old profiles from earlier runs are removed so that the count below covers only this
        // call.
        File cwd = new File("").getAbsoluteFile();
        for (File icc : cwd.listFiles((dir, name) -> name.endsWith(".icc"))) {
            icc.delete();
        }
        // The second pair has an empty condition, and inf.icc is expected, so the profile name
        // falls back to the info text.
        File file = pdf(new String[] {"oc", null, "", "inf"}, PDRectangle.A4);
        try (PDDocument copy = TestPdfBox.loadPdfFile(file)) {
            assertNotNull(copy.getDocumentCatalog().getMetadata());
        }
        // The copy is saved under the original path with "2" appended.
        assertTrue(new File(file.getPath() + "2").exists());
        assertTrue(new File("oc.icc").exists());
        assertTrue(new File("inf.icc").exists());
        // the two output intents, the page's colour space and the image's
        File[] written = cwd.listFiles((dir, name) -> name.endsWith(".icc"));
        assertEquals(4, written.length);
        for (File icc : written) {
            assertArrayEquals(GRAY, Files.readAllBytes(icc.toPath()));
        }
        // A condition containing "../" would name a profile outside the working directory; loading
        // must fail with IOException.
        File escaping = pdf(new String[] {"../x", null}, PDRectangle.A4);
        List<String> scratch = pdfboxTempFiles();
        assertThrows(IOException.class, () -> TestPdfBox.loadPdfFile(escaping));
        // the document first opened is closed on failure, so its scratch file is gone
        assertEquals(scratch, pdfboxTempFiles());
    }

    @Test
    public void createColorSpaceMapsSRGBAndIccProfiles() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // sRGB maps to the shared device RGB instance, not to an embedded profile.
            assertSame(PDDeviceRGB.INSTANCE, TestPdfBox.createColorSpace(doc, ColorSpace.getInstance(ColorSpace.CS_sRGB)));
            PDICCBased gray = (PDICCBased) TestPdfBox.createColorSpace(doc, ColorSpace.getInstance(ColorSpace.CS_GRAY));
            COSStream stream = gray.getPDStream().getCOSObject();
            // A gray profile has one component.
            assertEquals(1, stream.getInt(COSName.N));
            try (InputStream is = stream.createRawInputStream()) {
                assertArrayEquals(GRAY, IOUtils.toByteArray(is));
            }
            // Any colour space that is not ICC-based is rejected.
            IOException ex = assertThrows(IOException.class, () -> TestPdfBox.createColorSpace(doc, new PlainGray()));
            assertTrue(ex.getMessage().startsWith("Not yet implemented"));
        }
    }

    /**
     * test.pdf with these pages; with intents (output condition, info pairs) it also gets those
     * output intents and, on its first page, an ICCBased colour space and an image using it.
     */
    private File pdf(String[] intents, PDRectangle... boxes) throws IOException {
        File file = new File(tmp.newFolder(), "test.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (PDRectangle box : boxes) {
                PDPage page = new PDPage(box);
                page.setResources(new PDResources());
                doc.addPage(page);
            }
            // The intents array holds pairs, so an odd length fails at intents[i + 1].
            for (int i = 0; intents != null && i < intents.length; i += 2) {
                PDOutputIntent oi = new PDOutputIntent(doc, new ByteArrayInputStream(GRAY));
                oi.setOutputCondition(intents[i]);
                oi.setInfo(intents[i + 1]);
                doc.getDocumentCatalog().addOutputIntent(oi);
            }
            if (intents != null) {
                // Only the first page gets the profile-based colour space and image, and only when
                // intents are given.
                PDResources res = doc.getPage(0).getResources();
                PDColorSpace gray = TestPdfBox.createColorSpace(doc, ColorSpace.getInstance(ColorSpace.CS_GRAY));
                res.put(COSName.getPDFName("CS0"), gray);
                PDImageXObject img = LosslessFactory.createFromImage(doc, new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY));
                // The image takes the ICC colour space so that loadPdfFile finds a profile on the
                // image as well as on the page.
                img.setColorSpace(gray);
                res.add(img);
            }
            doc.save(file);
        }
        return file;
    }

    /** The scratch files that PDFBox documents hold open in the temp directory. */
    private static List<String> pdfboxTempFiles() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("PDFBox"));
        // Sorting makes the before-and-after comparison independent of directory listing order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static File beside(File file, String name) {
        return new File(file.getParentFile(), name);
    }

    private static void assertImage(File expected, String png, int width, int height) throws IOException {
        // The returned path must match exactly before the file is read back to check its size.
        assertEquals(expected.getPath(), png);
        BufferedImage image = ImageIO.read(expected);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    /** Starts the program as its user does, in a child JVM, and returns what it printed. */
    private String runMain(int exitCode, String... args) throws Exception {
        // The child JVM uses the running JDK and the same class path, so it runs the classes under
        // test.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TestPdfBox.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        // Stderr is merged into a file rather than a pipe, so a full pipe buffer cannot block the
        // child before waitFor returns.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(exitCode, process.waitFor());
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    /** A colour space that is not ICC-based. */
    private static class PlainGray extends ColorSpace {

        PlainGray() {
            // A gray space with one component whose conversions return their input unchanged, so
            // it can be constructed without a profile.
            super(TYPE_GRAY, 1);
        }

        public float[] toRGB(float[] value) {
            return value;
        }

        public float[] fromRGB(float[] value) {
            return value;
        }

        public float[] toCIEXYZ(float[] value) {
            return value;
        }

        public float[] fromCIEXYZ(float[] value) {
            return value;
        }
    }
}
