package com.lorbetec.eric;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class TestPdfBox {

    private static final Class thisClass = TestPdfBox.class;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: java -jar TestPdfBox.jar < file>");
            System.exit(2);
        }

        Path problemFile = Paths.get(args[0]);
        // Renders the same file 1000 times, each with its own load and close.
        for (int i = 0; i < 1000; i++) {
            System.out.println(i + "\r\n==============================");
            generateVignette(problemFile, 120, false);
        }
    }

    public static String generateVignette(Path inoFile, Integer iniMaxSize, boolean inbAllPage) {
        PDDocument oDoc = null;
        BufferedImage bufImage = null;
        // A null size falls back to 120 px.
        int maxSize = (iniMaxSize != null) ? iniMaxSize : 120;
        try {
            if (!inoFile.toFile().exists()) {
                return null;
            }
            //Chargement du document PDF
            oDoc = loadPdfFile(inoFile.toFile());

            PDFRenderer oRender = new PDFRenderer(oDoc);
            String sImage = inoFile.toUri().getPath();
            String sFile = "";

            //Suppression de l'extension actuelle
            if (sImage.lastIndexOf('.') > sImage.lastIndexOf('/')) {
                sImage = sImage.substring(0, sImage.lastIndexOf('.'));
            }

            //Chaque page
            for (int iPage = 0; iPage < oDoc.getNumberOfPages(); iPage++) {
                // Null comes back only when rendering failed and the fallback image could not be
                // read either.
                bufImage = getBufferedImage(maxSize, oRender, iPage, oDoc, inoFile);
                if (bufImage == null) {
                    return null;
                }
                // Without inbAllPage only the first page is written. Otherwise the name of the
                // last page written is returned. A document with no pages returns "".
                if (!inbAllPage) {
                    //Ajout de l'extension
                    sFile = sImage + ".png";
                    //Ecriture du buffer d'image sur le disque
                    writeBuffer(72, sFile, bufImage);
                    break;
                } else { //Toutes les pages
                    //Ajout du numéro de page et de l'extension
                    sFile = sImage + "-" + (iPage + 1) + ".png";
                    writeBuffer(72, sFile, bufImage);
                }
            }
            return sFile;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // These steps run on every path, the early returns included, so the rendered image and
            // the open document are released.
            if (bufImage != null) {
                try {
                    bufImage.flush();
                    bufImage = null;
                } catch (Exception ex) {
                }
            }
            if (oDoc != null) {
                try {
                    oDoc.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Retourne la dimensin d'une page sur son plus grand coté (hauteur ou
     * largeur)
     *
     * @param inoDoc Document PDF déjà chargée
     * @param iniPage Page dont on veut récupérer la taille (numéro de page 0 =
     * première page)
     * @return Taille max de la page
     */
    private static float getPageMaxSizePt(PDDocument inoDoc, int iniPage) {
        // Uses the crop box, which is the visible area, so the result is in PDF points.
        PDRectangle oCropBox = inoDoc.getPage(iniPage).getCropBox();
        float fWidthPt = oCropBox.getWidth();
        float fHeightPt = oCropBox.getHeight();
        return Math.max(fWidthPt, fHeightPt);
    }

    /**
     * Generation du buffer image
     *
     * @param iniMaxSizePx Taille max de l'image exprimé en pixels
     * @param inoRender PDFRenderer
     * @param iniPage Page dont on doit récupérer l'image (numéro de page 0 =
     * première page)
     * @param inoDoc Doucment PDF déjà chargée
     * @param inoFile Representation du fichier PDF
     * @return Buffer image
     */
    private static BufferedImage getBufferedImage(int iniMaxSizePx, PDFRenderer inoRender, int iniPage, PDDocument inoDoc, Path inoFile) {
        BufferedImage bufImage = null;

        //Conversion de la taille max de l'image en points...
        float fPageSizePt = getPageMaxSizePt(inoDoc, iniPage);
        //...et calcul de l'échelle
        float fScale = iniMaxSizePx / fPageSizePt;

        try {
            //Génération du buffer image
            bufImage = inoRender.renderImage(iniPage, fScale, ImageType.RGB);
        } catch (Exception ex) {
            ex.printStackTrace();
            //Si problème, on récupère par défaut une image indiquant que ce fichier n'est pas pris en charge
            try (InputStream isVignette = thisClass.getClassLoader().getResourceAsStream("images/pdfFile.png")) {
                bufImage = ImageIO.read(isVignette);
            } catch (IOException ex1) {
            }
        }
        return bufImage;
    }

    public static PDDocument loadPdfFile(File inoFile) throws IOException {
        // Temp-file-only memory keeps PDFBox's buffers off the heap, so large files don't fill
        // memory.
        PDDocument doc = PDDocument.load(inoFile, MemoryUsageSetting.setupTempFileOnly());
        File outFile;
        try {
            PDDocumentCatalog cat = doc.getDocumentCatalog();
            PDMetadata metadata = new PDMetadata(doc);
            cat.setMetadata(metadata);
            // The copy sits next to the input with "2" appended, so "a.pdf" gives "a.pdf2", and each
            // call writes over it.
            outFile = new File(inoFile.getCanonicalPath() + "2");
            outFile.createNewFile();
            doc.save(outFile);
            for (PDOutputIntent oi : doc.getDocumentCatalog().getOutputIntents()) {
                COSStream destOutputIntent = oi.getDestOutputIntent();
                String info = oi.getOutputCondition();
                // The output condition is used as the file name, and the info string only when that is
                // null or empty.
                if (info == null || info.isEmpty()) {
                    info = oi.getInfo();
                }
                try (InputStream is = destOutputIntent.createInputStream();
                        FileOutputStream fos = new FileOutputStream(iccOutputFile(info))) {
                    IOUtils.copy(is, fos);
                }
            }
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                PDPage page = doc.getPage(p);
                for (COSName name : page.getResources().getColorSpaceNames()) {
                    PDColorSpace cs = page.getResources().getColorSpace(name);
                    if (cs instanceof PDICCBased) {
                        PDICCBased iccCS = (PDICCBased) cs;
                        try (InputStream is = iccCS.getPDStream().createInputStream();
                                FileOutputStream fos = new FileOutputStream(iccOutputFile(name.toString()))) {
                            IOUtils.copy(is, fos);
                        }
                    }
                }
                for (COSName name : page.getResources().getXObjectNames()) {
                    PDXObject x = page.getResources().getXObject(name);
                    if (x instanceof PDImageXObject) {
                        PDImageXObject img = (PDImageXObject) x;
                        if (img.getColorSpace() instanceof PDICCBased) {
                            // The file is named after the current time in milliseconds, with a unique
                            // suffix so that images handled in the same millisecond don't overwrite
                            // each other, and written to the working directory.
                            try (InputStream is = ((PDICCBased) img.getColorSpace()).getPDStream().createInputStream();
                                    FileOutputStream fos = new FileOutputStream(
                                            File.createTempFile(System.currentTimeMillis() + "-", ".icc", new File(".")))) {
                                IOUtils.copy(is, fos);
                            }
                        }
                    }
                }
            }
        } finally {
            // Closed on every path, so a failure above does not leak the document first opened.
            doc.close();
        }
        // The caller gets the reloaded saved copy, not the document first opened, and owns it: it
        // must be closed, as generateVignette does in its finally block.
        doc = PDDocument.load(outFile, MemoryUsageSetting.setupTempFileOnly());

        return doc;
    }

    private static File iccOutputFile(String baseName) throws IOException {
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path target = base.resolve(baseName + ".icc").normalize();
        // Profile names come from the PDF, so a name that resolves outside the working directory,
        // or to the directory itself, is rejected; "../x" for example throws here.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid ICC profile name: " + baseName);
        }
        return target.toFile();
    }

    /**
     * Ecriture d'un {@link BufferedImage} dans un fichier
     *
     * @param iniResolution Résolution en points par pixels
     * @param sFile Nom du fichier de sortie
     * @param bufImage Buffer de l'image
     */
    private static void writeBuffer(int iniResolution, String sFile, BufferedImage bufImage) {
        try {
            // This writes the PNG with 72 dpi resolution data. The fallback below writes a plain
            // PNG without it.
            ImageIOUtil.writeImage(bufImage, sFile, iniResolution);
        } catch (Exception ex) {
            ex.printStackTrace();
            File file = new File(sFile);
            try {
                ImageIO.write(bufImage, "png", file);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Creates a new object.
     *
     * @param doc the document in which to create the COSObject for the color
     * space
     * @param cs the color space to convert in a PDColorSpace
     * @return a PDColorSpace
     * @throws java.io.IOException if a COSObject for the color space cannot be
     * created
     */
    public static PDColorSpace createColorSpace(PDDocument doc, ColorSpace cs) throws IOException {
        // TODO: java.awt.color.ICC_ProfileGray
        PDColorSpace pdCS;
        PDColorSpace retval = null;
        // sRGB maps to the shared DeviceRGB instance, and no stream is added to the document.
        if (cs.isCS_sRGB()) { // DeviceRGB
            retval = PDDeviceRGB.INSTANCE;
        } else if (cs instanceof ICC_ColorSpace) { // ICCBased
            ICC_ColorSpace ics = (ICC_ColorSpace) cs;
            // [/ICCBased stream] with an empty stream: the profile is written to it below
            pdCS = new PDICCBased(doc);
            retval = pdCS;
            COSArray ranges = new COSArray();
            for (int i = 0; i < cs.getNumComponents(); i++) {
                ranges.add(new COSFloat(ics.getMinValue(i)));
                ranges.add(new COSFloat(ics.getMaxValue(i)));
            }
            org.apache.pdfbox.pdmodel.common.PDStream iccData = ((PDICCBased) pdCS).getPDStream();
            OutputStream output = null;
            try {
                // The raw stream stores the profile bytes with no filter applied.
                output = iccData.getCOSObject().createRawOutputStream();
                output.write(ics.getProfile().getData());
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            ((PDICCBased) pdCS).setNumberOfComponents(cs.getNumComponents());
            iccData.getCOSObject().setItem(COSName.RANGE, ranges);
        } else {
            // Any colour space that is neither sRGB nor ICC-based ends up here.
            throw new IOException("Not yet implemented:" + cs);
        }
        return retval;
    }
}
