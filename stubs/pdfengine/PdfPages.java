// Stand-in for the PDF engine behind android.graphics.pdf.PdfDocument, which Robolectric (the host
// here) lacks: a shadow, registered for every run in src/test/resources/robolectric.properties. Each
// page is drawn on a bitmap of the page size, and the document is written as a PDF of image pages.
// pages holds the pages of the last document written.
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfPages {
    public static final List<Bitmap> pages = new ArrayList<>();
    private final List<Bitmap> drawn = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        drawn.add(page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(page)),
                ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        pages.clear();
        pages.addAll(drawn);
        List<Integer> offsets = new ArrayList<>();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes());
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < drawn.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + drawn.size() + " >>", null);
        for (Bitmap page : drawn) {
            int w = page.getWidth();
            int h = page.getHeight();
            int id = offsets.size() + 1;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                    + (id + 2) + " 0 R >> >> /Contents " + (id + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes();
            object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            int[] argb = new int[w * h];
            page.getPixels(argb, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                for (int c : argb) {
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                }
            }
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>", rgb.toByteArray());
        }
        int xref = pdf.size();
        pdf.write(("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n").getBytes());
        for (int offset : offsets) {
            pdf.write(String.format("%010d 00000 n \n", offset).getBytes());
        }
        pdf.write(("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n").getBytes());
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes());
        if (stream != null) {
            pdf.write("stream\n".getBytes());
            pdf.write(stream);
            pdf.write("\nendstream\n".getBytes());
        }
        pdf.write("endobj\n".getBytes());
    }
}
