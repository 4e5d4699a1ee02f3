// Stand-in for the MuPDF renderer's core: a plain stand-in of a renderer, built on the framework's PdfRenderer and on its own reading of the file's plain (uncompressed) objects.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a PDF file and draws parts of its pages. The page tree, page sizes and link annotations
 * are read from the file's plain objects; a page is drawn by the framework renderer, or, where
 * that has no native part (a JVM host), as its text lines (BT, Tf, Td, Tj and ET of its content).
 */
public class MuPDFCore {

    private static final Pattern OBJECT = Pattern.compile("(?s)(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final String STRING = "\\(((?:\\\\.|[^\\\\)])*)\\)";

    private final Map<String, String> _objects = new HashMap<String, String>();
    /** The object numbers of the pages, in page order. */
    private final List<String> _pages = new ArrayList<String>();
    private PdfRenderer _renderer;

    public MuPDFCore(Context context, String filename) throws IOException {
        String pdf = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
        for (Matcher object = OBJECT.matcher(pdf); object.find(); ) {
            _objects.put(object.group(1), object.group(2));
        }
        addPages(value(_objects.get(value(pdf, "/Root\\s+" + REF)), "/Pages\\s+" + REF));

        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            _renderer = new PdfRenderer(fd);
        } catch (IOException | RuntimeException | LinkageError e) {
            fd.close();
            // A LinkageError means the framework renderer has no native part here (e.g. on a JVM host).
            if (_pages.isEmpty()) {
                throw new IOException("Cannot open PDF file " + filename, e);
            }
        }
    }

    /** Adds the pages under a node of the page tree, in order. */
    private void addPages(String number) {
        String node = _objects.get(number);
        String kids = value(node, "/Kids\\s*\\[([^\\]]*)\\]");
        if (kids == null) {
            if (node != null) {
                _pages.add(number);
            }
            return;
        }
        for (Matcher kid = REF.matcher(kids); kid.find(); ) {
            addPages(kid.group(1));
        }
    }

    /** The first group of the pattern's first match in text, or null. */
    private static String value(String text, String pattern) {
        Matcher matcher = text == null ? null : Pattern.compile(pattern).matcher(text);
        return matcher != null && matcher.find() ? matcher.group(1) : null;
    }

    private static float[] numbers(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\s+");
        float[] numbers = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Float.parseFloat(parts[i]);
        }
        return numbers;
    }

    /**
     * The page's MediaBox (x1 y1 x2 y2), its own or the nearest one above it in the page tree; a
     * file that gives none is read as US Letter.
     */
    private float[] mediaBox(int page) {
        for (String node = _objects.get(_pages.get(page)); node != null; node = _objects.get(value(node, "/Parent\\s+" + REF))) {
            float[] box = numbers(value(node, "/MediaBox\\s*\\[([^\\]]*)\\]"));
            if (box != null) {
                return box;
            }
        }
        return new float[] {0, 0, 612, 792};
    }

    public synchronized int countPages() {
        return _renderer != null ? _renderer.getPageCount() : _pages.size();
    }

    /**
     * The page's Link annotations, their rectangles in page units from the top left: a URI action
     * gives a LinkInfoExternal, a destination (/Dest or a GoTo action's /D) a LinkInfoInternal to
     * the page's index from 0, or -1 when the page it names is not one of the file's.
     */
    public LinkInfo[] getPageLinks(int page) {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        String annots = page < _pages.size() ? value(_objects.get(_pages.get(page)), "/Annots\\s*\\[([^\\]]*)\\]") : null;
        for (Matcher ref = REF.matcher(annots == null ? "" : annots); ref.find(); ) {
            String annot = _objects.get(ref.group(1));
            float[] rect = numbers(value(annot, "/Rect\\s*\\[([^\\]]*)\\]"));
            if (rect == null || value(annot, "/Subtype\\s*/(Link)\\b") == null) {
                continue;
            }
            float[] box = mediaBox(page);
            float left = Math.min(rect[0], rect[2]) - box[0];
            float top = box[3] - Math.max(rect[1], rect[3]);
            float right = Math.max(rect[0], rect[2]) - box[0];
            float bottom = box[3] - Math.min(rect[1], rect[3]);
            String uri = value(annot, "/URI\\s*" + STRING);
            String dest = value(annot, "/D(?:est)?\\s*\\[\\s*" + REF);
            if (uri != null) {
                links.add(new LinkInfoExternal(left, top, right, bottom, uri.replaceAll("\\\\(.)", "$1")));
            } else if (dest != null) {
                links.add(new LinkInfoInternal(left, top, right, bottom, _pages.indexOf(dest)));
            }
        }
        return links.toArray(new LinkInfo[0]);
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * top left of bm; an overlay keeps a transparent background, a page gets a white one.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        bm.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        if (_renderer == null) {
            drawText(new Canvas(bm), page, pageW, pageH, patchX, patchY);
            return;
        }
        PdfRenderer.Page pdfPage = _renderer.openPage(page);
        try {
            Matrix matrix = new Matrix();
            matrix.setScale((float) pageW / pdfPage.getWidth(), (float) pageH / pdfPage.getHeight());
            matrix.postTranslate(-patchX, -patchY);
            pdfPage.render(bm, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            pdfPage.close();
        }
    }

    /** Draws the text shown by the page's content stream, in black, at its place and size. */
    private void drawText(Canvas canvas, int page, int pageW, int pageH, int patchX, int patchY) {
        float[] box = mediaBox(page);
        String contents = _objects.get(value(_objects.get(_pages.get(page)), "/Contents\\s+" + REF));
        String stream = value(contents, "(?s)stream\\r?\\n(.*)endstream");
        canvas.translate(-patchX, -patchY);
        canvas.scale(pageW / (box[2] - box[0]), pageH / (box[3] - box[1]));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float x = 0;
        float y = 0;
        Matcher op = Pattern.compile("\\bBT\\b|([-\\d.]+)\\s+Tf|([-\\d.]+)\\s+([-\\d.]+)\\s+Td|" + STRING + "\\s*Tj")
                .matcher(stream == null ? "" : stream);
        while (op.find()) {
            if (op.group(1) != null) {
                paint.setTextSize(Float.parseFloat(op.group(1)));
            } else if (op.group(2) != null) {
                x += Float.parseFloat(op.group(2));
                y += Float.parseFloat(op.group(3));
            } else if (op.group(4) != null) {
                canvas.drawText(op.group(4).replaceAll("\\\\(.)", "$1"), x - box[0], box[3] - y, paint);
            } else {
                x = 0;
                y = 0;
            }
        }
    }

    public synchronized void onDestroy() {
        if (_renderer != null) {
            _renderer.close();
        }
    }
}
